/*
 * Collects static helpers for a device-monitoring app. It identifies the device by IMEI or MAC
 * address, builds registration and status requests from Configuration settings, sends them through
 * HttpUtils, and turns the replies into response objects or TaskException. Configuration is the
 * shared state most helpers read and write. Several methods only format back what an earlier call
 * stored, so persistDisplayProperties and persistScreenLockInformation must run before their
 * matching AsString methods. Other helpers hash phone numbers, compare versions, delete stale
 * files after an app update, check and fill log file headers, and report failures through LeoLog,
 * service events tagged with getCurrentUser's id, or waypoints.
 */
package com.soltenix.mobilemonitor.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.soltenix.gxlza.R;
import com.soltenix.mobilemonitor.common.HttpUtils.AlreadyRegisteredResponse;
import com.soltenix.mobilemonitor.common.HttpUtils.HttpResponse;
import com.soltenix.mobilemonitor.common.HttpUtils.RegistrationResponse;
import com.soltenix.mobilemonitor.download.AppUpdateManager;
import com.soltenix.mobilemonitor.download.IAppUpdateManager;
import com.soltenix.mobilemonitor.events.EventManager;
import com.soltenix.mobilemonitor.events.EventManagerImpl;
import com.soltenix.mobilemonitor.events.ServiceEvent;
import com.soltenix.mobilemonitor.events.ServiceEvent.ServiceEventType;
import com.soltenix.mobilemonitor.filemanager.WaypointManager;
import com.soltenix.mobilemonitor.filemanager.WaypointManager.Waypoint;
import com.soltenix.mobilemonitor.filemanager.WaypointManager.WaypointType;
import com.soltenix.mobilemonitor.tasks.TaskException;
import com.soltenix.mobilemonitor.ui.DefaultActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Pattern;

import net.iharder.Base64;

public final class CommonUtils {
	
	/**
	 * Accepts exactly five or six ASCII letters or digits, so "AB12C" matches while "AB-12" and
	 * "AB12CDE" do not.
	 */
	private static final String TOKEN_REGEX = "^[A-Za-z0-9]{5,6}$";
	
	@SuppressWarnings("all")
	private final static String LOG_TAG = CommonUtils.class.getName();
	
	/**
	 * Gson fills this holder from the JSON text of the signature.properties asset, so each field
	 * name must equal a key in that JSON; keys with no field are ignored and fields with no key
	 * stay null.
	 */
	public static final class Signature{
		public String buildParams;
		public String label;
		public String projectRevision;
		public String projectURL;
		public String teamcityBuild;
		public String timestamp;
		public String version;
		public String whitelabelRevision;
		public String whitelabelURL;
	}
	
	private CommonUtils() {
		
	}
	
	/**
	 * The id sent as imei or mac_address in buildRegisterURL. A device reporting PHONE_TYPE_NONE
	 * uses its Wi-Fi MAC with colons removed and lowercased, so "AA:BB:CC:DD:EE:FF" becomes
	 * "aabbccddeeff"; any other phone type uses the TelephonyManager device id. The result is null
	 * when the chosen source yields null.
	 */
	public static String getFmsId(Context context){		
		int deviceType = getDeviceType(context);
		
		String fmsId = null;
		if (deviceType == TelephonyManager.PHONE_TYPE_NONE) {
			fmsId = getMacAddress(context);
			if (fmsId != null) {
				fmsId = fmsId.replace(":", "").toLowerCase();
			}
		} else {
			fmsId = getDeviceId(context);
		}
		
		return fmsId;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static String getBuildSerial(){
		StringBuilder serial = new StringBuilder();
		// Build.SERIAL only exists from API 9 (Gingerbread), so older systems report the literal
		// "UNKNOWN".
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			serial.append(Build.SERIAL);
		else
			serial.append("UNKNOWN");
		return serial.toString();
	}
	
	private static String getDeviceId(Context context){		
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}
	
	public static String getAndroidId(Context context){
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}


    public static int getDeviceType(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getPhoneType();
    }


    public static String getMacAddress(Context context) {
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        return wifiInf.getMacAddress();
    }


    /**
     * Replaces the title with the inflated actionbar_title_layout and sets its app-name TextView
     * to a font loaded from the assets folder. If inflating or loading the font throws, the catch
     * logs the error and turns the standard title back on, so the bar is never left without a
     * title.
     */
    public static void setActionBar(SherlockActivity activity) {
        //use custom actionbar
        try {
             activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
             
             View actionbarLayout = activity.getLayoutInflater().inflate(R.layout.actionbar_title_layout, null);
             TextView appName = (TextView)actionbarLayout.findViewById(R.id.actionbar_app_name);
             Typeface typeface = Typeface.createFromAsset(activity.getApplicationContext().getAssets(),"fonts/Insight_screen_Regular-e.ttf");
             appName.setTypeface(typeface);
             
             activity.getSupportActionBar().setDisplayShowCustomEnabled(true);
             // Setting DISPLAY_SHOW_CUSTOM with the same mask changes only that flag and leaves
             // the other display options as they are.
             activity.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
             activity.getSupportActionBar().setCustomView(actionbarLayout);
         } catch (Exception e) {
             LeoLog.e(DefaultActivity.LOG_TAG, "Unable to set custom actionbar layout. " + CommonUtils.getErrorMessage(e));
             activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
         }
    }


    /**
     * Mobile data counts only when the device is not roaming and the data state is anything but
     * DATA_DISCONNECTED. Wi-Fi counts only when it is enabled and joined to a network, since
     * getNetworkId returns -1 when no network is associated. A missing manager makes its own
     * branch false rather than failing.
     */
    public static boolean isNetworkingAvailable(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);


        boolean availableGsm = telephonyManager != null
                && !telephonyManager.isNetworkRoaming()
                && telephonyManager.getDataState() != TelephonyManager.DATA_DISCONNECTED;

        boolean availableWifi =  wifiManager != null
                && wifiManager.isWifiEnabled()
                && wifiManager.getConnectionInfo().getNetworkId() != -1;

        return availableWifi || availableGsm;
    }


