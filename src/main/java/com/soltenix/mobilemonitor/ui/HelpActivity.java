package com.soltenix.mobilemonitor.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.soltenix.gxlza.R;
import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.LeoLog;

import java.util.Locale;

/**
 * Activity that handles help interface. It consist two user interfaces. One contains the users information
 * and the other an webview that shows an HTML help file as asset.
 * In case no localized help file is available this interface uses the default help file.
 * In addition the user is able to view a library interface.
 * The "help file" is represented as "HelpInstructions.html" file and needs to be stored in
 * the "help" directory. Each supported language contains it's own directory for the same File.
 * 
 * Interface: help_layout.xml
 *
 */
public final class HelpActivity extends SherlockActivity {

	public static final String LOG_TAG = HelpActivity.class.getName();
	private final String STATE_ABOUT_VIEW = "STATE_ABOUT_VIEW";
	private final String STATE_ABOUT_3RD_PARTY_LIB_VIEW = "STATE_ABOUT_3RD_PARTY_LIB_VIEW";
	private final String STATE_WEBVIEW_ACTIVE_URI = "STATE_WEBVIEW_ACTIVE_URI";
	private static final String WEBVIEW_DEFAULT_URI = "help/default/HelpInstructions.html";
	/**
	 * Static, so the resolved start page is shared by all instances of this activity and outlives
	 * any one of them.
	 */
	private static String WEBVIEW_START_URI;
	/**
	 * Static as well; it holds either a relative asset path (the default) or a full file URL from
	 * onPageFinished.
	 */
	private static String WEBVIEW_ACTIVE_URI;
	private boolean contentAboutViewVisible = false;
	private boolean contentAbout3rdPartyLibViewVisible = false;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtils.setActionBar(this);
		setContentView(R.layout.help_layout);
		setColorsAndBackground();
		// The application context is kept for asset lookups and user and device data, so the
		// activity itself is not held.
		context = getApplicationContext();

		Button helpLeftButton = (Button) findViewById(R.id.btnHelpLeft);
		Button helpRightButton = (Button) findViewById(R.id.btnHelpRight);

