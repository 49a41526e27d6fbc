package com.soltenix.mobilemonitor.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.soltenix.gxlza.R;
import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.CommonValues;
import com.soltenix.mobilemonitor.common.Configuration;
import com.soltenix.mobilemonitor.common.HttpUtils;
import com.soltenix.mobilemonitor.common.LeoLog;
import com.soltenix.mobilemonitor.filemanager.WaypointManager;
import com.soltenix.mobilemonitor.services.GacelaService;
import com.soltenix.mobilemonitor.tasks.AlreadyRegisteredTask;
import com.soltenix.mobilemonitor.tasks.InitApplicationTask;
import com.soltenix.mobilemonitor.tasks.ServiceTask;
import com.soltenix.mobilemonitor.tasks.ServiceTaskInitializationAware;
import com.soltenix.mobilemonitor.tasks.TaskObserver;
import com.soltenix.mobilemonitor.tasks.TaskScheduler;
import com.soltenix.mobilemonitor.tasks.TaskSchedulerImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Base for the info screens. The lifecycle callbacks are final, and subclasses build their UI
 * through the three abstract hooks. Startup decides between loading the configuration, checking
 * registration with the server, or just starting the service.
 */
public abstract class AbstractInfoActivity extends SherlockActivity {

	private static final String													LOG_TAG					= AbstractInfoActivity.class.getName();
	public static final int														REGISTRATION_VALIDATION_DIALOG	= 1;
	public static final int														LOADING_CONFIGURATION_DIALOG	= 2;
	public static final int														REGISTRATION_LOADING_DIALOG		= 3;
	/**
	 * The debug-entry state is static, so it is shared by every subclass instance and survives
	 * activity recreation.
	 */
	private static int[]														debugKeyCodeSequence;
	private static int															timeToEnterDebug;
	private static int															debugStep				= 0;
	private static long															startCounter			= 0;
	/**
	 * -1 means no custom dialog is tracked, and only then does removeAllDialogsIfPossible act. The
	 * field is static, so it is shared across instances.
	 */
	private static int															currentDialogID			= -1;
	private ProgressDialog														loadingDialog			= null;
	private final BroadcastReceiver		localBroadcastReceiver;
	private final TaskObserver													taskObserver;
	private boolean																isPrivacyPolicyCheckBoxChecked	= false;
	private final String														STATE_PRIVACY_POLICY_CHECKBOX = "STATE_PRIVACY_POLICY_CHECKBOX";
	private CharSequence														activationPinCodeEditable;
	private final String														STATE_ACTIVATION_PINCODE_FIELD = "STATE_PINCODE_ACTIVATION_FIELD";

	/**
	 * Intent receiver for updating UI elements via LocalBroadCaster
	 */
	public AbstractInfoActivity() {
		// Created once in the constructor, so the instance registered in onCreate is the same one
		// onDestroy unregisters.
		this.localBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equalsIgnoreCase("com.soltenix.mobilemonitor.UPDATE_SURVEY_UI_ITEM")
						|| action.equalsIgnoreCase("com.soltenix.mobilemonitor.UPDATE_SURVEYS_UI")) {
					AbstractInfoActivity.this.updateSurveysReminderView();
				}