    /**
     * The length test rejects null and short strings before the regex runs. The regex alone sets
     * the upper bound, so a seven-character token passes the length test but fails the match.
     */
    public static Boolean isValidToken(String token) {
        if(token!= null && token.length() >= 5) {
            return Pattern.matches(TOKEN_REGEX, token);
        }
        return  false;
    }


    /**
     * Builds a GET URL from the setting named by configParam. For "REGISTRATIONURL" (compared
     * ignoring case) the query starts with the token, for example
     * base?token=abc12&imei=<id>&softwareName=<SOFTWARE_VERSION>&policy_accepted=1. Any other key
     * gets base?mac_address=<id>&softwareName=<...> with no token and no policy flag. When
     * getFmsId returns null or an empty string, only the bare base setting is returned. Values are
     * appended as they are, without URL encoding.
     */
    private static String buildRegisterURL(Context context, String configParam, String token, boolean policyState) {
        String fmsId = getFmsId(context);
        // configParam is a settings key, not a URL; its value is the base of the request.
        StringBuilder resultString = new StringBuilder(Configuration.getSetting(configParam));
        boolean isRegisterURL = configParam.equalsIgnoreCase("REGISTRATIONURL");


        if( (fmsId != null) && (fmsId.length() > 0) ) {
            // add token parameter
            if(isRegisterURL) {
                resultString.append("?token=").append(token).append("&");
            }
            else {
                resultString.append("?");
            }

            // add device id
            if (getDeviceType(context) == TelephonyManager.PHONE_TYPE_NONE) {
                resultString.append("mac_address=");
            } else {
               resultString.append("imei=");
            }
            resultString.append(fmsId);
            
            String softwareNameAsFitToGFKSpec = Configuration.getSetting("SOFTWARE_VERSION");
            resultString.append("&softwareName=").append(softwareNameAsFitToGFKSpec);

            if(isRegisterURL) {
                String parameterValue = null;

                // The flag is sent as "1" when policyState is true and "0" when false.
                if( policyState ) {
                    parameterValue = "1";
                } else {
                    if(!policyState ) {
                        parameterValue = "0";
                    }
                }
                resultString.append("&policy_accepted=").append(parameterValue);
            }
        }

        return resultString.toString();
    }


    /**
     * Sends the registration GET request and maps a 200 reply with a body onto
     * RegistrationResponse through Gson. A MalformedURLException is logged and recorded as an
     * ERROR service event, which leaves httpResponse null, so the method then throws TaskException
     * without a response code. A non-200 reply throws TaskException with the code, and JSON that
     * Gson cannot parse throws TaskException quoting the body.
     */
    public static HttpUtils.RegistrationResponse register(String token, Context context, boolean policyState) throws TaskException {
        // build registration url
        String registrationUrl = buildRegisterURL(context, "REGISTRATIONURL", token, policyState);

        // send registration request
        RegistrationResponse response = new RegistrationResponse();
        HttpResponse httpResponse = null;

        LeoLog.d(LOG_TAG, "Register device with url '" + registrationUrl + "'");

        try {
            httpResponse = HttpUtils.get(registrationUrl, context);
        } catch (MalformedURLException e) {
            LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(e));
            EventManagerImpl.getInstance(context).add(new ServiceEvent(ServiceEventType.ERROR, CommonUtils.getErrorMessage(e), CommonUtils.getCurrentUser().getId()));
        }

        if(httpResponse != null && httpResponse.getContent() != null && httpResponse.getCode() == HttpURLConnection.HTTP_OK) {
            String content = new String(httpResponse.getContent());
            Gson gson = new Gson();

            try {
                response = gson.fromJson(content, RegistrationResponse.class);
            } catch (JsonSyntaxException e) {
                throw new TaskException("Registration failed. JsonSyntaxException with server response '" + content + "'");
            }
        } else {
        	if (httpResponse != null) {
        		throw new TaskException("Registration failed. Url '" + registrationUrl + "'. Response code '" + httpResponse.getCode()+ "'");
        	} else {
        		throw new TaskException("Registration failed. Url '" + registrationUrl + "'");
        	}
        }

