/*
 * Builds one of two screens depending on whether Configuration reports the device as registered.
 * One is a navigation screen with entries for surveys, help, the privacy policy and user
 * identification; the other is a registration form with a PIN field and a privacy policy checkbox.
 * A valid PIN starts a RegistrationTask through TaskSchedulerImpl with the shared taskObserver. On
 * success that observer starts a ConfigUpdateTask, and when its result arrives the observer
 * reloads the configuration and calls initializeUserInterface again, which picks the layout
 * afresh. Loading dialogs are shown before each task starts and are removed in the observer, and
 * one click listener serves the views of both layouts by dispatching on view id.
 */
package com.soltenix.mobilemonitor.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.method.ReplacementTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soltenix.gxlza.R;
import com.soltenix.mobilemonitor.applet.core.Applet;
import com.soltenix.mobilemonitor.applet.core.AppletRegistry;
import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.HttpUtils;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.tasks.AppletUpdateTask;
import com.soltenix.mobilemonitor.tasks.ConfigUpdateTask;
import com.soltenix.mobilemonitor.tasks.InitServiceTask;
import com.soltenix.mobilemonitor.tasks.RegistrationTask;
import com.soltenix.mobilemonitor.tasks.ServiceTask;
import com.soltenix.mobilemonitor.tasks.ServiceTaskInitializationAware;
import com.soltenix.mobilemonitor.tasks.TaskObserver;
import com.soltenix.mobilemonitor.tasks.TaskSchedulerImpl;

import java.io.IOException;

/**
 * Activity for registration point and info or privacy policy.
 * 
 */
public final class DefaultActivity extends AbstractInfoActivity {

    /**
     * Tag passed to every LeoLog call in this class, including those made from the inner observer.
     */
    public static final String LOG_TAG = DefaultActivity.class.getName();

    /**
     * One observer instance is handed to both RegistrationTask and ConfigUpdateTask, so its update
     * method must tell results apart by the runtime type of the task it receives.
     */
    private final TaskObserver taskObserver = new TaskObserverImpl(this);

    /**
     * Entry point for building the screen; the observer calls it again after a configuration
     * update, so after a successful registration the second call switches to the registered
     * layout.
     */
    @Override
    public void initializeUserInterface() {
        if (Configuration.isRegistered()) {
            initializeDefaultView();
        } else {
            initializeRegistrationView();
        }
    }

    /**
     * Setup interface for registered device
     */
    private void initializeDefaultView() {
        // Configure activity for registered status.
        setTheme(R.style.LeoMobile);
        // setContentView replaces the whole view hierarchy, so every findViewById lookup below and
        // in setColorsAndBackground must come after it.
        setContentView(R.layout.registered_layout);
        setColorsAndBackground();
        // Asks the action bar helper to rebuild the options menu now that the content has changed
        // from the registration form.
        getSherlock().dispatchInvalidateOptionsMenu();
        
        //check reminder view for new surveys
        updateSurveysReminderView();
        
        // Any of these lookups may return null if the layout lacks that id, so each listener is
        // attached only behind its own null check.
        Button navHelpButton = (Button) findViewById(R.id.btnNavHelp);
        RelativeLayout navSurveysBtnLayout = (RelativeLayout) findViewById(R.id.navSurveysBtnLayout);
        Button navPrivacyPolicy = (Button) findViewById(R.id.btnNavPrivacyPolicy);
        final RelativeLayout navUserIdentificationBtnLayout = (RelativeLayout) findViewById(R.id.navUserIdentificationBtnLayout);

        if (navHelpButton != null) {
            navHelpButton.setOnClickListener(onClickListener);
        }
        if (navSurveysBtnLayout != null) {
            navSurveysBtnLayout.setOnClickListener(onClickListener);
        }
        if (navPrivacyPolicy != null) {
            navPrivacyPolicy.setOnClickListener(onClickListener);
        }
        if (navUserIdentificationBtnLayout != null) {
            navUserIdentificationBtnLayout.setOnClickListener(onClickListener);

            // check UserIdentification button status
            if (Configuration.isSwitchOn("isUserIdentificationMode")) {
                // Reuses the public action handler with the same action strings it accepts, so the
                // button's first appearance follows the same visibility rules as later updates.
                handleUserIdentificationButtonAction("com.soltenix.mobilemonitor.UPDATE_USER_IDENTIFICATION_VIEW");
            } else {
                handleUserIdentificationButtonAction("com.soltenix.mobilemonitor.REMOVE_USER_IDENTIFICATION_VIEW");
            }
        }
    }
    