		// Define common OnClickListener
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btnHelpLeft:
					// The left button follows the same path as the hardware back key, which is why
					// its label switches between Start and Back.
					onBackPressed();
					break;
				case R.id.btnHelpRight:
					// Show a User about view.
					// Information: See "initializeContentAboutViewInterface" method.
					initializeContentAboutViewInterface();
					break;
				}
			}
		};

		helpLeftButton.setOnClickListener(onClickListener);
		helpRightButton.setOnClickListener(onClickListener);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Load values from global configuration.
		SharedPreferences settings = getSharedPreferences("SHARED_PREFERENCES", MODE_PRIVATE);

		// Set stored values
		setAboutViewState(settings.getBoolean(STATE_ABOUT_VIEW, false));
		setAbout3rdPartyLibViewState(settings.getBoolean(STATE_ABOUT_3RD_PARTY_LIB_VIEW, false));
		setWebViewActiveUri(settings.getString(STATE_WEBVIEW_ACTIVE_URI, WEBVIEW_DEFAULT_URI));

		initializeUserInterface();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Load settings.
		SharedPreferences settings = getSharedPreferences("SHARED_PREFERENCES", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Store values in the global configuration and persists the values immediately.
		editor.putBoolean(STATE_ABOUT_VIEW, getAboutViewState());
		editor.putBoolean(STATE_ABOUT_3RD_PARTY_LIB_VIEW, getAbout3rdPartyLibViewState());
		// The start page is stored as the default URI, which is resolved again on the next start.
		editor.putString(STATE_WEBVIEW_ACTIVE_URI, getWebViewActiveUri().equals("file:///android_asset/" + WEBVIEW_START_URI)
				? WEBVIEW_DEFAULT_URI : getWebViewActiveUri());
		// commit() writes synchronously, so the state is stored before the activity can be
		// destroyed; its boolean result is ignored.
		editor.commit();
	}

	/**
	 * Handle the physical back press button in conjunction with the WebView.
	 */
	@Override
	public void onBackPressed() {
		// If it's on the help view and the webview contains the Start HTML file as content then finish activity.
		if ((getAboutViewState() == false && getAbout3rdPartyLibViewState() == false)
				&& WEBVIEW_ACTIVE_URI.equals("file:///android_asset/" + WEBVIEW_START_URI)) {
			// Leaves the activity only from the help view and only when the start page is showing;
			// every other state is handled as an in-activity back step below.
			super.onBackPressed();
		} // If it's on the help view and the WebView contains another HTML file as content.
		else if (getAboutViewState() == false && getAbout3rdPartyLibViewState() == false
				&& getWebViewActiveUri().equals("file:///android_asset/" + WEBVIEW_START_URI) == false) {
			// Set default URI to open the default "Start" HTML file.
			setWebViewActiveUri(WEBVIEW_DEFAULT_URI);
			// Setting the default URI makes initializeContentHelpWebViewInterface skip its first
			// branch and resolve the localized start page again, rather than reloading the current
			// sub-page.
			initializeContentHelpWebViewInterface();
		} else if (getAboutViewState() == true) {
			// From the about view, back returns to the help web view.
			initializeContentHelpWebViewInterface();
		} else if (getAbout3rdPartyLibViewState() == true) {
			// From the library list, back returns to the about view, not to the help web view.
			initializeContentAboutViewInterface();
		}
	}

	/**
	 * This method handles the help user interface and indicates if the help content webview should be displayed or
	 * if a "User information" should be displayed.
	 */
	private void initializeUserInterface() {

		// The initializer methods never leave both flags true; if both were read as true, no view
		// would be set up.
		if (getAboutViewState() == true && getAbout3rdPartyLibViewState() == false) {
			// User about interface is active, therefore reinitialize user interface.
			initializeContentAboutViewInterface();
		} else if (getAboutViewState() == false && getAbout3rdPartyLibViewState() == true) {
			// User about 3rd party lib interface is active, therefore reinitialize user interface.
			initializeContentAboutView3rdPartyLibInterface();
		} else if (getAboutViewState() == false && getAbout3rdPartyLibViewState() == false) {
			// Help webview content interface is active, therefore reinitialize user interface.
			initializeContentHelpWebViewInterface();
		}
	}

	/**
	 * This method handles the help interface and displays the help content webview.
	 */
	private void initializeContentHelpWebViewInterface() {
		// Indicate that help webview content is visible.
		setAboutViewState(false);
		setAbout3rdPartyLibViewState(false);

		WebView helpContentWebView = (WebView) findViewById(R.id.helpContentWebView);
		helpContentWebView.setVisibility(View.VISIBLE);

		// Get LinearLayout that contains all assets to display user and license information
		LinearLayout helpContentUserIdLinearLayout = (LinearLayout) findViewById(R.id.helpContentUserLayout);
		helpContentUserIdLinearLayout.setVisibility(View.INVISIBLE);

		// Get a ScrollView that contains third party library information
		ScrollView helpAboutLicenceScrollView = (ScrollView) findViewById(R.id.helpAboutLicenceScrollView);
		helpAboutLicenceScrollView.setVisibility(View.INVISIBLE);

		// Some default values, just in case.
		Button helpLeftButton = (Button) findViewById(R.id.btnHelpLeft);
		helpLeftButton.setText(R.string.buttonStart);
		Button helpRightButton = (Button) findViewById(R.id.btnHelpRight);
		helpRightButton.setVisibility(View.VISIBLE);
		TextView helpHeadlineTextView = (TextView) findViewById(R.id.textViewHelpHeadline);
		helpHeadlineTextView.setText(R.string.helpTitle);

		// Set WebView settings.
		helpContentWebView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		helpContentWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Page has finished loading, now set the URI to the globally accessible variable.
				setWebViewActiveUri(url);
				// If the current webview content is not the Start HTML file then show the Back Button.
				if (!getWebViewActiveUri().equals(
						"file:///android_asset/" + WEBVIEW_START_URI)) {
					// Only switches the label to Back; the Start label is restored in
					// initializeContentHelpWebViewInterface on the next reinitialization.
					setButtonStyle();
				}
				super.onPageFinished(view, url);
			}
		});

		// Get the current locale and search for an adopted language.
		StringBuffer languageCodeWithRegionCharacter = new StringBuffer(Locale.getDefault().toString());
		// Device locale string contains always an underscore. Replace the underscore with dash-r character.
		languageCodeWithRegionCharacter.replace(2, 3, "-r");

		// Build the URI's of the HTML files.
		String uriWithLanguageLocale = "help/" + CommonUtils.getLocale() + "/HelpInstructions.html";
		String uriWithRegion = "help/" + languageCodeWithRegionCharacter + "/HelpInstructions.html";

		// A stored sub-page URL is already a full file URL, so it is loaded as is. The default-URI
		// check ignores case.
		if (getWebViewActiveUri() != null && !getWebViewActiveUri().equalsIgnoreCase(WEBVIEW_DEFAULT_URI)) {
			// If Page URI is not null and if it's not the Help Start Page but a specific file.)
			// Load the specific URI into the WebView as file URI. It stays the active URI while it
			// loads.
			helpContentWebView.loadUrl(getWebViewActiveUri());
			return;
		} else if (CommonUtils.isLocalizedAssetAvailable(uriWithRegion, context)) {
			WEBVIEW_START_URI = uriWithRegion;
			helpContentWebView.loadUrl("file:///android_asset/" + WEBVIEW_START_URI);
		} else if (CommonUtils.isLocalizedAssetAvailable(uriWithLanguageLocale, context)) {
			WEBVIEW_START_URI = uriWithLanguageLocale;
			helpContentWebView.loadUrl("file:///android_asset/" + WEBVIEW_START_URI);
		} else {
			// In case of no language adoption use default help file.
			WEBVIEW_START_URI = WEBVIEW_DEFAULT_URI;
			helpContentWebView.loadUrl("file:///android_asset/" + WEBVIEW_START_URI);
		}
		// Runs after the start page branches, so until onPageFinished reports the loaded page the
		// active URI reads as the start page.
		WEBVIEW_ACTIVE_URI = "file:///android_asset/" + WEBVIEW_START_URI;
	}

	/**
	 * This method handles the help interface and displays user and license information.
	 */
	private void initializeContentAboutViewInterface() {
		// Indicate that "user" contents is visible.
		setAboutViewState(true);
		setAbout3rdPartyLibViewState(false);

		// Get LinearLayout that contains all assets to display user and license information
		LinearLayout helpContentUserIdLinearLayout = (LinearLayout) findViewById(R.id.helpContentUserLayout);
		helpContentUserIdLinearLayout.setVisibility(View.VISIBLE);

		// Get WebView to hide it.
		WebView helpContentWebView = (WebView) findViewById(R.id.helpContentWebView);
		helpContentWebView.setVisibility(View.INVISIBLE);

		// Get a ScrollView that contains third party library information
		ScrollView helpAboutLicenceScrollView = (ScrollView) findViewById(R.id.helpAboutLicenceScrollView);
		helpAboutLicenceScrollView.setVisibility(View.INVISIBLE);

		// Set new button layout.
		setButtonStyle();

		// Set button right invisible. No controls when this view is active.
		Button helpRightButton = (Button) findViewById(R.id.btnHelpRight);
		helpRightButton.setVisibility(View.INVISIBLE);


		// Find all required views.
		TextView helpUserIdTextView = (TextView) findViewById(R.id.textViewHelpUserId);
		TextView helpHouseholdTextView = (TextView) findViewById(R.id.textViewHelpHouseholdId);
		TextView helpVersionTextView = (TextView) findViewById(R.id.textViewHelpVersion);
		TextView helpHeadlineTextView = (TextView) findViewById(R.id.textViewHelpHeadline);
		TextView helpDeviceIdTextView = (TextView) findViewById(R.id.textViewHelpDeviceId);
		TextView helpLicenceAgreementLinkTextView = (TextView) findViewById(R.id.textViewLicenceAgreementLink);


		// Replace empty fields with values.
		helpUserIdTextView.setText(CommonUtils.getCurrentUser().getId());
		helpHouseholdTextView.setText(Configuration.getSetting("GFKHHID"));
		helpDeviceIdTextView.setText(CommonUtils.getFmsId(context));
		helpVersionTextView.setText(CommonUtils.getAppVersion(context));

		helpHeadlineTextView.setText(R.string.aboutTitle);

		// Active link button
		helpLicenceAgreementLinkTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				initializeContentAboutView3rdPartyLibInterface();
			}
		});
	}

	/**
	 * Initialize the third party library information interface. These are carried out libs which are used
	 * within this application.
	 */
	private void initializeContentAboutView3rdPartyLibInterface() {
		// Indicate that "user" contents is invisible.
		setAboutViewState(false);
		setAbout3rdPartyLibViewState(true);

		// Get LinearLayout that contains all assets to display user and license information
		LinearLayout helpContentUserIdLinearLayout = (LinearLayout) findViewById(R.id.helpContentUserLayout);
		helpContentUserIdLinearLayout.setVisibility(View.INVISIBLE);

		// Get a ScrollView that contains third party library information
		ScrollView helpAboutLicenceScrollView = (ScrollView) findViewById(R.id.helpAboutLicenceScrollView);
		helpAboutLicenceScrollView.setVisibility(View.VISIBLE);

		// Get TextView to display a list of third party libraries
		TextView helpHeadlineTextView = (TextView) findViewById(R.id.textViewHelpHeadline);
		TextView helpthirdPartyTextView = (TextView) findViewById(R.id.textView3rdPartyLibs);

		// Dynamically load third party licences from resource file and additionally a library list.
		StringBuffer copyRight = new StringBuffer();
		copyRight.append(getString(R.string.copyright_gson));
		copyRight.append("\r\n").append("\r\n").append("\r\n");
		copyRight.append(getString(R.string.copyright_ACRA));
		copyRight.append("\r\n").append("\r\n").append("\r\n");
		copyRight.append(getString(R.string.copyright_jquery));
		copyRight.append("\r\n").append("\r\n").append("\r\n");
		copyRight.append(getString(R.string.copyright_iHarderBase64));
		copyRight.append("\r\n").append("\r\n").append("\r\n");
		copyRight.append(getString(R.string.copyright_metadataExtraktor));
		copyRight.append("\r\n").append("\r\n").append("\r\n");
		copyRight.append(getString(R.string.copyright_androidViewpageIndicator));
		copyRight.append("\r\n").append("\r\n").append("\r\n");
		copyRight.append(getString(R.string.copyright_phonegap));
		copyRight.append("\r\n").append("\r\n").append("\r\n");
		copyRight.append(getString(R.string.copyright_actionBarSherlock));
		copyRight.append("\r\n").append("\r\n").append("\r\n");
		copyRight.append(getString(R.string.copyright_libphonenumber));
		copyRight.append("\r\n").append("\r\n").append("\r\n");
		copyRight.append(getString(R.string.copyright_later));
		copyRight.append("\r\n").append("\r\n").append("\r\n");
		copyRight.append(getString(R.string.copyright_dagger));

		helpHeadlineTextView.setText(R.string.licenseAgreementTitle);
		helpthirdPartyTextView.setText(copyRight);
		helpthirdPartyTextView.setVisibility(View.VISIBLE);
	}

	/**
	 * Set the button style so that a back button is displayed.
	 */
	private void setButtonStyle() {
		Button helpLeftButton = (Button) findViewById(R.id.btnHelpLeft);
		// Guarded because this also runs from the WebViewClient callback.
		if (helpLeftButton != null) {
			helpLeftButton.setText(R.string.buttonBack);
		}
	}

	/**
	 * Set the typeface and the background image of this layout.
	 */
	private void setColorsAndBackground() {

		// Find all views that are relevant for the background.
		ImageView activityBg = (ImageView) findViewById(R.id.activityBg);

		// Find all views that are relevant for the typeface.
		TextView helpHeadlineTextView = (TextView) findViewById(R.id.textViewHelpHeadline);
		Button helpLeftButton = (Button) findViewById(R.id.btnHelpLeft);
		Button helpRightButton = (Button) findViewById(R.id.btnHelpRight);
		TextView helpUserIdTextView = (TextView) findViewById(R.id.textViewHelpUserId);
		TextView helpUserIdDescTextView = (TextView) findViewById(R.id.textViewHelpUserIdDesc);
		TextView helpHouseholdTextView = (TextView) findViewById(R.id.textViewHelpHouseholdId);
		TextView helpHouseholdDescTextView = (TextView) findViewById(R.id.textViewHelpHouseholdIdDesc);
		TextView helpVersionTextView = (TextView) findViewById(R.id.textViewHelpVersion);
		TextView helpVersionDescTextView = (TextView) findViewById(R.id.textViewHelpVersionDesc);
		TextView helpDeviceIdTextView = (TextView) findViewById(R.id.textViewHelpDeviceId);
		TextView helpDeviceIdDescTextView = (TextView) findViewById(R.id.textViewHelpDeviceIdDesc);
		TextView helpDisclaimerTextView = (TextView) findViewById(R.id.textViewHelpDisclaimer);
		TextView helpthirdPartyTextView = (TextView) findViewById(R.id.textView3rdPartyLibs);
		TextView helpLicenceAgreementLinkTextView = (TextView) findViewById(R.id.textViewLicenceAgreementLink);


		// Load and set the background image at runtime.
		try {
			// If decoding fails, the error is only logged and the image view keeps whatever the
			// layout gave it.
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
			// A missing or unreadable font asset throws here; it is logged, and every view keeps
			// its default typeface.
			Typeface typefaceRegular = Typeface.createFromAsset(getApplicationContext().getAssets(),
					"fonts/Insight_screen_Regular-e.ttf");

			// Each group is styled only if all the views in its own null check were found.
			if (helpHeadlineTextView != null
					&& helpLeftButton != null
					&& helpRightButton != null) {
				helpHeadlineTextView.setTypeface(typefaceRegular);
				helpLeftButton.setTypeface(typefaceRegular);
				helpRightButton.setTypeface(typefaceRegular);
			}

			if (helpUserIdTextView != null
					&& helpHouseholdTextView != null
					&& helpVersionTextView != null
					&& helpDeviceIdTextView != null) {
				helpUserIdTextView.setTypeface(typefaceRegular);
				helpHouseholdTextView.setTypeface(typefaceRegular);
				helpDeviceIdTextView.setTypeface(typefaceRegular);
				helpVersionTextView.setTypeface(typefaceRegular);
				helpDisclaimerTextView.setTypeface(typefaceRegular);
				helpthirdPartyTextView.setTypeface(typefaceRegular);
			}

			if (helpUserIdDescTextView != null
					&& helpHouseholdDescTextView != null
					&& helpVersionDescTextView != null
					&& helpDeviceIdDescTextView != null) {
				helpUserIdDescTextView.setTypeface(typefaceRegular);
				helpHouseholdDescTextView.setTypeface(typefaceRegular);
				helpVersionDescTextView.setTypeface(typefaceRegular);
				helpDeviceIdDescTextView.setTypeface(typefaceRegular);
			}

			if (helpDisclaimerTextView != null
					&& helpthirdPartyTextView != null) {
				helpDisclaimerTextView.setTypeface(typefaceRegular);
				helpthirdPartyTextView.setTypeface(typefaceRegular);
			}

			if (helpLicenceAgreementLinkTextView != null) {
				helpLicenceAgreementLinkTextView.setTypeface(typefaceRegular);
			}

		} catch (Exception e) {
			LeoLog.e(LOG_TAG, "Unable to get and set typeface. "
					+ CommonUtils.getErrorMessage(e));
		}
	}

	private void setAboutViewState(boolean isAboutViewVisible) {
		this.contentAboutViewVisible = isAboutViewVisible;
	}

	private boolean getAboutViewState() {
		return this.contentAboutViewVisible;
	}

	private void setAbout3rdPartyLibViewState(boolean isAbout3rdPartyLibViewVisible) {
		this.contentAbout3rdPartyLibViewVisible = isAbout3rdPartyLibViewVisible;
	}

	private boolean getAbout3rdPartyLibViewState() {
		return this.contentAbout3rdPartyLibViewVisible;
	}

	/**
	 * Writes the static field, so the value is visible to every instance of this activity.
	 */
	private void setWebViewActiveUri(String activeUri) {
		WEBVIEW_ACTIVE_URI = activeUri;
	}

	private String getWebViewActiveUri() {
		return WEBVIEW_ACTIVE_URI;
	}
}
