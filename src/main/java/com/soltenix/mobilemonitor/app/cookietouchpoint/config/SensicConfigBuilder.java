/*
 * Config builder chosen when the provider setting is SENSIC. It adds a panel id and a country code
 * to the required keys and builds the touchpoint address from the configured base URL plus four
 * query parameters.
 */
package com.soltenix.mobilemonitor.app.cookietouchpoint.config;

import android.net.Uri;

import com.soltenix.mobilemonitor.common.ICommonUtils;
import com.soltenix.mobilemonitor.common.IConfiguration;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SensicConfigBuilder extends AbstractCookieTouchpointConfigBuilder {
	
	private static final String QRY_PARM_PANELID = "pnl";
	private static final String QRY_PARM_COUNTRY = "country";
	private static final String QRY_PARM_ACCEPTED = "accepted";
	private static final String QRY_PARM_HHID_USERID = "tid";

	private static final List<String> MANDATORY_PARMS;
	static {
		MANDATORY_PARMS = new ArrayList<String>();
		MANDATORY_PARMS.add("SENSIC_TOUCHPOINT_PANELID");
		MANDATORY_PARMS.add("SENSIC_TOUCHPOINT_COUNTRY_CODE");
	}

	private final ICommonUtils commonUtils;

	public SensicConfigBuilder(ICommonUtils commonUtils) {
		this.commonUtils = commonUtils;
	}

	@Override
	public boolean isSupported(IConfiguration configuration) {
		// The setting is compared with equals, so the provider value must match SENSIC exactly,
		// including case.
		return configuration
				.getSetting("COOKIE_TOUCHPOINT_PROVIDER")
				.equals("SENSIC");
	}

	@Override
	public List<String> getAdditionalParm() {
		return MANDATORY_PARMS;
	}

	@Override
	public Uri buildUri(IConfiguration configuration) {
		// base url (mandatory)
		URL url;
		// A malformed base URL is rethrown as IllegalArgumentException, the same type build uses
		// for missing keys.
		try {
			url = new URL(configuration.getSetting(
					"COOKIE_TOUCHPOINT_URL"));
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(String
					.format("Cookie touchpoint url malformed - %s",
							e.getMessage()));
		}

		// panel id (mandatory)
		String pnlId = String
				.valueOf(configuration
						.getIntSetting(
								"SENSIC_TOUCHPOINT_PANELID",
								0));
		
		// country (mandatory)
		String country = String.valueOf(configuration
				.getSetting("SENSIC_TOUCHPOINT_COUNTRY_CODE"));
		
		// accepted (mandatory)
		String acceptedValue = configuration
				.getBooleanSetting(
						"COOKIE_TOUCHPOINT_PRIVACY_POLICY_ACCEPTED") ? "1"
				: "0";

		// HHID + two-digit UserId (tid)
		String hhid = configuration
				.getSetting("GFKHHID");
		// The user id must parse as an int; a non-numeric id throws NumberFormatException, which
		// is itself an IllegalArgumentException. The id is zero-padded to two digits, so HHID 1234
		// with user 7 gives tid 123407, while user 123 stays 123.
		String userId = commonUtils.getCurrentUser().getId();
		userId = String.format("%02d", Integer.valueOf(userId));
		String tid = hhid + userId;

		// build uri
		Uri uri = new Uri.Builder().scheme(url.getProtocol())
				.encodedAuthority(url.getAuthority()).path(url.getPath())
				.appendQueryParameter(QRY_PARM_PANELID, pnlId)
				.appendQueryParameter(QRY_PARM_COUNTRY, country)
				.appendQueryParameter(QRY_PARM_ACCEPTED, acceptedValue)
				.appendQueryParameter(QRY_PARM_HHID_USERID, tid).build();

		return uri;
	}
}