    /**
     * Shows the survey reminder icon when the registry counts at least one survey in presentation:
     * a count of 3 gives VISIBLE and 0 gives INVISIBLE, while a negative count matches neither
     * branch and leaves the visibility unchanged.
     */
    @Override
    public void updateSurveysReminderView() {
        ImageView navSurveysReminderView = (ImageView) findViewById(R.id.navSurveysReminderView);
        if(navSurveysReminderView != null) {
            int surveyInPresentationCounter = AppletRegistry.getInstance(getApplicationContext()).getSurveysInPresentationCount();
            if(surveyInPresentationCounter > 0){
                navSurveysReminderView.setVisibility(View.VISIBLE);
            }else if (surveyInPresentationCounter == 0){
                navSurveysReminderView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Setup interface for not registered device
     */
    private void initializeRegistrationView() {
        // Unlike the registered view, no theme is set here, so the activity keeps whatever theme
        // it already has.
        setContentView(R.layout.registration);
        setColorsAndBackground();

        final EditText editText = (EditText) findViewById(R.id.txtRegistrationPin);
        TextView privacyPolicyDescriptionShowLinkTextView = (TextView) findViewById(R.id.privacyPolicyDescriptionShowLinkTextView);
        final CheckBox privacyPolicyCheckbox = (CheckBox) findViewById(R.id.privacyPolicyCheckbox);
        final Button registerButton = (Button) findViewById(R.id.btnRegistration);

        // Set listeners
        if (privacyPolicyDescriptionShowLinkTextView != null) {
            privacyPolicyDescriptionShowLinkTextView.setOnClickListener(onClickListener);
        }
        if (privacyPolicyCheckbox != null && registerButton != null) {
            // The checkbox and button are restored before the listener is attached, so setting the
            // saved state does not fire onCheckedChanged.
            privacyPolicyCheckbox.setChecked(getPrivacyPolicyCheckboxState());
            setActivationButtonState(getPrivacyPolicyCheckboxState());
            privacyPolicyCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setActivationButtonState(isChecked);
                    // Each toggle updates the button and records the new state, keeping both in
                    // step with the checkbox.
                    setPrivacyPolicyCheckboxState(isChecked);
                }
            });
        }

        if (editText != null) {
            // The transformation only changes how letters are displayed; getText still returns
            // what was typed. A typed "AB12" shows as "ab12" but is read as "AB12" at validation.
            editText.setText(getActivationPinCodeState());
            editText.setSingleLine();
            editText.setTransformationMethod(LowerCaseReplacement.getInstance());
        }

        if (registerButton != null && privacyPolicyCheckbox != null) {
            final DefaultActivity activity = this;
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a network connection the click does nothing and shows no message.
                    if (CommonUtils.isNetworkingAvailable(getApplicationContext())) {
                        EditText editText = (EditText) findViewById(R.id.txtRegistrationPin);
                        final String pin = editText.getText().toString();
                        InputMethodManager imm = (InputMethodManager)getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden first so that any error set on the field below is
                        // not covered by it.
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        // check if activation PIN was correct and privacy policy
                        // accepted
                        if (CommonUtils.isValidToken(pin) && privacyPolicyCheckbox.isChecked()) {
                            register();
                        } else {
                            editText.setError(activity.getString(R.string.activationInvalidPinCode));
                        }
                    }
                }
            });
        }
    }

    /**
     * Enables the registration button with the navigation selector background when the policy is
     * accepted, and otherwise disables it with the disabled background; the button is looked up
     * again, so it does nothing on a layout without it.
     */
    private void setActivationButtonState(boolean isPrivacyPolicyCheckBoxChecked) {
        Button activationButton = (Button) findViewById(R.id.btnRegistration);

        if (activationButton != null) {
            if (isPrivacyPolicyCheckBoxChecked) {
                activationButton.setBackgroundResource(R.drawable.btn_nav_selector);
                activationButton.setEnabled(true);
            } else {
                activationButton.setEnabled(false);
                activationButton.setBackgroundResource(R.drawable.btn_disabled);
            }
        }
    }

    /**
     * The token is read once when register runs, while the checkbox is read only when the
     * scheduler calls setAdditionalValues on the task instance it creates.
     */
    private void register() {
        // The registration dialog stays open until the observer gets the RegistrationTask result,
        // and every failure branch there removes it.
        showCustomDialog(REGISTRATION_LOADING_DIALOG);

        final EditText editText = (EditText) findViewById(R.id.txtRegistrationPin);
        final CheckBox privacyPolicyCheckbox = (CheckBox) findViewById(R.id.privacyPolicyCheckbox);

        // Get the token which has been entered by user.
        final String token = editText.getText().toString();

        final ServiceTaskInitializationAware<RegistrationTask> callback = new ServiceTaskInitializationAware<RegistrationTask>() {
            @Override
            public void setAdditionalValues(RegistrationTask implementation) {
                implementation.setToken(token);
                implementation.setPolicyAccepted(privacyPolicyCheckbox.isChecked());
            }
        };

        // The task result comes back through taskObserver, which decides whether to remove the
        // dialog or move on to the configuration update.
        TaskSchedulerImpl.getInstance(this, null, null).runImmediately(RegistrationTask.class,
                callback, taskObserver);

    }

    /**
     * Called for both layouts, so most of these views may be null. Fonts are applied in groups,
     * and each group only when every view in it exists.
     */
    private void setColorsAndBackground() {

        final ImageView activityBg = (ImageView) findViewById(R.id.activityBg);
        final Button registerButton = (Button) findViewById(R.id.btnRegistration);
        final Button navHelpButton = (Button) findViewById(R.id.btnNavHelp);
        final Button navPrivacyPolicyButton = (Button) findViewById(R.id.btnNavPrivacyPolicy);
        final TextView navSurveysBtn = (TextView) findViewById(R.id.navSurveysBtn);

        final TextView registerHeaderTextView = (TextView) findViewById(R.id.textViewRegistrationHeader);
        final TextView registerFooterTextView = (TextView) findViewById(R.id.textViewRegistrationFooter);
        final TextView registeredContactTextView = (TextView) findViewById(R.id.textViewRegisteredContact);
        final TextView privacyPolicyDescriptionTextView = (TextView) findViewById(R.id.privacyPolicyDescriptionTextView);
        final TextView privacyPolicyDescriptionShowLinkTextView = (TextView) findViewById(R.id.privacyPolicyDescriptionShowLinkTextView);
        final TextView navUserIdentificationBtn = (TextView) findViewById(R.id.navUserIdentificationBtn);

        // try to apply background image
        try {
            // decodeResource returns null when the resource cannot be decoded; the image is left
            // unset in that case, and any thrown exception is logged without stopping the font
            // setup below.
            final Bitmap backgroundBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.activity_bg);
            if (backgroundBitmap != null) {
                activityBg.setImageBitmap(backgroundBitmap);
            }
        } catch (Exception e) {
            LeoLog.e(LOG_TAG, "Unable to decode and set background image. "
                    + CommonUtils.getErrorMessage(e));
        }

        try {
            // If the font asset cannot be loaded, the exception skips every setTypeface call
            // below, so all views keep their default font.
            final Typeface typefaceRegular = Typeface.createFromAsset(getApplicationContext().getAssets(),
                    "fonts/Insight_screen_Regular-e.ttf");

            // The registration-layout group needs all three views; if one is missing, none of them
            // gets the font.
            if (registerHeaderTextView != null && registerButton != null
                    && registerFooterTextView != null) {
                registerHeaderTextView.setTypeface(typefaceRegular);
                registerButton.setTypeface(typefaceRegular);
                registerFooterTextView.setTypeface(typefaceRegular);
            }

            if (navHelpButton != null && registeredContactTextView != null) {
                navHelpButton.setTypeface(typefaceRegular);
                registeredContactTextView.setTypeface(typefaceRegular);
            }

            if (navSurveysBtn != null) {
                navSurveysBtn.setTypeface(typefaceRegular);
            }

            if (navPrivacyPolicyButton != null) {
                navPrivacyPolicyButton.setTypeface(typefaceRegular);
            }

            if (privacyPolicyDescriptionTextView != null
                    && privacyPolicyDescriptionShowLinkTextView != null) {
                privacyPolicyDescriptionTextView.setTypeface(typefaceRegular);
                privacyPolicyDescriptionShowLinkTextView.setTypeface(typefaceRegular);
            }

            if (navUserIdentificationBtn != null) {
                navUserIdentificationBtn.setTypeface(typefaceRegular);
            }

        } catch (Exception e) {
            LeoLog.e(LOG_TAG,
                    "Unable to get and set typeface. " + CommonUtils.getErrorMessage(e));
        }
    }

    /**
     * The button is searched only inside registeredLayout, so on the registration form this method
     * does nothing. REMOVE hides the button with INVISIBLE, which keeps its space in the layout.
     * UPDATE shows it only when the registry has a user identification applet and otherwise leaves
     * it as it is. Any other action string is ignored.
     */
    @Override
    public void handleUserIdentificationButtonAction(String action) {
        RelativeLayout button = null;
        final RelativeLayout registeredLayout = (RelativeLayout) findViewById(R.id.registeredLayout);
        if (registeredLayout != null) {
            button = (RelativeLayout) registeredLayout.findViewById(R.id.navUserIdentificationBtnLayout);
        }
        if (button != null) {
            if (action.equals("com.soltenix.mobilemonitor.REMOVE_USER_IDENTIFICATION_VIEW")) {
                button.setVisibility(View.INVISIBLE);
            } else if (action.equals("com.soltenix.mobilemonitor.UPDATE_USER_IDENTIFICATION_VIEW")) {
                Applet userIdentificationApplet = AppletRegistry
                        .getInstance(this)
                        .getUserIdentificationApplet();

                if (userIdentificationApplet != null) {
                    boolean hasNotificationRequest = userIdentificationApplet.hasNotificationRequest();
                    // show button
                    button.setVisibility(View.VISIBLE);
                    // update reminder view
                    ImageView navUserIdentificationReminderView = (ImageView) findViewById(R.id.navUserIdentificationReminderView);
                    if (hasNotificationRequest) {
                        navUserIdentificationReminderView.setVisibility(View.VISIBLE);
                    } else {
                        navUserIdentificationReminderView.setVisibility(View.INVISIBLE);
                    }

                }
            }
        }
    }

    // Changes upper to lower case letters
    public final static class LowerCaseReplacement extends ReplacementTransformationMethod {

        /**
         * ORIG and REPS are parallel arrays: the character at index i of ORIG is displayed as the
         * character at the same index of REPS, so 'Q' at index 16 shows as 'q'. Digits and any
         * other characters are not in ORIG and display unchanged.
         */
        private final static char[] ORIG = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
                'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
        private final static char[] REPS = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k',
                'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};
        /**
         * Lazily created shared instance; the check-then-create in getInstance has no
         * synchronization, and the only caller shown here is initializeRegistrationView.
         */
        private static LowerCaseReplacement singleton;

        private LowerCaseReplacement() {
            super();
        }

        @Override
        protected char[] getOriginal() {
            return ORIG;
        }

        @Override
        protected char[] getReplacement() {
            return REPS;
        }

        public static LowerCaseReplacement getInstance() {
            if (singleton == null) {
                singleton = new LowerCaseReplacement();
            }
            return singleton;
        }
    }

    /**
     * Receives task results and drives the next step of the registration flow, reading views
     * through the enclosing activity.
     */
    private class TaskObserverImpl implements TaskObserver {

        private final DefaultActivity activity;

        public TaskObserverImpl(DefaultActivity activity) {
            this.activity = activity;
        }

        @Override
        public void update(final ServiceTask observable) {

            // Only the ERROR and FINISHED states of an applet download produce a toast; every
            // other state is ignored.
            if (observable instanceof AppletUpdateTask) {
                final AppletUpdateTask downloadTask = (AppletUpdateTask) observable;
                if (downloadTask.getTaskState() == ServiceTask.State.ERROR) {
                    Toast.makeText(activity.getApplicationContext(),
                            "Applet download had an error", Toast.LENGTH_SHORT).show();
                }
                if (downloadTask.getTaskState() == ServiceTask.State.FINISHED) {
                    Toast.makeText(activity.getApplicationContext(), "Applet download successfull",
                            Toast.LENGTH_SHORT).show();
                }
            }

            if (observable instanceof RegistrationTask) {
                final RegistrationTask registrationTask = (RegistrationTask) observable;

                final HttpUtils.RegistrationResponse response = registrationTask.getResponse();
                final EditText editText = (EditText) findViewById(R.id.txtRegistrationPin);

                // A null response is treated like UNDEFINED_ERROR: the registration dialog is
                // removed and the generic error is set on the PIN field.
                if (response == null) {
                    removeCustomDialog(REGISTRATION_LOADING_DIALOG);
                    editText.setError(activity.getString(R.string.activationUndefinedError));

                } else {
                    final Context context = getApplicationContext();
                    switch (response.status) {
                        // SUCCESSFULLY_REGISTERED falls through into DEVICE_ALREADY_REGISTERED
                        // after recording the installation time in milliseconds as a decimal
                        // string. An already registered device therefore skips the timestamp but
                        // gets the same registration flag and configuration update.
                        case SUCCESSFULLY_REGISTERED:
                            // persist timestamp when app was installed
                            final long timestamp = System.currentTimeMillis();
                            Configuration.persist(context,
                                    "APP_INSTALLATION_TIMESTAMP",
                                    Long.toString(timestamp));
                            LeoLog.i(LOG_TAG, String.format(
                                    "User SUCCESSFULLY_REGISTERED. Persisted app installation date: %s", timestamp));
                            // intentionally no break
                        case DEVICE_ALREADY_REGISTERED:
                            // persist information that user successfully
                            // registered
                            Configuration.persist(context, "VALIDREGISTRATION",
                                    true);
                            // The configuration dialog stays open until the ConfigUpdateTask result
                            // reaches this observer, where it is removed.
                            showCustomDialog(LOADING_CONFIGURATION_DIALOG);

                            // run configuration update
                            TaskSchedulerImpl.getInstance(activity, null, null).runImmediately(
                                    ConfigUpdateTask.class, taskObserver);

                            // show ongoing tracking notification if required
                            CommonUtils.showOngoingTrackingNotificationWhenRequired(context);
                            break;
                        // PARAMETERS_MISSING and INVALID_PARAMETER both show the invalid-PIN
                        // message, TOKEN_UNKNOWN shows the unknown-PIN message, and
                        // UNDEFINED_ERROR shows the generic one. Each of them removes the
                        // registration dialog first.
                        case PARAMETERS_MISSING:
                            removeCustomDialog(REGISTRATION_LOADING_DIALOG);
                            editText.setError(activity.getString(R.string.activationInvalidPinCode));
                            break;
                        case INVALID_PARAMETER:
                            removeCustomDialog(REGISTRATION_LOADING_DIALOG);
                            editText.setError(activity.getString(R.string.activationInvalidPinCode));
                            break;
                        case TOKEN_UNKNOWN:
                            removeCustomDialog(REGISTRATION_LOADING_DIALOG);
                            editText.setError(activity.getString(R.string.activationUnknownPinCode));
                            break;
                        case UNDEFINED_ERROR:
                            removeCustomDialog(REGISTRATION_LOADING_DIALOG);
                            editText.setError(activity.getString(R.string.activationUndefinedError));
                            break;
                        // Any other status leaves the dialogs and the PIN field as they are.
                        default:
                            break;
                    }
                }
            }

            // A ConfigUpdateTask result reloads the configuration at once, then starts
            // InitServiceTask and checks the start-up URL. If loading throws an IOException, those
            // two steps are skipped, but the dialog is still removed and the screen is still
            // rebuilt.
            if (observable instanceof ConfigUpdateTask) {
                try {
                    // Immediately load the new configuration
                    Configuration.load(getApplicationContext());

                    // run init service task
                    TaskSchedulerImpl.getInstance(activity, null, null).runImmediately(
                            InitServiceTask.class);

                    // check startup URL
                    checkStartUpUrl();

                } catch (IOException exception) {
                    LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(exception));
                }

                removeCustomDialog(LOADING_CONFIGURATION_DIALOG);
                // Rebuilds the screen, letting initializeUserInterface choose the layout from
                // Configuration.isRegistered() after the reload.
                initializeUserInterface();

            }
        }
    }

    /**
     * Handles clicks on navigation views.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        // Shared by views of both layouts; ids without a case fall to default and do nothing.
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.navSurveysBtnLayout: {
                    final Intent intent_surveys = new Intent(getApplicationContext(),
                            SurveyListActivity.class);
                    startActivity(intent_surveys);
                    break;
                }
                case R.id.btnNavHelp: {
                    final Intent intent_help = new Intent(getApplicationContext(),
                            HelpActivity.class);
                    startActivity(intent_help);
                    break;
                }
                case R.id.btnNavPrivacyPolicy:
                // The navigation privacy button and the registration form's link text both open
                // the same privacy policy screen.
                case R.id.privacyPolicyDescriptionShowLinkTextView: {
                    final Intent intent_policy = new Intent(getApplicationContext(),
                            PrivacyPolicyActivity.class);
                    startActivity(intent_policy);
                    break;
                }
                // The applet's index path and uid are passed as extras to
                // UserIdentificationActivity; when the registry has no such applet, the click does
                // nothing.
                case R.id.navUserIdentificationBtnLayout: {
                    final Context context = getApplicationContext();
                    Applet userIdentificationApplet = AppletRegistry
                            .getInstance(context)
                            .getUserIdentificationApplet();
                    if (userIdentificationApplet != null) {
                        final Intent intent = new Intent(context, UserIdentificationActivity.class);
                        intent.putExtra("com.soltenix.mobilemonitor.appletIndex",
                                userIdentificationApplet.getIndexPath());
                        intent.putExtra("com.soltenix.mobilemonitor.appletUid",
                                userIdentificationApplet.getUid());
                        startActivity(intent);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

}