				if (action.equalsIgnoreCase("com.soltenix.mobilemonitor.UPDATE_USER_IDENTIFICATION_VIEW")
						|| action.equalsIgnoreCase("com.soltenix.mobilemonitor.REMOVE_USER_IDENTIFICATION_VIEW")) {
					AbstractInfoActivity.this.handleUserIdentificationButtonAction(intent.getAction());
				}
			}
		};
		this.taskObserver = new TaskObserverImpl(this);
	}
	
	/**
	 * Activity creation
	 */
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state is restored before initializeUserInterface runs, so the subclass can read
		// the checkbox and PIN values when building views.
		if (savedInstanceState != null) {
			setPrivacyPolicyCheckboxState(savedInstanceState.getBoolean(STATE_PRIVACY_POLICY_CHECKBOX));
			setActivationPinCodeState(savedInstanceState.getCharSequence(STATE_ACTIVATION_PINCODE_FIELD));
		} else {
			setPrivacyPolicyCheckboxState(false);
			setActivationPinCodeState("");
		}
		CommonUtils.setActionBar(this);
		initializeUserInterface();
		initLocalBroadcastReceiver();

		Display screenInformation = getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		screenInformation.getMetrics(displayMetrics);
		CommonUtils.persistDisplayProperties(displayMetrics, this);
		Configuration.persist(this, "DEVICE_IS_TABLET", CommonUtils.isTablet(displayMetrics));
		// This must run before any key event reaches onKeyDown, which indexes
		// debugKeyCodeSequence.
		initializeDebugProperties();
		// App is already configured so just start the service.
		if (Configuration.isConfigured()) {
			startService(new Intent("com.soltenix.mobilemonitor.START_SERVICE").setClass(getApplicationContext(),
					GacelaService.class));
		} else {
			try {
				Configuration.load(getApplicationContext());
			} catch (IOException error) {
				LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(error));
			}
			// The first-start waypoint is written once, and the persisted flag keeps it from
			// repeating on later starts.
			if (!Configuration.isSwitchOn("APP_STARTED_BEFORE")) {
				WaypointManager.getInstance(this).add(
						new WaypointManager.Waypoint(WaypointManager.WaypointType.INITIALIZED,
								"Application started the first time."));
				Configuration.persist(this, "APP_STARTED_BEFORE", true);
			}

			boolean registrationSet = Configuration.isRegistered();
			// If not registered yet, but networking is available, check if server registration is active.
			if (CommonUtils.isNetworkingAvailable(getApplicationContext()) && registrationSet) {
				initializeInitTask();
			} else if (CommonUtils.isNetworkingAvailable(getApplicationContext()) && !registrationSet) {
				initializeAlreadyRegisteredTask();
			} else {
				startService(new Intent("com.soltenix.mobilemonitor.START_SERVICE").setClass(getApplicationContext(),
						GacelaService.class));
			}

		}
	}

	private void initializeAlreadyRegisteredTask() {
		// The dialog is shown first. The result arrives in taskObserver, which hides it.
		showCustomDialog(AbstractInfoActivity.REGISTRATION_VALIDATION_DIALOG);
		TaskScheduler scheduler = TaskSchedulerImpl.getInstance(this, null, null);
		scheduler.runImmediately(AlreadyRegisteredTask.class, this.taskObserver);
	}

	/**
	 * Starts the init application task.
	 */
	private void initializeInitTask() {
		// showDialog creates the dialog synchronously through onCreateDialog, so loadingDialog is
		// set before the callback hands it to the task.
		showCustomDialog(AbstractInfoActivity.LOADING_CONFIGURATION_DIALOG);
		ServiceTaskInitializationAware<InitApplicationTask> callback = new ServiceTaskInitializationAware<InitApplicationTask>() {

			@Override
			public void setAdditionalValues(InitApplicationTask implementation) {
				implementation.setLoadingDialog(AbstractInfoActivity.this.loadingDialog);
				implementation.setParentView(AbstractInfoActivity.this);
			}
		};
		TaskScheduler scheduler = TaskSchedulerImpl.getInstance(this, null, null);
		scheduler.runImmediately(InitApplicationTask.class, callback, this.taskObserver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_PRIVACY_POLICY_CHECKBOX, getPrivacyPolicyCheckboxState());
		// The PIN field's text is copied just before saving. If the field is not in the current
		// layout, the previously stored value is saved.
		copyActivationPinCodeFromField();
		outState.putCharSequence(STATE_ACTIVATION_PINCODE_FIELD, getActivationPinCodeState());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		setPrivacyPolicyCheckboxState(savedInstanceState.getBoolean(STATE_PRIVACY_POLICY_CHECKBOX));
		setActivationPinCodeState(savedInstanceState.getCharSequence(STATE_ACTIVATION_PINCODE_FIELD));
	}

	@Override
	protected final void onStart() {
		super.onStart();
		// This only clears dialogs when no custom dialog is tracked, so a running task keeps its
		// progress dialog.
		removeAllDialogsIfPossible();
	}

	@Override
	protected final void onRestart() {
		super.onRestart();
		initializeUserInterface();
	}

	@Override
	protected final void onResume() {
		super.onResume();
		initializeUserInterface();
		CommonUtils.persistScreenLockInformation(this);
		Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
		Settings.System.getInt(getContentResolver(),
							   Settings.System.LOCK_PATTERN_ENABLED,
							   0);
		Settings.System.getInt(getContentResolver(),
				Settings.System.LOCK_PATTERN_VISIBLE,
				0);
		Settings.System.getInt(getContentResolver(),
				Settings.System.LOCK_PATTERN_TACTILE_FEEDBACK_ENABLED,
				0);
	}

	@Override
	protected final Dialog onCreateDialog(int id) {
		LeoLog.d(LOG_TAG, "Creating dialog with id: " + id);
		ProgressDialog dialog = null;
		switch (id) {
			case REGISTRATION_VALIDATION_DIALOG:
			case LOADING_CONFIGURATION_DIALOG:
			case REGISTRATION_LOADING_DIALOG:
				if (this.loadingDialog != null) {
					this.loadingDialog.dismiss();
				}
				removeAllDialogsIfPossible();
				this.loadingDialog = ProgressDialog.show(this, "", "", Boolean.TRUE);
				this.loadingDialog.setCancelable(Boolean.FALSE);
				this.loadingDialog.setContentView(R.layout.empty_progress_bar);

				if (CommonValues.DEBUG_DIALOGS) {
					TextView tv = (TextView) this.loadingDialog.findViewById(R.id.progressText);
					tv.setVisibility(View.VISIBLE);
					String task = null;
					// The label comes from currentDialogID, which showCustomDialog sets before
					// showDialog, rather than from id.
					switch (currentDialogID) {
						case REGISTRATION_VALIDATION_DIALOG:
							task = "Prüfe Aktivierung";
							break;
						case REGISTRATION_LOADING_DIALOG:
							task = "Aktiviere...";
							break;
						case LOADING_CONFIGURATION_DIALOG:
							task = "Lade die Konfigurationsdatei...";
							break;
						default:
							break;
					}
					tv.setText(task);
				}

				this.loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
						// Back moves the whole task to the background instead of closing the
						// dialog. Returning false leaves the key to the dialog's default handling.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							moveTaskToBack(true);
						}
						return false;
					}

				});
				dialog = this.loadingDialog;
			default:
				break;
		}
		return dialog;
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		boolean debugInterval = (System.currentTimeMillis() - startCounter < timeToEnterDebug);
		// A sequence completed without opening the debug view, too late or through the save item,
		// starts over.
		if (!debugInterval || debugStep >= debugKeyCodeSequence.length) {
			debugStep = 0;
		}
		if (debugStep == 0) {
			startCounter = System.currentTimeMillis();
		}

		if (keyCode == debugKeyCodeSequence[debugStep]) {
			debugStep++;
			if (debugStep == debugKeyCodeSequence.length && debugInterval) {
				initializeDebugView();
				debugStep = 0;
			}
		} else {
			debugStep = 0;
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void initializeDebugView() {
		DebugViewPager debugViewPager = new DebugViewPager(this);
		debugViewPager.initializeDebugView();
	}

	/**
	 * Writes default values to local fields from configuration.
	 */
	private void initializeDebugProperties() {
		// The setting is in seconds. The default of 3 gives 3000 ms.
		int delayWithDefault = Configuration.getIntSetting("DEBUGVIEWTIMEDELAY", 3);
		timeToEnterDebug = delayWithDefault * 1000;
		debugKeyCodeSequence = new int[] { KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MENU,
				KeyEvent.KEYCODE_BACK };
		int[] keyCodeFromConfig = Configuration.getIntArraySetting("DEBUGKEYCODESEQUENCE");
		// The configured sequence replaces the default only when it is non-null and non-empty.
		if (keyCodeFromConfig != null && keyCodeFromConfig.length > 0) {
			debugKeyCodeSequence = keyCodeFromConfig;
		}
	}

	/**
	 * Checks whether there is a startup url set in configuration which should be called at the first application start
	 * or not.
	 */
	protected final void checkStartUpUrl() {
		// The startup URL opens at most once. The flag is persisted after the URL parses but
		// before the browser starts. A malformed URL leaves the flag unset, so it is tried again
		// on the next call.
		if (Configuration.isConfigured()) {
			if (!Configuration.getBooleanSetting("FIRST_STARTUP_URL_SET")) {
				try {
					String startUpUrl = Configuration.getSetting("URLFIRSTSTARTUP");
					if (startUpUrl != null && startUpUrl.length() > 0) {
						URL firstStartUpUrl = new URL(startUpUrl);
						Configuration.persist(this, "FIRST_STARTUP_URL_SET", true);
						Intent browserIntent = new Intent(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse(firstStartUpUrl.toExternalForm()));
						this.startActivity(browserIntent);
					}
				} catch (MalformedURLException e) {
					LeoLog.e(LOG_TAG,
							"Cannot load startup URL because the the URL is malformed. "
									+ CommonUtils.getErrorMessage(e));
				}
			}
		}
	}

	private void initLocalBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.soltenix.mobilemonitor.UPDATE_SURVEY_UI_ITEM");
		filter.addAction("com.soltenix.mobilemonitor.UPDATE_SURVEYS_UI");

		filter.addAction("com.soltenix.mobilemonitor.UPDATE_USER_IDENTIFICATION_VIEW");
		filter.addAction("com.soltenix.mobilemonitor.REMOVE_USER_IDENTIFICATION_VIEW");

		// Paired with the unregister in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(this.localBroadcastReceiver, filter);
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		if (localBroadcastReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.localBroadcastReceiver);
		}

	}

	/**
	 * Removes the loading dialogs if no custom dialog is currently shown.
	 */
	protected final void removeAllDialogsIfPossible() {
		if (currentDialogID == -1) {
			LeoLog.d(LOG_TAG, "Removing all dialogs");
			this.removeDialog(REGISTRATION_VALIDATION_DIALOG);
			this.removeDialog(REGISTRATION_LOADING_DIALOG);
			this.removeDialog(LOADING_CONFIGURATION_DIALOG);
		}
	}

	/**
	 * Shows the dialog with the given id.
	 *
	 * @param id
	 *            id of the dialog
	 */
	protected final void showCustomDialog(int id) {
		// This is set before showDialog because onCreateDialog reads it for the debug label.
		currentDialogID = id;
		this.showDialog(id);
	}

	/**
	 * Removes the dialog with the given id.
	 *
	 * @param id
	 *            id of the dialog
	 */
	protected final void removeCustomDialog(int id) {
		// Clearing the id lets a later removeAllDialogsIfPossible remove the remaining dialogs.
		currentDialogID = -1;
		LeoLog.d(LOG_TAG, String.format("Removing dialog %d", id));
		this.removeDialog(id);
	}

	// -------------- Methods for initializing and processing menu actions --------------
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// The full menu is offered only once the configuration is present.
		if (Configuration.isConfigured()) {
			getSupportMenuInflater().inflate(R.menu.fullmenu, menu);
		} else {
			getSupportMenuInflater().inflate(R.menu.aboutviewmenu, menu);
		}
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_save: {
				// Secret debug code, must be pressed very fast...
				boolean debugInterval = (System.currentTimeMillis() - startCounter < timeToEnterDebug);
				if (!debugInterval) {
					debugStep = 0;
				}

				if (debugStep == 0) {
					startCounter = System.currentTimeMillis();
				}
				if (debugStep >= debugKeyCodeSequence.length) {
					debugStep = 0;
				} else if (debugKeyCodeSequence[debugStep] == KeyEvent.KEYCODE_MENU) {
					debugStep++;
				} else {
					debugStep = 0;
				}
				break;
			}
			case R.id.menu_help: {
				Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
				startActivity(intent);
				break;
			}
			default: {
				break;
			}
		}
		return true;
	}


	/**
	 * Reacts to finished InitApplicationTask and AlreadyRegisteredTask runs.
	 */
	private class TaskObserverImpl implements TaskObserver {

		AbstractInfoActivity	activity;

		public TaskObserverImpl(AbstractInfoActivity activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void update(ServiceTask observable) {
			if (observable instanceof InitApplicationTask) {
				InitApplicationTask taskImpl = (InitApplicationTask) observable;
				// The id is cleared first, otherwise removeAllDialogsIfPossible would skip
				// removing the progress dialog.
				currentDialogID = -1;
				removeAllDialogsIfPossible();
				if (taskImpl.getResult() == InitApplicationTask.Result.FAILED) {
					// finish() only schedules closing. The steps after this if/else still run for
					// every result.
					this.activity.finish();
				} else if (taskImpl.getResult() == InitApplicationTask.Result.NEW_APPLICATION) {
					// notify the user that a new application is available for installation
					String title = this.activity.getString(R.string.notificationInstallationAvailable);
					String text = this.activity.getString(R.string.notificationInstallationAvailable);
					Intent intent = new Intent(this.activity.getApplicationContext(),
							InstallationInstructionsActivity.class);
					NotificationManager manager = (NotificationManager) this.activity
							.getSystemService(Context.NOTIFICATION_SERVICE);
					Notification notification = new Notification(R.drawable.icon_update, title,
							System.currentTimeMillis());
					Context context = this.activity.getApplicationContext();
					notification.setLatestEventInfo(context, title, text,
							PendingIntent.getActivity(context, 0, intent, 0));
					// A fixed id, so a repeated notification replaces the earlier one instead of
					// stacking.
					manager.notify(CommonValues.SOFTWARE_UPDATE_NOTIFICATION_ID, notification);
				}
				// Debug settings are reloaded because the init task may have brought a new
				// configuration.
				AbstractInfoActivity.this.initializeDebugProperties();
				this.activity.initializeUserInterface();
				this.activity.startService(new Intent("com.soltenix.mobilemonitor.START_SERVICE").setClass(
						AbstractInfoActivity.this.getApplicationContext(), GacelaService.class));
				AbstractInfoActivity.this.checkStartUpUrl();
			}
			if (observable instanceof AlreadyRegisteredTask) {
				if (this.activity.loadingDialog != null) {
					// The dialog is hidden, not dismissed, so the same loadingDialog object
					// remains for the next onCreateDialog.
					this.activity.loadingDialog.hide();
				}
				// No custom dialog is tracked any more, so removeAllDialogsIfPossible acts again.
				currentDialogID = -1;

				AlreadyRegisteredTask taskImpl = (AlreadyRegisteredTask) observable;
				HttpUtils.AlreadyRegisteredResponse res = taskImpl.getResponse();
				// The response is dereferenced without a null check. A status outside the three
				// handled values does nothing further.
				if (res.status == HttpUtils.AlreadyRegisteredResponse.Status.ALREADY_REGISTERED) {
					// Device was activated on server, so the valid registration is stored
					// and the next initialization can take place.
					this.activity.initializeInitTask();
					Configuration.persist(this.activity.getApplicationContext(),
							"VALIDREGISTRATION", Boolean.TRUE.booleanValue());
				} else if (res.status == HttpUtils.AlreadyRegisteredResponse.Status.NOT_REGISTERED) {
					// Device is not activated yet.
					this.activity.startService(new Intent("com.soltenix.mobilemonitor.START_SERVICE").setClass(
							AbstractInfoActivity.this.getApplicationContext(), GacelaService.class));
				} else if (res.status == HttpUtils.AlreadyRegisteredResponse.Status.UNDEFINED_ERROR) {
					// An error occurred during requesting the server and the user can retry the validation.
					AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
					builder.setMessage(R.string.activationUndefinedError)
							.setPositiveButton(R.string.buttonClose, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							}).setNegativeButton(R.string.activationButtonRevalidate, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Revalidation reruns the check, which shows the validation
									// dialog again.
									TaskObserverImpl.this.activity.initializeAlreadyRegisteredTask();
								}
							}).setCancelable(false);
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		}
	}

	/**
	 * Initializes the gui
	 */
	public abstract void initializeUserInterface();

	public abstract void handleUserIdentificationButtonAction(String actionName);

	public abstract void updateSurveysReminderView();
	
	private void copyActivationPinCodeFromField() {
		// The field exists only in layouts that contain the registration PIN. Without it, nothing
		// changes.
		EditText activationPincodeField = (EditText)findViewById(R.id.txtRegistrationPin);
		if (activationPincodeField != null) {
			setActivationPinCodeState(activationPincodeField.getText());
		}
	}

	protected void setPrivacyPolicyCheckboxState(boolean isChecked) { this.isPrivacyPolicyCheckBoxChecked = isChecked; }
	
	protected boolean getPrivacyPolicyCheckboxState() { return this.isPrivacyPolicyCheckBoxChecked; }

	protected void setActivationPinCodeState(CharSequence charSequence) { this.activationPinCodeEditable = charSequence; }
	
	protected CharSequence getActivationPinCodeState() { return this.activationPinCodeEditable; }
}
