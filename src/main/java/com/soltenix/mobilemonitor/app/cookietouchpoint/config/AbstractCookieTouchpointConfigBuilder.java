/*
 * Checks that a configuration holds every common cookie touchpoint key and every key a subclass
 * asks for, then reads them into an immutable CookieTouchpointConfig. Subclasses supply three
 * hooks: isSupported, which a factory uses to pick a builder; getAdditionalParm, which lists the
 * extra keys build checks; and buildUri, which turns the settings into the touchpoint address. All
 * validation runs before any value is read, so a missing key fails with its name instead of
 * producing a half-built config.
 */
package com.soltenix.mobilemonitor.app.cookietouchpoint.config;

import android.net.Uri;

import com.soltenix.mobilemonitor.common.IConfiguration;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCookieTouchpointConfigBuilder {
	/**
	 * Keys every provider must set; build checks them in this order, so the exception names the
	 * first unset one.
	 */
	private static final List<String> MANDATORY_PARMS;

	static {
		MANDATORY_PARMS = new ArrayList<String>();
		MANDATORY_PARMS.add("COOKIE_TOUCHPOINT_PROVIDER");
		MANDATORY_PARMS.add("COOKIE_TOUCHPOINT_ACTIVE");
		MANDATORY_PARMS.add("COOKIE_TOUCHPOINT_URL");
		MANDATORY_PARMS
				.add("COOKIE_TOUCHPOINT_PRIVACY_POLICY_ACCEPTED");
		MANDATORY_PARMS
				.add("COOKIE_TOUCHPOINT_CRON_EXPRESSION_NOTIFICATION");
		MANDATORY_PARMS
				.add("COOKIE_TOUCHPOINT_REMINDER_NOTIFICATION_INTERVAL");
		MANDATORY_PARMS
				.add("COOKIE_TOUCHPOINT_REMINDER_NOTIFICATION_MAX_COUNTER");
	}

	public abstract boolean isSupported(IConfiguration configuration);

	public abstract List<String> getAdditionalParm();

	public abstract Uri buildUri(IConfiguration configuration);

	public CookieTouchpointConfig build(IConfiguration configuration)
			throws IllegalArgumentException {

		// validate available parms
		validateParm(MANDATORY_PARMS, configuration);
		// Subclass keys are checked only after the common ones pass, and buildUri runs last in the
		// chain below, after every check.
		validateParm(getAdditionalParm(), configuration);

		// build config 
		CookieTouchpointConfig config = new CookieTouchpointConfig.Builder()
				.setRequiredProvider(configuration
						.getSetting("COOKIE_TOUCHPOINT_PROVIDER"))
				.setRequiredTouchpointActive(
						configuration
								.getBooleanSetting("COOKIE_TOUCHPOINT_ACTIVE"))
				.setRequiredPrivacyPolicyAccepted(
						configuration
								.getBooleanSetting("COOKIE_TOUCHPOINT_PRIVACY_POLICY_ACCEPTED"))
				.setRequiredCronExpression(
						configuration
								.getSetting("COOKIE_TOUCHPOINT_CRON_EXPRESSION_NOTIFICATION"))
				.setRepeatIntervalMillis(
						convertRepeatIntervalToMillis(configuration))
				.setRepeatMaxCount(
						configuration.getIntSetting(
								"COOKIE_TOUCHPOINT_REMINDER_NOTIFICATION_MAX_COUNTER", 0))
				.setRequiredUri(buildUri(configuration)).build();

		return config;
	}

	private long convertRepeatIntervalToMillis(IConfiguration configuration) {
		return convertFromSecondsToMillis(configuration
				.getIntSetting(
						"COOKIE_TOUCHPOINT_REMINDER_NOTIFICATION_INTERVAL",
						0));
	}

	/**
	 * Example: an interval setting of 30 gives 30 * 1000 = 30000 ms; the int is widened to long
	 * first, so large settings do not overflow int.
	 */
	private long convertFromSecondsToMillis(long sec) {
		return 1000 * sec;
	}

	private void validateParm(List<String> parms, IConfiguration configuration)
			throws IllegalArgumentException {
		for (String parm : parms) {
			// Only presence is checked, not whether the value parses; an unset URL key yields the
			// message Configuration parameter COOKIE_TOUCHPOINT_URL missing.
			boolean isAvailable = configuration.valueForKeyWasSet(parm);
			if (!isAvailable) {
				throw new IllegalArgumentException(String.format(
						"Configuration parameter %s missing", parm));
			}
		}
	}
}