        return response;
    }


    /**
     * returns a registration response which informs the caller about status of the connection
     * @param context   Current context which has to be provided to send the http request
     * @return          Returns an AlreadyRegisteredResponse, which informs the caller about the result of the communication.
     *                  An unrecognized server answer leaves the status UNDEFINED_ERROR.
     * @throws TaskException    Throws an TaskException if there is no valid response from server
     */
    public static AlreadyRegisteredResponse isAlreadyRegistered(Context context)
            throws TaskException {
        // Passing a null token and false is harmless here, because buildRegisterURL adds the token
        // and policy parameters only for the registration key.
        String url = buildRegisterURL(context, "ALREADYREGISTEREDURL", null, false);

        LeoLog.d(LOG_TAG, "Checking if this device is already registered with url '" + url + "'");
        HttpResponse httpResponse = null;

        try {
            httpResponse = HttpUtils.get(url, context);
        }
        catch( MalformedURLException e)   {
            LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(e));
            EventManagerImpl.getInstance(context).add(new ServiceEvent(ServiceEventType.ERROR, CommonUtils.getErrorMessage(e), CommonUtils.getCurrentUser().getId()));
        }

        AlreadyRegisteredResponse response = new AlreadyRegisteredResponse();
        response.status = AlreadyRegisteredResponse.Status.UNDEFINED_ERROR;

        if((httpResponse != null)
        && (httpResponse.getContent() != null )
        && (httpResponse.getCode() == HttpURLConnection.HTTP_OK ))
        {
        	String content = new String(httpResponse.getContent());
        	
            // The body is compared as a whole and ignoring case, so "OK" counts as registered,
            // while "ok\n" or any other text keeps the UNDEFINED_ERROR status set above.
            if(content.equalsIgnoreCase("ok")) {
                response.status = AlreadyRegisteredResponse.Status.ALREADY_REGISTERED;
            } else if(content.equalsIgnoreCase("no")) {
                response.status = AlreadyRegisteredResponse.Status.NOT_REGISTERED;
            }
        } else {
        	throw new TaskException("Registration validation failed. Url '" + url + "'.");
        }

        return response;
    }


    /**
     * Returns "<country code>#<hash>" when libphonenumber can parse the number for the default
     * locale's country. For example, a number parsed with country code 49 gives "49#" followed by
     * 32 lowercase hex digits of the MD5 of its national number. When MD5 is unavailable, Base64
     * of the national number is used instead. A null or empty input returns "".
     */
    public static String hashPhoneNumber(String phoneNumber) {
        StringBuilder hashedNumber = new StringBuilder();
        
        if ( (phoneNumber != null) && phoneNumber.length() > 0) {
            MessageDigest digest = null;
            // Stays false unless MessageDigest has no MD5 provider; in that case digest stays null
            // and only the Base64 branches run.
            boolean fallbackToBase64 = Boolean.FALSE;
            
            try {
                digest = MessageDigest.getInstance("MD5");
                digest.reset();
            } catch (NoSuchAlgorithmException e) {
                fallbackToBase64 = Boolean.TRUE;
            }
            
            // determine country
            try {
            	String country = Locale.getDefault().getCountry();
            	PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    			PhoneNumber phoneNumberProto =  phoneUtil.parse(phoneNumber, country);
    			
    			// add country code
    			hashedNumber.append(phoneNumberProto.getCountryCode());
    			hashedNumber.append('#');
    			
    			// add hashed national number
            	String natNum = String.valueOf(phoneNumberProto.getNationalNumber());   
            	
            	if (fallbackToBase64) {
            		LeoLog.d(LOG_TAG, "Encoding number by 'Base64' scheme");
            		hashedNumber.append(Base64.encodeBytes(natNum.getBytes()));
            	} else {
            		LeoLog.d(LOG_TAG, "Encode number by 'MD5' scheme");
            		// encode national number with md5 hash
                	digest.update(natNum.getBytes());
                	byte result[] = digest.digest();

                	// Converting the byte array in to HexString format
                	for (byte b : result) {
                		// Integer.toHexString drops leading zeros, so bytes 0 to 15 get a "0"
                		// prefix. Byte 0x0A becomes "0a", and byte -1 becomes "ff" through the &
                		// 0xFF mask. Each of the 16 MD5 bytes therefore adds two characters.
                		if (b <= 0x0F && b >= 0) {
                			hashedNumber.append("0");
                		}
                		
                		hashedNumber.append(Integer.toHexString(b & 0xFF));
                	}
            	}
            } catch (NumberParseException ex) {
            	// When the number cannot be parsed, up to four leading characters are kept in
            	// clear text and only the rest is hashed. For "0301234567" that gives "0301"
            	// followed by the hash of "234567". For a three-character input the whole input
            	// stays in clear text and the hashed part is the empty string.
            	int firstPatternLength = Math.min(4, phoneNumber.length());
            	int hashPatternLength = phoneNumber.length() - firstPatternLength;
            	
            	// use first digits of entered number
            	hashedNumber.append(phoneNumber.substring(0, firstPatternLength));
            	
            	if (fallbackToBase64) {
            		LeoLog.d(LOG_TAG, "Fallback. Encoding last '" + hashPatternLength + "' characters by 'Base64' scheme");
            		hashedNumber.append(Base64.encodeBytes(phoneNumber.substring(firstPatternLength).getBytes()));
            	} else {
            		LeoLog.d(LOG_TAG, "Fallback. Encoding last '" + hashPatternLength + "' characters by 'MD5' scheme");
                	// hash last digits of phone number number with md5
                	digest.update(phoneNumber.substring(firstPatternLength).getBytes());
                	byte result[] = digest.digest();

                	// Converting the byte array in to HexString format
                	for (byte b : result) {
                		if (b <= 0x0F && b >= 0) {
                			hashedNumber.append("0");
                		}
                		
                		hashedNumber.append(Integer.toHexString(b & 0xFF));
                	}
            	}
            }
        }
        return hashedNumber.toString();
    }


    /**
     * The stored CONFIGVERSION is normalised the same way as the new name, so both values reach
     * VersionUtils as dotted version strings. The result comes straight from isVersionNewer, so
     * how equal or malformed versions compare is decided there.
     */
    public static boolean isNewConfig(String newConfigName){
		String currentVersion = Configuration.getSetting("CONFIGVERSION");
		
		// The value derived from newConfigName is passed first to isVersionNewer and the stored
		// CONFIGVERSION second. For example "Android_Gacela_v_1_2_3_config" becomes "1.2.3". The
		// "_v_" prefix is stripped before the shorter prefix so that no "v." is left.
		String newFwVersion = newConfigName.replace("Android_Gacela_v_", "")
											.replace("_config", "")
											.replace("Android_Gacela_", "")
											.replace("_", ".")
											.replaceAll("\\s", "")
											.trim();
		String currentFwVersion = currentVersion.replace("Android_Gacela_v_", "")
											.replace("Android_Gacela_", "")
											.replace("_config", "")
											.replace("_", ".")
											.replaceAll("\\s", "")
											.trim();

        VersionUtils versionUtils = VersionUtils.getInstance();

        return versionUtils.isVersionNewer(newFwVersion, currentFwVersion);
    }


    /**
     * Integer.valueOf throws NumberFormatException when RELEASE does not start with digits before
     * its first dot.
     */
    public static int getMajorSDKVersion() {
        // Takes the text before the first dot of RELEASE, e.g. "4.4.2" gives 4; a RELEASE without
        // a dot, such as "15", is the major version itself.
        return Integer.valueOf(Build.VERSION.RELEASE.split("\\.")[0]);
    }


    /**
     * Formats the current time as yyyyMMdd. Calendar months count from zero, hence the +1: month
     * index 2 with day 5 gives the digits "03" and "05".
     */
    public static String getDateStamp() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(CommonUtils.getTimeStamp());

        return String.valueOf(calendar.get(Calendar.YEAR))
                + String.format("%02d", calendar.get(Calendar.MONTH) + 1)
                + String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
    }


    /**
     * Uses the date-time format of the default locale, so the text varies with the device's
     * language and region settings.
     */
    public static String getDateTimeStamp(long timeInMilliSec) {
        DateFormat toDateFormat = DateFormat.getDateTimeInstance();

        return toDateFormat.format(new Date(timeInMilliSec));
    }
    
    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }
    
    /**
     * The first call stores the value under APP_INSTALLATION_TIMESTAMP and later calls read it
     * back, so the result stays stable even if the package data changes. The method is
     * synchronized so two threads cannot both compute and persist a value. A missing key defaults
     * to "-1", and any value of 0 or less is treated as absent. A stored value that is not numeric
     * makes Long.valueOf throw.
     */
    public static synchronized long getAppInstallationTimestamp(Context context) {
    	LeoLog.d(LOG_TAG, "getAppInstallationTimestamp called.");
    	
    	long installationTimestamp =  Long.valueOf(Configuration.getSetting("APP_INSTALLATION_TIMESTAMP", "-1"));
    	if(installationTimestamp > 0){
    		LeoLog.d(LOG_TAG, String.format("Return APP_INSTALLATION_TIMESTAMP=%s.", new java.util.Date(installationTimestamp)));
    	} else {
    		LeoLog.d(LOG_TAG, String.format("Key APP_INSTALLATION_TIMESTAMP does not exist. Using first install time of package name."));
    		PackageManager pm = context.getPackageManager();
    		try {
    		    PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
    		    installationTimestamp = packageInfo.firstInstallTime;
    		    Configuration.persist(context, "APP_INSTALLATION_TIMESTAMP", Long.toString(installationTimestamp));
    		    LeoLog.d(LOG_TAG, String.format("Persisted APP_INSTALLATION_TIMESTAMP=%s.", new java.util.Date(installationTimestamp)));
    		} catch (Exception e){
    			installationTimestamp = System.currentTimeMillis();
    			Configuration.persist(context, "APP_INSTALLATION_TIMESTAMP", Long.toString(installationTimestamp));
    			String errorMsg = String.format("Unable to retrieve app's installation date. Set APP_INSTALLATION_TIMESTAMP to current time: %s. Error message: %s", installationTimestamp, (e));
    			Waypoint waypoint = new Waypoint(WaypointType.CONFIGURATION_FAILED, errorMsg);
    			WaypointManager.getInstance(context).add(waypoint);
    			LeoLog.e(LOG_TAG, "Logged waypoint CONFIGURATION_FAILED. " + errorMsg);
    		}
    	}
    	return installationTimestamp;
    }


    /**
     * Returns the manifest versionName, or "0" when the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        String appVer = "0";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVer = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LeoLog.e(LOG_TAG, "No access to Android Manifest. Version number not found.");
        }

        return appVer;

    }
    
    /**
     * Returns null only when the package manager cannot find this app's own package; otherwise the
     * name equals context.getPackageName().
     */
    public static String getPackageName(Context context){
    	String packageName = null;
    	
    	try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			packageName = packageInfo.packageName;
		} catch (NameNotFoundException e) {}
		
		return packageName;
    }


    /**
     * Produces "<name>,<Base64 label>". For "package:com.example.app:remote" the prefix is
     * stripped, the label of com.example.app (text before the first colon) is looked up, and the
     * output keeps the full "com.example.app:remote" before the comma. An unknown package returns
     * the name with an empty field after the comma.
     */
    public static String convertPackageNameToLogFormat(Context context, String applicationPackageName) {

        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;

        String packageName = applicationPackageName.replace("package:","");
        StringBuffer resultSB = new StringBuffer(packageName);
        packageName = packageName.split(":")[0];

        try {
            appInfo = pm.getApplicationInfo(packageName,PackageManager.GET_META_DATA);
        } catch (NameNotFoundException e) {
            LeoLog.d(LOG_TAG, "No application label found for package '" + packageName + "'");
            resultSB.append(",");
            return resultSB.toString();
        }


        resultSB.append(",");
        if( appInfo != null ) {
            // Line breaks are removed from the label before it is encoded, so a multi-line label
            // becomes a single value.
            resultSB.append(encodeAppName(appInfo.loadLabel(pm).toString().replace("\n","")));
        }

        return resultSB.toString() ;
    }


    /**
     * Base64 keeps commas and other separators in the label from splitting the comma-separated log
     * field.
     */
    private static String encodeAppName(String appName) {
        String result = appName;

        if(appName != null) {
            result = "" + net.iharder.Base64.encodeBytes(appName.getBytes());
        }

        return result;
    }


    public static String getLocale() {
        return Locale.getDefault().getLanguage();
    }


    /**
     * Returns the array item that compareString starts with. When several items match, the last
     * one in array order wins, not the longest: for "abc", {"a","ab"} gives "ab" but {"ab","a"}
     * gives "a". It returns null when nothing matches or an argument is null or empty.
     */
    public static String getStringArrayItemForString(String compareString, String[] stringArray)
    {
        String returnValue = null;

        if ((compareString != null) && (stringArray != null) && (stringArray.length > 0)) {
            for (String stringItem : stringArray) {
                if (compareString.startsWith(stringItem)) {
                    returnValue = stringItem;
                }
            }
        }

        return returnValue;
    }


    /**
     * Produces text such as "Exception 'IOException'." followed by "\r\nMessage '...'." when a
     * message exists. A null argument yields a fixed notice instead of failing, so callers can
     * pass any caught exception.
     */
    public static String getErrorMessage(Exception ex) {
        StringBuilder messageBuilder = new StringBuilder();

        if ( ex != null ) {
	        if(ex.getClass() != null){
	            messageBuilder.append("Exception '" + ex.getClass().getSimpleName() + "'.");
	        } else {
	            messageBuilder.append("Exception with unknown class.");
	        }

	        if(ex.getMessage() != null) {
	            messageBuilder.append("\r\nMessage '" + ex.getMessage() + "'.");
	        }
        } else {
        	messageBuilder.append("Exception is null. No further information available.");
        }

        return messageBuilder.toString();
    }


    /**
     * Reports "WLAN" or "CELL" only for a connected or connecting Wi-Fi or mobile network. No
     * active network, or any other transport type, stays "UNKNOWN". The value fills the $NETWORK$
     * placeholder in replacePlaceholderInHeader.
     */
    public static String getCurrentNetworkType(Context context) {
        String type = "UNKNOWN";
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo currentNetwork = connManager.getActiveNetworkInfo();

        if( (currentNetwork != null) && currentNetwork.isConnectedOrConnecting()) {
            if (currentNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                type = "WLAN";
            } else if (currentNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                type = "CELL";
            }
        }

        return type;
    }
    
    /**
     * Only the top level of the assets folder is listed, so files in subfolders are never found.
     * Names are compared ignoring case, and an IOException while listing returns false.
     */
    public static boolean fileExistsInAssetsRootFolder(Context context, String filename){
    	AssetManager mngr = context.getAssets();
    	String [] list;
    	try {
    		list = mngr.list("");
    		if (list != null && list.length > 0){
	    		for (String string : list) {
					if (string.equalsIgnoreCase(filename))
						return Boolean.TRUE;
				}
    		} 
		} catch (IOException e) {
			LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(e));
		}
    	return Boolean.FALSE;
    }
    
    /**
     * Computes the screen diagonal in inches from the pixel size and densityDpi;
     * a diagonal of at least 6.6 inches counts as a tablet.
     */
    public static boolean isTablet(DisplayMetrics displayMetrics){
    	// Dividing pixels by densityDpi gives inches. For example, 1280x800 at 213 dpi gives about
    	// 6.01 by 3.76 inches, a diagonal of about 7.09, so it counts as a tablet. 1080x1920 at
    	// 480 dpi gives 2.25 by 4.0, about 4.59, so it does not. A densityDpi of 0 would make the
    	// division produce infinity or NaN.
    	float xInches = displayMetrics.widthPixels / (float)displayMetrics.densityDpi;
    	float yInches = displayMetrics.heightPixels / (float)displayMetrics.densityDpi;
    	double diagonalInches = Math.sqrt(Math.pow(xInches, 2) + Math.pow(yInches, 2));
    	float limitInches = 6.6f;
    	if(diagonalInches >= limitInches){
    		return true;
    	}
    	return false;
    }
    
    /**
     * Stores each metric as a string under a fixed key so that getDisplayPropertiesAsString can
     * report it later. SCREENLAYOUT keeps only the size bits of the screen layout, for example
     * SCREENLAYOUT_SIZE_NORMAL.
     */
    public static void persistDisplayProperties(DisplayMetrics displayMetrics, Activity activity) {
		Configuration.persist(activity, "DENSITY", String.valueOf(displayMetrics.density));
        Configuration.persist(activity, "DENSITYDPI", String.valueOf(displayMetrics.densityDpi));
        Configuration.persist(activity, "WIDTHPIXELS", String.valueOf(displayMetrics.widthPixels));
        Configuration.persist(activity, "HEIGHTPIXELS", String.valueOf(displayMetrics.heightPixels));
        Configuration.persist(activity, "XDPI", String.valueOf(displayMetrics.xdpi));
        Configuration.persist(activity, "YDPI", String.valueOf(displayMetrics.ydpi));
        Configuration.persist(activity, "SCALEDDENSITY", String.valueOf(displayMetrics.scaledDensity));
        Configuration.persist(activity, "SCREENLAYOUT", String.valueOf(activity.getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK));
	}
    
    /**
     * Only formats what persistDisplayProperties stored, giving for example "DISPLAYMETRICS /
     * DENSITY:2.0,DENSITYDPI:320,... CONFIGURATION / SCREENLAYOUT:2". Before that method has run,
     * each field shows whatever getSetting returns for a missing key.
     */
    public static String getDisplayPropertiesAsString() {
    	return String.format("%s / %s:%s,%s:%s,%s:%s,%s:%s,%s:%s,%s:%s,%s:%s %s / %s:%s", 	"DISPLAYMETRICS",
																					"DENSITY",
																					Configuration.getSetting("DENSITY"),
																					"DENSITYDPI",
																					Configuration.getSetting("DENSITYDPI"),
																					"WIDTHPIXELS",
																					Configuration.getSetting("WIDTHPIXELS"),
																					"HEIGHTPIXELS",
																					Configuration.getSetting("HEIGHTPIXELS"),
																					"XDPI",
																					Configuration.getSetting("XDPI"),
																					"YDPI",
																					Configuration.getSetting("YDPI"),
																					"SCALEDDENSITY",
																					Configuration.getSetting("SCALEDDENSITY"),
																					"CONFIGURATION",
																					"SCREENLAYOUT",
																					Configuration.getSetting("SCREENLAYOUT"));
	}
    
    /**
     * Each system setting falls back to 0 when it is absent, so the stored strings are always
     * integers.
     */
    public static void persistScreenLockInformation(Activity activity){
    	 Configuration.persist(activity, "SCREEN_TIMEOUT", String.valueOf(Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0)));
         Configuration.persist(activity, "SCREEN_AUTOLOCK", String.valueOf(Settings.System.getInt(activity.getContentResolver(), Settings.System.LOCK_PATTERN_ENABLED, 0)));
         Configuration.persist(activity, "SCREEN_LOCK_PATTERN", String.valueOf(Settings.System.getInt(activity.getContentResolver(), Settings.System.LOCK_PATTERN_VISIBLE, 0)));
    }
    
    public static String getScreenLockPropertiesAsString()  {
    	// The output ends with a trailing comma, for example "SCREENLOCKMETRICS /
    	// SCREEN_TIMEOUT:30000,SCREEN_AUTOLOCK:0,SCREEN_LOCK_PATTERN:0,".
    	return String.format("%s / %s:%s,%s:%s,%s:%s,", 	"SCREENLOCKMETRICS",
														"SCREEN_TIMEOUT",
														Configuration.getSetting("SCREEN_TIMEOUT"),
														"SCREEN_AUTOLOCK",
														Configuration.getSetting("SCREEN_AUTOLOCK"),
														"SCREEN_LOCK_PATTERN",
														Configuration.getSetting("SCREEN_LOCK_PATTERN"));
    }
    
    /**
     * Reads the signature.properties asset as UTF-8 JSON into Signature. Any exception is logged
     * and null is returned, so callers must handle null. The buffer is sized by available() and
     * filled by a single read call. The stream is closed in finally whether the parse succeeds or
     * not.
     */
    public static Signature getSignatureProperties(Context context){
    	Signature signature = null;
    	InputStream is = null;
    	try {
			is = context.getAssets().open("signature.properties");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			String jsonString = new String(buffer, "UTF-8");
			
			Gson gson = new Gson();
			signature = gson.fromJson(jsonString, Signature.class);
		} catch (Exception e) {
			LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(e));
		} finally {
			IOUtils.closeQuietly(is);
		}
		
		return signature;
    }
    
    /**
     * This method reads the current software version from android manifest and compares it to the latest installed version 
     * (persisted in config file). If the current version is newer or no version was persisted yet, a software update is assumed
     * and some property files are deleted.
     */
    public static void cleanFilesAfterSoftwareUpdate(Context context) {
    	LeoLog.d(LOG_TAG, "Start cleanFilesAfterSoftwareUpdate");
    	
    	String latestInstalledAppVersion = Configuration.getSetting("LATEST_INSTALLED_SOFTWARE_VERSION", "");
    	
    	String installedAppVersion = "";
    	try
		{
			installedAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (NameNotFoundException e)
		{
			LeoLog.e(LOG_TAG, CommonUtils.getErrorMessage(e));
		}
		
		VersionUtils vu = VersionUtils.getInstance();
    	// An empty stored version means this is the first run. The branch below treats that as an
    	// update too, so the cleanup also runs after a fresh install.
    	boolean softwareUpdateWasDone = vu.isVersionNewer(installedAppVersion, latestInstalledAppVersion);
    	
    	LeoLog.d(LOG_TAG, String.format("Current software version: %s and latest installed version: %s", installedAppVersion, latestInstalledAppVersion));
    	
    	if(softwareUpdateWasDone || latestInstalledAppVersion.length() == 0) {
    		LeoLog.d(LOG_TAG, "Software update was done. Deleting several property files.");
    		
    		deleteFilesFromPreviousAppVersion(context);
			
	    	//set the installed version of the app to the config
    		Configuration.persist(context, "LATEST_INSTALLED_SOFTWARE_VERSION", installedAppVersion);
    		
    	} else {
    		LeoLog.d(LOG_TAG, "No files deleted.");
    	}
    } 
    
    /**
     * Deletes the three named files and any file in the app's private files directory whose name
     * ends with "_properties.json". It then asks AppUpdateManager to delete the download stored
     * under the downloadID setting, if there is one. A downloadID that is not numeric makes
     * Long.valueOf throw.
     */
    private static void deleteFilesFromPreviousAppVersion(Context context) {
    	LeoLog.d(LOG_TAG, "Start deleteFilesFromPreviousAppVersion");
    	
    	List<String> filesToDelete = new ArrayList<String>();
    	filesToDelete.add("waypoints.json");
		filesToDelete.add("taskProperties.json");
		filesToDelete.add("dataTraffic.json");
		
		//Retrieve all file names from the application directory
		String[] fileNames = context.fileList();
		
		for (String fileName : fileNames) {
			if(filesToDelete.contains(fileName) || fileName.endsWith("_properties.json")) {
				LeoLog.d(LOG_TAG, "Delete file: " + fileName);
				context.deleteFile(fileName);
			}
		}
		
		//delete the previously downloaded update file
		IAppUpdateManager updateMgr = AppUpdateManager.getInstance(context);
		String downloadIdToDeleteAsString = Configuration.getSetting("downloadID", null);
		LeoLog.d(LOG_TAG, String.format("download id to delete: %s", downloadIdToDeleteAsString));
		if(downloadIdToDeleteAsString != null) {
			long downloadIdToDelete = Long.valueOf(downloadIdToDeleteAsString);
			updateMgr.deleteDownloadedFileByID(downloadIdToDelete);
			
		}
	}
    
    /**
     * Returns a boolean indicating whether the device has a phone module (phone type other than none).
     */
    public static boolean isSIMModuleAvailable(Context context) {
    	TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
    		return Boolean.FALSE;
		} else {
			return Boolean.TRUE;
		}
    }
    
    /**
     * The method validates the header of the logfile.
     */
    public static boolean headerOfLogfileContentIsValid(String logfileContent){
    	if(logfileContent == null || logfileContent.length() == 0){
    		return false;
    	}
    	
    	//split content by new line and take the first line. The head of the logfile contains headings followed by corresponding values
    	String[] lines = logfileContent.split("\r\n");
    	// Text made only of "\r\n" separators splits into an empty array, because split drops
    	// trailing empty strings; this guard rejects that case.
    	if (lines.length == 0) {
    		return Boolean.FALSE;
		}
    	String headerLine = lines[0].replaceAll("#", "");
    	
    	//a list of required header fields
    	List<String> requiredFields = new ArrayList<String>();
    	requiredFields.add("LEOVersion");
    	requiredFields.add("OS");
    	requiredFields.add("MANUFACTURER");
    	requiredFields.add("MODEL");
    	requiredFields.add("CONFFILE");
    	requiredFields.add("LOGFILE");
    	requiredFields.add("GROUPOS");
    	requiredFields.add("TIMEZONE");
    	requiredFields.add("HOUSEHOLD");
    	requiredFields.add("USER");
    	requiredFields.add("NETWORK");
    	requiredFields.add("SIZE");
    	requiredFields.add("TYPE");
    	requiredFields.add("ADVERTISERID");
    	
    	//split the header by comma
    	String[] headerItems = headerLine.split(",");
    	
    	if (headerItems.length == 0){
    		return Boolean.FALSE;
    	}
    	
    	//iterate over header items
    	for (String headerItem : headerItems) {
    		
    		//a header item consists of the keyword followed by = and the actual value
    		String[] tokens = headerItem.split("=");
    		
    		//split has to return exact two elements. Keyword and value must not be empty!
    		if (!(tokens.length == 2) || tokens[1].length() == 0 || tokens[0].length() == 0) {
				return Boolean.FALSE;
			}
    		
    		//if the keyword equals a required header field, remove keyword from list of required fields
    		requiredFields.remove(tokens[0]);
		}
    	
    	//if the list of required header items is empty after loop, the header is valid!
    	return (requiredFields.size() == 0)? true : false;
    }
    
    /**
     * Fills the header placeholders: $GFK_HHID$ with the GFKHHID setting or "Unknown", $NETWORK$
     * with getCurrentNetworkType, and $LOGFILENAME$ with the file name minus "leolog", so
     * "leolog_12.txt" becomes "_12.txt". Sizes are byte counts in the platform default charset.
     */
    public static String replacePlaceholderInHeader(Context context, String logFileName, String logFileContent) {
    	String returnValue = logFileContent.replace("$GFK_HHID$", Configuration.getSetting("GFKHHID", "Unknown"))
    	.replace("$NETWORK$", getCurrentNetworkType(context))
    	.replace("$LOGFILENAME$", logFileName.replace("leolog", ""));
    	
    	// The byte count is taken while the six-character "$SIZE$" placeholder is still in the
    	// text, so it measures the text as it was before this replacement.
    	long size = returnValue.getBytes().length;
    	returnValue = returnValue.replace("$SIZE$", String.valueOf(size));
    	
    	//Repeat the size replacement while the determined size differs from the content size
    	
    	//Safety Valve to prevent an endlessloop 
    	int loopCounter = 0;
    	// The loop is bounded by CommonValues.MAX_RETRY_HEADER_FILESIZE_CORRECTION, so it stops
    	// after at most that many passes plus one, even if the sizes never agree.
    	while(size != logFileContent.getBytes().length && loopCounter <= CommonValues.MAX_RETRY_HEADER_FILESIZE_CORRECTION){
    		size = logFileContent.getBytes().length;
        	returnValue = returnValue.replace("$SIZE$", String.valueOf(logFileContent.getBytes().length));
        	loopCounter++;
    	}
    	
    	return returnValue;
	}
    
	/**
	 * Returns the text after "CONFIGVERSION" and one separator character on the first line
	 * containing that word. For "CONFIGVERSION=Android_Gacela_v_1_2_3_config" it returns
	 * "Android_Gacela_v_1_2_3_config", the form isNewConfig expects. The substring assumes the key
	 * starts the line. Null, empty content or no such line gives "Android_Gacela_default_config".
	 */
	public static String extractVersionNumberFromConfigContent(byte[] downloadedBytes) {
		String resultValue = "Android_Gacela_default_config";
		
		if ((downloadedBytes == null) || (downloadedBytes.length <= 0 )) {
			return resultValue;
		}
		
		Scanner scanner = new Scanner(new ByteArrayInputStream(downloadedBytes));
		scanner.useDelimiter("\\n");
		
		while(scanner.hasNextLine()) {
			String line = scanner.nextLine();
			if(line.contains("CONFIGVERSION")) {
				resultValue = line.substring("CONFIGVERSION".length()+1);
				break;
			}
		}
		
		scanner.close();
		
		return resultValue;
	}
	
	/**
	 * Logs the message at the level matching eventType, then always records it as a service event
	 * tagged with the current user's id. Types without a case in the switch are not logged but are
	 * still recorded.
	 */
	public static void logServiceEvent(String logTag, String logMsg, ServiceEvent.ServiceEventType eventType, EventManager eventMgr) {
		
		switch (eventType) {
		case INFO:
			LeoLog.i(logTag, logMsg);
			break;
		case ERROR:

			LeoLog.e(logTag, logMsg);
			break;
		case DEBUG:
			LeoLog.d(logTag, logMsg);
			break;
		default:
			break;
		}
		
		eventMgr.add(new ServiceEvent(eventType, logMsg, CommonUtils.getCurrentUser().getId()));
	}
	
	/**
	 * Returns true only when the asset opens and can be read without an IOException. The content
	 * is read and discarded, so this is an existence check.
	 */
	public static boolean isLocalizedAssetAvailable(String assetName, Context context) {
		boolean retval = true;
		
		AssetManager assetManager = context.getAssets();

		InputStream is;
		try {
			is = assetManager.open(assetName);
	    	int size = is.available();
	        byte[] buffer = new byte[size];
	    	is.read(buffer);
	    	is.close();
		} catch (IOException e) {
			LeoLog.d(LOG_TAG, "Unable to read localized asset. " + CommonUtils.getErrorMessage(e));
			retval = false;
		}

		return retval;
	}
	
	/**
	 * In user-identification mode the selectedUser JSON is parsed. If parsing throws, a warning is
	 * logged and the method falls through to a user built from the GFKUID setting with an empty
	 * name. Both paths use "Unknown" when their setting is missing, so a User is always returned.
	 */
	public static User getCurrentUser() {
		
		if(Configuration.isSwitchOn("isUserIdentificationMode")) {
			try {
				return User.createInstanceFromJson(Configuration.getSetting("selectedUser", "Unknown"));
			}
			catch(Exception e) {
				LeoLog.w(LOG_TAG, e.getMessage());
			}
		}
	
		return User.createInstanceFromIdAndName(Configuration.getSetting("GFKUID", "Unknown"), "");
	}
	
	public static void showOngoingTrackingNotificationWhenRequired(Context context) {
		
		// The notification is shown only when the device is registered and the ongoing-tracking
		// flag is on. An unregistered device never checks the flag.
		boolean showOngoingTrackingMessage = Configuration.isRegistered()?Configuration.isShowOngoingTrackingNotification():false;
		
		if(showOngoingTrackingMessage) {
			String contentTitle = context.getString(R.string.actionBarTitle);
			String contentMessage = context.getString(R.string.notificationOngoingTrackingMsgText);
			Intent ongoingTrackingInformationIntent = new Intent("com.soltenix.mobilemonitor.myCustomAction");
			PendingIntent ongoingTrackingPendingIntent = PendingIntent.getActivity(context, 0 , ongoingTrackingInformationIntent, 0);
			
			Notification ongoingTrackingNotification = new NotificationCompat.Builder(context)
				    .setOngoing(true)
				    .setSmallIcon(R.drawable.icon_ongoing_notification)
				    .setContentTitle(contentTitle)
				    .setContentText(contentMessage)
				    .setContentIntent(ongoingTrackingPendingIntent)
					.build();
			
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed id means repeated calls replace the same notification instead of stacking
			// new ones.
			notificationManager.notify(CommonValues.ONGOING_TRACKING_NOTIFICATION_ID, ongoingTrackingNotification);
		}
	}

	/**
	 * getAdvertisingIdInfo throws IllegalStateException on the main thread; that exception is
	 * passed on, so callers must run this method on a background thread. Any other failure returns
	 * an Info with the id "UNAVAILABLE" and limit-ad-tracking false instead of throwing.
	 */
	public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
		AdvertisingIdClient.Info adInfo = null;

		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
		} catch (IllegalStateException e) {
			// Must not be called on main thread.
			throw e;
		} catch (Exception e) {
			// Google Play services could not provide the advertising id.
			adInfo = new AdvertisingIdClient.Info("UNAVAILABLE", false);
		}

		return adInfo;
	}

	/**
	 * setAllowUniversalAccessFromFileURLs exists only from API 16, so callers must check the SDK
	 * level before using this class. Keeping the call in its own class confines the API 16
	 * reference to this one spot.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static class Level16Apis {
		public static void enableUniversalAccess(WebSettings settings){
			settings.setAllowUniversalAccessFromFileURLs(true);
		}
	}
}
