package com.cytalix.fantasy;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.settings.components.Language;

import java.io.InputStream;

/**
 * Changes the app language from inside the game. The languages are the configuration's, chosen
 * with the same spinner as on LoginActivity. A new choice is stored as "curr_language" and the app
 * restarts from the splash screen, which loads the translations.
 */
public class SettingsChangeLanguageActivity extends BaseActivity {
    private Spinner mLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Setup is skipped when the base class has already sent the user back to the splash screen.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.settings_change_language);
        mLanguage = (Spinner) findViewById(R.id.language);

        // Views are recycled, so each call rebinds both the name and the flag.
        mLanguage.setAdapter(new ArrayAdapter<Language>(this, R.layout.language_item, mClient.getConfiguration().getLanguages()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getLanguageView(getItem(position), convertView, R.layout.language_item);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return getLanguageView(getItem(position), convertView, R.layout.language_dropdown_item);
            }
        });
        String language = PublicSettings.getSharedPreferenseString("curr_language", "en", this);
        // If the stored key is missing from the configured list, the first language is selected.
        int selection = 0;
        for (int i = 0, l = mClient.getConfiguration().getLanguages().size(); i < l; i++) {
            if (mClient.getConfiguration().getLanguages().get(i).getKey().equals(language)) {
                selection = i; break;
            }
        }
        mLanguage.setSelection(selection);
        mLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Language item = (Language) parent.getSelectedItem();
                // The spinner also reports the initial selection, which matches the stored key and
                // so does nothing. Only a real change rewrites the settings and restarts.
                if (!PublicSettings.getSharedPreferenseString("curr_language", "en", SettingsChangeLanguageActivity.this).equals(item.getKey())) {
                    PublicSettings.setSharedPreferenseString("curr_language", item.getKey(), SettingsChangeLanguageActivity.this);
                    PublicSettings.setSharedPreferenseInt("lang_version", -1, SettingsChangeLanguageActivity.this);
                    Intent intent = new Intent(SettingsChangeLanguageActivity.this, SplashScreen.class);
                    intent.putExtra("get_language", true);
                    // Unlike on LoginActivity, the game's screens are below this one, so NEW_TASK
                    // is added for CLEAR_TASK to take effect and restart them in the new language.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private View getLanguageView(Language item, View convertView, int layout) {
        if (convertView == null) {
            convertView = getLayoutInflater().inflate(layout, null);
        }
        ImageView flag = (ImageView) convertView.findViewById(R.id.flag);
        TextView name = (TextView) convertView.findViewById(R.id.name);
        name.setText(item.getValue());

        // Clearing first keeps a recycled row from showing the previous language's flag if this
        // asset cannot be opened.
        flag.setImageDrawable(null);
        try (InputStream in = getResources().getAssets().open("flags/" + item.getFlagId() + ".png")) {
            flag.setImageDrawable(Drawable.createFromStream(in, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
