/*
 * Immutable value object holding one resolved cookie touchpoint setup, which can travel inside an
 * Intent because it is Parcelable. Both constructors are private, so instances come only from the
 * nested Builder or from a Parcel. writeToParcel and the Parcel constructor must handle the fields
 * in the same order and encoding. equals and hashCode cover all seven fields, so callers can tell
 * whether a newly built config differs from an earlier one.
 */
package com.soltenix.mobilemonitor.app.cookietouchpoint.config;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class CookieTouchpointConfig implements Parcelable {
	/**
	 * Required by the Parcelable contract; the framework uses it to rebuild instances from a
	 * Parcel and to size arrays of them.
	 */
	public static final Parcelable.Creator<CookieTouchpointConfig> CREATOR = new Parcelable.Creator<CookieTouchpointConfig>() {
		public CookieTouchpointConfig createFromParcel(Parcel in) {
			return new CookieTouchpointConfig(in);
		}

		public CookieTouchpointConfig[] newArray(int size) {
			return new CookieTouchpointConfig[size];
		}
	};

	private final String provider;
	private final boolean touchpointActive;
	private final boolean privacyPolicyAccepted;
	private final Uri uri;
	private final String cronExpression;
	/**
	 * Interval between reminder notifications, already in milliseconds; the abstract config
	 * builder converts the setting from seconds.
	 */
	private final long repeatIntervalMillis;
	private final int repeatMaxCount;

	private CookieTouchpointConfig(final String provider,
			boolean touchpointActive, boolean privacyPolicyAccepted, Uri uri,
			final String cronExpression, long repeatInterval, int repeatMaxCount) {
		this.provider = provider;
		this.touchpointActive = touchpointActive;
		this.privacyPolicyAccepted = privacyPolicyAccepted;
		this.uri = uri;
		this.cronExpression = cronExpression;
		this.repeatIntervalMillis = repeatInterval;
		this.repeatMaxCount = repeatMaxCount;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; reordering either side
	 * shifts every later value.
	 */
	private CookieTouchpointConfig(Parcel in) {
		provider = in.readString();
		// Booleans travel as ints, 1 for true and 0 for false, so any other int reads back as
		// false.
		touchpointActive = in.readInt() == 1;
		privacyPolicyAccepted = in.readInt() == 1;
		// A null class loader makes readParcelable use the default loader, which can resolve the
		// framework Uri class.
		uri = in.readParcelable(null);
		cronExpression = in.readString();
		repeatIntervalMillis = in.readLong();
		repeatMaxCount = in.readInt();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(provider);
		dest.writeInt(touchpointActive ? 1 : 0);
		dest.writeInt(privacyPolicyAccepted ? 1 : 0);
		dest.writeParcelable(uri, flags);
		dest.writeString(cronExpression);
		dest.writeLong(repeatIntervalMillis);
		dest.writeInt(repeatMaxCount);
	}

	public String getProvider() {
		return provider;
	}

	public boolean isTouchpointActive() {
		return touchpointActive;
	}

	public boolean isPrivacyPolicyAccepted() {
		return privacyPolicyAccepted;
	}

	public Uri getUri() {
		return uri;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public long getRepeatIntervalMillis() {
		return repeatIntervalMillis;
	}

	public int getRepeatMaxCount() {
		return repeatMaxCount;
	}

	@Override
	public String toString() {
		return "CookieTouchpointConfig [provider=" + provider
				+ ", touchpointActive=" + touchpointActive
				+ ", privacyPolicyAccepted=" + privacyPolicyAccepted + ", uri="
				+ uri + ", cronExpression=" + cronExpression
				+ ", repeatInterval=" + repeatIntervalMillis
				+ ", repeatMaxCount=" + repeatMaxCount + "]";
	}

	@Override
	public int hashCode() {
		// Combines the fields with the usual multiply-by-31 scheme; booleans add 1231 or 1237, and
		// the long interval is folded into an int by XORing its high and low 32 bits, matching
		// Boolean.hashCode and Long.hashCode.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((cronExpression == null) ? 0 : cronExpression.hashCode());
		result = prime * result + (privacyPolicyAccepted ? 1231 : 1237);
		result = prime * result
				+ ((provider == null) ? 0 : provider.hashCode());
		result = prime
				* result
				+ (int) (repeatIntervalMillis ^ (repeatIntervalMillis >>> 32));
		result = prime * result + repeatMaxCount;
		result = prime * result + (touchpointActive ? 1231 : 1237);
		result = prime * result + ((uri != null) ? uri.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CookieTouchpointConfig other = (CookieTouchpointConfig) obj;
		if (cronExpression == null) {
			if (other.cronExpression != null)
				return false;
		} else if (!cronExpression.equals(other.cronExpression))
			return false;
		if (privacyPolicyAccepted != other.privacyPolicyAccepted)
			return false;
		if (provider == null) {
			if (other.provider != null)
				return false;
		} else if (!provider.equals(other.provider))
			return false;
		if (repeatIntervalMillis != other.repeatIntervalMillis)
			return false;
		if (repeatMaxCount != other.repeatMaxCount)
			return false;
		if (touchpointActive != other.touchpointActive)
			return false;
		if (uri == null) {
			if (other.uri != null)
				return false;
		} else if (!uri.equals(other.uri))
			return false;
		return true;
	}

	/**
	 * Takes values in any order and builds without checks; any setter left uncalled leaves null,
	 * false or 0 in the result.
	 */
	public static final class Builder {
		private String provider;
		private Uri uri;
		private boolean privacyPolicyAccepted;
		private boolean touchpointActive;
		private String cronExpression;
		private long repeatIntervalMillis;
		private int repeatMaxCount;

		public Builder() {

		}

		public Builder setRequiredProvider(String provider) {
			this.provider = provider;
			return this;
		}

		public Builder setRequiredTouchpointActive(boolean active) {
			this.touchpointActive = active;
			return this;
		}

		public Builder setRequiredPrivacyPolicyAccepted(boolean accept) {
			this.privacyPolicyAccepted = accept;
			return this;
		}

		public Builder setRequiredUri(Uri uri) {
			this.uri = uri;
			return this;
		}

		public Builder setRequiredCronExpression(String expression) {
			this.cronExpression = expression;
			return this;
		}

		public Builder setRepeatIntervalMillis(long interval) {
			this.repeatIntervalMillis = interval;
			return this;
		}

		public Builder setRepeatMaxCount(int maxCount) {
			this.repeatMaxCount = maxCount;
			return this;
		}

		/**
		 * Each call creates a new config from the current values, so one Builder can produce
		 * several instances.
		 */
		public CookieTouchpointConfig build() {
			CookieTouchpointConfig config = new CookieTouchpointConfig(
					provider, touchpointActive, privacyPolicyAccepted, uri,
					cronExpression, repeatIntervalMillis, repeatMaxCount);
			return config;
		}
	}
}
