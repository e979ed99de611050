/*
 * Formats numbers and prices with US symbols and loads the bundled Roboto typefaces from the app
 * assets.
 */
package com.cytalix.fantasy.components;

import android.content.Context;
import android.graphics.Typeface;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class EPLFormat {

    /**
     * Up to two decimals with no trailing zeros; for example, 3.456 gives "3.46" and 5.0 gives
     * "5".
     */
    public static String formatDecimal(double value) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        return new DecimalFormat("#.##", symbols).format(value);
    }

    public static String formatPrice(double price) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat format = new DecimalFormat("#.##", symbols);
        // Rounds to hundredths first, then adds a pound sign and "m". For example, 6.549 gives
        // £6.55m and 7.0 gives £7m.
        return "\u00A3" + format.format((double)Math.round(price * 100) / 100) + "m";
    }

    /**
     * Each call loads a new Typeface from the asset file.
     */
    public static Typeface getRobotoMedium(Context context) {
        // normal Roboto Medium
         return Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");


    }
    public static Typeface getRobotoRegular(Context context) {

            return Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");


    }

    public static Typeface getRobotoBold(Context context) {

        return Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");


    }
    public static Typeface getRobotoLight(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
    }
}
