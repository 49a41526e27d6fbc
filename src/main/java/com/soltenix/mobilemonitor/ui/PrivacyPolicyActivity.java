/*
 * Shows the privacy policy page bundled in the app's assets inside a WebView, with a background
 * image, a custom font and a back button. onCreate sets the layout, applies the background and
 * font, wires the button to onBackPressed and then picks the best localized HTML file. It tries a
 * folder for the system language plus region first, then one for the locale from
 * CommonUtils.getLocale, then a default folder. The chosen path is stored in the static
 * WEBVIEW_URI.
 */
package com.soltenix.mobilemonitor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.soltenix.gxlza.R;
import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.LeoLog;

import java.util.Locale;

public final class PrivacyPolicyActivity extends SherlockActivity
{
    //////////////////////////////////////////////
    // Static Member
    //////////////////////////////////////////////
    /**
     * The application's class name, used to identify log entries.
     */
    public static final String LOG_TAG = PrivacyPolicyActivity.class.getName();

    /**
     * Defaults strings
     */
    private static final String WEBVIEW_DEFAULT_URI = "policy/default/PrivacyPolicy.html";
    /**
     * Static, so it holds the path chosen by the most recent initialization across every instance
     * of this activity.
     */
    private static String WEBVIEW_URI;

    //////////////////////////////////////////////
    // Members
    //////////////////////////////////////////////
    private Context context = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // set looks
        CommonUtils.setActionBar(this);

        this.setContentView(R.layout.privacypolicy_layout);

        // The application context is stored before initializeContentWebViewInterface runs, because
        // the asset checks there use it.
        this.context = this.getApplicationContext();
        setColorsAndBackground();

        // Create custom listener
        Button btnPrivacyPolicyLeft = (Button) findViewById(R.id.btnPrivacyPolicyLeft);
        final View.OnClickListener onClickListener = new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Only the left button gets this listener; any other id reaches the default branch
                // and is ignored.
                switch(v.getId())
                {
                    case R.id.btnPrivacyPolicyLeft:
                        onBackPressed();
                        break;
                    default:
                        // Do nothing here
                        break;
                }
            }
        };

        btnPrivacyPolicyLeft.setOnClickListener(onClickListener);

        // Initialize embedded HTML browser with the localized privacy policy file.
        initializeContentWebViewInterface();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Initialize local HTML interface.
     */
    private void initializeContentWebViewInterface()
    {
        WebView myWebView = (WebView) findViewById(R.id.privacyPolicyContentWebView);
        myWebView.setVisibility(View.VISIBLE);

        myWebView.setBackgroundColor(Color.TRANSPARENT);

        myWebView.setWebViewClient(new WebViewClient()
        {
            // Method to change the displayed URI (WebView redirect)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Every followed link loads into this same WebView, and the return value is
                // whatever the base class reports.
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
            }
        });

        // Create variations of WEBVIEW_URI based on language plus region
        StringBuffer languageCodePlusRegionString = new StringBuffer(Locale.getDefault().toString());
        // Turns e.g. "en_GB" into "en-rGB" by replacing the "_" separator with "-r"
        languageCodePlusRegionString.replace(2, 3, "-r");

        // "policy/UserSelectedUILocale/PrivacyPolicy.html"
        String userSelectedLocaleURI = "policy/" + CommonUtils.getLocale() + "/PrivacyPolicy.html";
        // e.g "policy/en-rGB/PrivacyPolicy.html"
        String systemLocaleIncludingRegionURI = "policy/" + languageCodePlusRegionString + "/PrivacyPolicy.html";

        // For a locale without a region, such as plain "en", the replace at index 2 appends "-r"
        // and gives "policy/en-r/PrivacyPolicy.html". That path only matches if such a folder
        // exists; otherwise the chain falls through to the next two candidates.
        if(CommonUtils.isLocalizedAssetAvailable(systemLocaleIncludingRegionURI, context))  // 1. priority: system language plus region
        {
            WEBVIEW_URI = systemLocaleIncludingRegionURI;
            myWebView.loadUrl("file:///android_asset/" + WEBVIEW_URI);
        }
        else if(CommonUtils.isLocalizedAssetAvailable(userSelectedLocaleURI, context))    // 2. priority: user selected locale from CommonUtils.getLocale()
        {
            WEBVIEW_URI = userSelectedLocaleURI;
            myWebView.loadUrl("file:///android_asset/" + WEBVIEW_URI);
        }
        else
        // 3. last priority: Use WEBVIEW_DEFAULT_URI
        {
            // The default path is loaded without an availability check, so that file must exist in
            // assets.
            WEBVIEW_URI = WEBVIEW_DEFAULT_URI;
            myWebView.loadUrl("file:///android_asset/" + WEBVIEW_URI);
        }
    }

    private void setColorsAndBackground()
    {
        ImageView pageBackground = (ImageView) findViewById(R.id.activityBg);

        // Get field to set text
        TextView txtPrivacyPolicyHeadline = (TextView) findViewById(R.id.textViewPrivacyPolicyHeadline);
        Button btnPrivacyPolicyLeft = (Button) findViewById(R.id.btnPrivacyPolicyLeft);

        // Setting background
        try
        {
            // Decode the selected image from resource to Bitmap and prepare image to set as view's background
            Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.activity_bg);

            // decodeResource can return null, in which case the ImageView keeps whatever the
            // layout gave it.
            if(bitmap != null)
            {
                pageBackground.setImageBitmap(bitmap);
            }
        }
        catch(Exception ex)
        {
            LeoLog.e(DefaultActivity.LOG_TAG, "Unable to decode and set background image. " + CommonUtils.getErrorMessage(ex));
        }

        // Setting fonts
        try
        {
            // If the font asset can't be read, createFromAsset throws; the catch logs the error
            // and both views keep their default typeface.
            Typeface font = Typeface.createFromAsset(this.getApplicationContext().getAssets(), "fonts/Insight_screen_Regular-e.ttf");

            // The font is applied only when both views were found, so if either is missing,
            // neither changes.
            if((txtPrivacyPolicyHeadline != null) && (btnPrivacyPolicyLeft != null))
            {
                txtPrivacyPolicyHeadline.setTypeface(font);
                btnPrivacyPolicyLeft.setTypeface(font);
            }
        }
        catch(Exception ex)
        {
            LeoLog.e(HelpActivity.LOG_TAG, "Unable to get and set typeface. " + CommonUtils.getErrorMessage(ex));
        }
    }
}
