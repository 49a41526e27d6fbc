/*
 * Supplies LoggingTask with the pieces of logfile names and headers. Setting lookups go straight
 * to Configuration, and fixed keys and $...$ tokens are returned as literals. Device properties
 * from Build, the time zone and the Android ID pass through clean. The advertising ID info is
 * fetched once and cached on the instance.
 */
package com.soltenix.mobilemonitor.tasks;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.CommonValues;
import com.soltenix.mobilemonitor.common.Configuration;

import java.util.TimeZone;

import javax.inject.Inject;

/**
 * The values LoggingTask writes into logfile names and headers. Header values are never empty
 * and hold no ',' or '=', which separate the header's fields.
 */
public class LoggingTaskValues {

	private final Context context;
	private AdvertisingIdClient.Info advertisingIdInfo;

	@Inject
	public LoggingTaskValues(Context context) {
		this.context = context;
	}

	/**
	 * Null or blank gives "Unknown". Otherwise the separators become spaces and the ends are
	 * trimmed, so " Nexus,5=x " becomes "Nexus 5 x".
	 */
	private static String clean(String value) {
		if (value == null || value.trim().length() == 0) {
			return "Unknown";
		}
		return value.replace(',', ' ').replace('=', ' ').trim();
	}

	public int getMaxLogfileLength() {
		return Configuration.getIntSetting("MAXDATAFILELENGTH", CommonValues.DEFAULT_LOG_SIZE);
	}

	public String getAppVersion() {
		return CommonUtils.getAppVersion(context);
	}

	public String getSetting(String key, String defaultValue) {
		return Configuration.getSetting(key, defaultValue);
	}

	public boolean getBooleanSetting(String key) {
		return Configuration.getBooleanSetting(key);
	}

	public String getConfigVersion() {
		return "CONFIGVERSION";
	}

	public String getDefaultConfigFileName() {
		return "Android_Gacela_default_config";
	}

	public String getPrefix() {
		return "leolog";
	}

	public String getDatestamp() {
		return CommonUtils.getDateStamp();
	}

	public String getFMSId() {
		return CommonUtils.getFmsId(context);
	}

	public String getBuildReleaseVersion() {
		return clean(Build.VERSION.RELEASE);
	}

	public String getBuildManufacturer() {
		return clean(Build.MANUFACTURER);
	}

	public String getBuildModel() {
		return clean(Build.MODEL);
	}

	public String getBuildDevice() {
		return clean(Build.DEVICE);
	}

	public String getBuildSerial() {
		return clean(CommonUtils.getBuildSerial());
	}

	/**
	 * The $...$ strings are returned unchanged as tokens; this class does not replace them.
	 */
	public String getLogfileName() {
		return "$LOGFILENAME$";
	}

	public String getGroupOS() {
		return "Unknown";
	}

	public String getTimezone() {
		return clean(TimeZone.getDefault().getID());
	}

	public String getGfKHHID() {
		return "GFKHHID";
	}

	public String getPlaceHolderGfKHHID() {
		return "$GFK_HHID$";
	}

	public String getNetwork() {
		return "$NETWORK$";
	}

	public String getSize() {
		return "$SIZE$";
	}

	public String getDeviceIsTablet() {
		return "DEVICE_IS_TABLET";
	}

	public String getDeviceTypeTabletValue() {
		return "TABLET";
	}

	public String getDeviceTypeSmartphoneValue() {
		return "SMARTPHONE";
	}

	public String getAndroidId() {
		return clean(CommonUtils.getAndroidId(context));
	}

	/**
	 * Read once: the header is built for every event. Must not run on the main thread.
	 */
	public synchronized AdvertisingIdClient.Info getAdvertisingIdInfo() {
		// Only a non-null result is kept, so a null from CommonUtils leads to a new fetch on the
		// next call. synchronized makes concurrent first callers wait for one fetch instead of
		// starting their own.
		if (advertisingIdInfo == null) {
			advertisingIdInfo = CommonUtils.getAdvertisingIdInfo(context);
		}
		return advertisingIdInfo;
	}
}
