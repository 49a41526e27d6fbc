package com.soltenix.mobilemonitor.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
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
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.download.AppUpdateManager;
import com.soltenix.mobilemonitor.download.IAppUpdateManager;

import java.util.Locale;

/**
 * Activity that shows the installation instructions for a downloaded app update in a webview
 * and starts the installation.
 *
 */
public final class InstallationInstructionsActivity extends SherlockActivity {

    public static final String LOG_TAG = InstallationInstructionsActivity.class.getName();
    private static final String WEBVIEW_DEFAULT_URI = "help/default/InstallationInstructions.html";
    private static String WEBVIEW_URI;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.setActionBar(this);
        setContentView(R.layout.update_information_layout);
        context = getApplicationContext();

        // Set the background image and typeface of the user interface.
        setColorsAndBackground();

        Button btnUpdateInformation = (Button) findViewById(R.id.btnUpdateInformation);

        // Define common OnClickListener
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.btnUpdateInformation:
                        // The default of -1 applies when the key is missing, also for an intent
                        // without extras (the NEW_APPLICATION notification).
                        long dlID = getIntent().getLongExtra("downloadID", -1);
                        IAppUpdateManager updateMgr = AppUpdateManager.getInstance(context);
                        // With no URI for this ID, nothing is persisted or installed, and the
                        // activity still finishes below.
                        Uri uri = updateMgr.getUriForDownloadID(dlID);
                        if(uri != null ){
                            String downloadIdAsString = String.valueOf(dlID);
                            LeoLog.d(LOG_TAG, String.format("Save download ID:%s in Configuration.", dlID));
                            // Save DownloadID
                            Configuration.persist(context, "downloadID",
                                    downloadIdAsString);
                            // The installer is started before finish(), so the install screen is
                            // already launched when this activity closes.
                            installDownloadedAPKfile(uri);
                        }
                        // Runs on every click, whether or not an installation was started.
                        finish();
                        break;
                }
            }
        };
        btnUpdateInformation.setOnClickListener(onClickListener);
        // Runs after the listener is attached, on each creation only; onResume does not reload the
        // page.
        initializeContentWebViewInterface();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initializeContentWebViewInterface() {
        WebView webView = (WebView) findViewById(R.id.updateInfomationContentWebView);
        webView.setVisibility(View.VISIBLE);

        // Set WebView settings.
        webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Navigation inside the instructions stays in this web view instead of opening
                // another app.
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        // Get the current locale and search for an adopted language.
        StringBuffer languageCodeWithRegionCharacter = new StringBuffer(Locale.getDefault().toString());
        // Device locale string contains always an underscore. Replace the underscore with dash-r character.
        languageCodeWithRegionCharacter.replace(2, 3, "-r");

        // Build the URI's of the HTML files.
        String uriWithLanguageLocale = "help/" + CommonUtils.getLocale() + "/InstallationInstructions.html";
        String uriWithRegion = "help/" + languageCodeWithRegionCharacter + "/InstallationInstructions.html";

        // Language plus region first, then language only, then the default instructions file.
        if (CommonUtils.isLocalizedAssetAvailable(uriWithRegion, context)) {
            // Static, so the chosen path is shared across instances; it is written here but never
            // read back.
            WEBVIEW_URI = uriWithRegion;
            webView.loadUrl("file:///android_asset/" + WEBVIEW_URI);
        } else if (CommonUtils.isLocalizedAssetAvailable(uriWithLanguageLocale, context)) {
            WEBVIEW_URI = uriWithLanguageLocale;
            webView.loadUrl("file:///android_asset/" + WEBVIEW_URI);
        } else {
            // In case of no language adoption use default help file.
            WEBVIEW_URI = WEBVIEW_DEFAULT_URI;
            webView.loadUrl("file:///android_asset/" + WEBVIEW_URI);
        }
    }

    /**
     * Set the typeface and the background image of this layout.
     */
    private void setColorsAndBackground() {

        // Find all views that are relevant for the background.
        ImageView activityBg = (ImageView) findViewById(R.id.activityBg);

        // Find all views that are relevant for the typeface.
        TextView updateInformationHeadlineTextView = (TextView) findViewById(R.id.textViewUpdateInformationHeadline);
        Button btnUpdateInformationNext = (Button) findViewById(R.id.btnUpdateInformation);

        // Load and set the background image at runtime.
        try {
            Bitmap backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.activity_bg);

            if (backgroundBitmap != null) {
                activityBg.setImageBitmap(backgroundBitmap);
            }
        } catch (Exception e) {
            LeoLog.e(DefaultActivity.LOG_TAG, "Unable to decode and set background image. "
                    + CommonUtils.getErrorMessage(e));
        }

        // Get and set typeface.
        try {
            // A missing font asset throws here; it is caught and logged, and the default typeface
            // stays.
            Typeface typefaceRegular = Typeface.createFromAsset(getApplicationContext().getAssets(),
                    "fonts/Insight_screen_Regular-e.ttf");

            if (updateInformationHeadlineTextView != null
                    && btnUpdateInformationNext != null) {
                updateInformationHeadlineTextView.setTypeface(typefaceRegular);
                btnUpdateInformationNext.setTypeface(typefaceRegular);
            }
        } catch (Exception e) {
            LeoLog.e(HelpActivity.LOG_TAG, "Unable to get and set typeface. "
                    + CommonUtils.getErrorMessage(e));
        }
    }

    /**
     * Install a downloaded APK file.
     *
     * @param uri URI of the downloaded APK file
     */
    private void installDownloadedAPKfile(Uri uri) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        // The package-archive MIME type is what routes this intent to the system package
        // installer.
        sendIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Puts the installer in its own task, which matters because this activity finishes right
        // after the call.
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LeoLog.d(LOG_TAG, String.format("Install download from uri=%s", uri));
        startActivity(sendIntent);
    }

}
