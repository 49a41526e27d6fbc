/*
 * Stand-in for the web-view activity of the HTML applet framework the app was built with, which
 * no package registry serves under this name. It gives SurveyActivity and UserIdentificationActivity
 * what they use: a WebView as content (appView), init() to create it and loadUrl() to show a page.
 * File access is on, so the applets' file:// pages load and navigate inside the view.
 */
package com.renvovia;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class DroidGap extends Activity {

    protected WebView appView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Creates the web view and makes it the activity's content; loads nothing.
     */
    public void init() {
        appView = new WebView(this);
        appView.getSettings().setAllowFileAccess(true);
        appView.setWebViewClient(new WebViewClient());
        setContentView(appView);
    }

    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        appView.loadUrl(url);
    }
}
