/*
 * Opens a help page in a WebView. The page path and the title come from the host of the intent's
 * data URI, or from the EXTRA_PATH and EXTRA_TITLE extras when there is no URI. The stored access
 * token and current language are added as query parameters.
 */
package com.cytalix.fantasy;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.cytalix.fantasy.components.PublicSettings;
import com.cytalix.fantasy.io.NameValuePair;
import com.cytalix.fantasy.io.Requests;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class WebViewActivity extends BaseActivity {

    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_TITLE = "title";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_activity);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The WebView is set up in onPostCreate, after onCreate has set the layout.
        WebView mWebView = (WebView) findViewById(R.id.web_view);

        String title = "";
        String path = "";

        Uri data = getIntent().getData();
        if (data != null) {
            String host = data.getHost();
            String methodTemplate = "help/%s";
            // "rules" opens help/rules; any other host, including "terms", opens help/terms with
            // the terms-of-use title.
            switch (host) {
                case "rules":
                    title = getResources().getString(R.string.rules);
                    path = String.format(methodTemplate, "rules");
                    break;
                case "terms":
                    title = getResources().getString(R.string.terms_of_use);
                    path = String.format(methodTemplate, "terms");
                    break;
                default:
                    title = getResources().getString(R.string.terms_of_use);
                    path = String.format(methodTemplate, "terms");
            }
        } else {
            title = getIntent().getExtras().getString(EXTRA_TITLE);
            path = getIntent().getExtras().getString(EXTRA_PATH);
        }

        // Language falls back to "en" when no preference is stored.
        List<NameValuePair> params = new ArrayList<>();
        String token = PublicSettings.getSecurePreferenseString(
                "access_token", this);
        params.add(new NameValuePair("access-token", token));
        params.add(new NameValuePair("language"
                , PublicSettings.getSharedPreferenseString("curr_language"
                , "en", this)));

        String url;
        try {
            // The base URL is the system property if it is set, otherwise the default, followed by
            // the path and the encoded query, e.g. base + "help/rules?" + params.
            url = System.getProperty(Requests.BASE_URL_PROPERTY, Requests.DEFAULT_BASE_URL) + path
                    + "?" + Requests.urlEncodedRequestString(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If encoding fails, the activity closes without loading anything.
            finish();
            return;
        }

        setTitle(title);
        // Overview mode with a wide viewport fits the page to the screen width.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.loadUrl(url);
    }
}
