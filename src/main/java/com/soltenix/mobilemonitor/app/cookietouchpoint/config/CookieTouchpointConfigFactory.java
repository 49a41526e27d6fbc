/*
 * Picks a config builder for the current configuration and returns what it builds, or a fixed
 * inactive config when no builder applies.
 */
package com.soltenix.mobilemonitor.app.cookietouchpoint.config;

import android.net.Uri;

import com.soltenix.mobilemonitor.common.IConfiguration;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates a {@link CookieTouchpointConfig} configuration object.<br>
 * The first builder that supports the given configuration creates the object;
 * if none does, an inactive configuration is returned.
 */
@Singleton
public class CookieTouchpointConfigFactory {
	private final Set<AbstractCookieTouchpointConfigBuilder> builders;

	@Inject
	public CookieTouchpointConfigFactory(
			Set<AbstractCookieTouchpointConfigBuilder> builders) {
		this.builders = builders;
	}

	public CookieTouchpointConfig create(IConfiguration configuration) {
		CookieTouchpointConfig config = null;
		
		// If several builders report support, the iteration order of the injected set decides
		// which one builds; an IllegalArgumentException from build is not caught here and reaches
		// the caller.
		for (AbstractCookieTouchpointConfigBuilder builder : builders) {
			if (builder.isSupported(configuration)) {
				config = builder.build(configuration);
				break;
			}
		}
		if(config == null) {
			config = buildInactiveConfig();
		}
		return config;
	}

	private CookieTouchpointConfig buildInactiveConfig() {
		// Inactive fallback: provider UNKNOWN, both flags false, zero interval and count, an empty
		// cron string and an empty Uri, so create never returns null.
		CookieTouchpointConfig config = new CookieTouchpointConfig.Builder()
		.setRepeatIntervalMillis(0)
		.setRepeatMaxCount(0)
		.setRequiredCronExpression("")
		.setRequiredProvider("UNKNOWN")
		.setRequiredTouchpointActive(false)
		.setRequiredPrivacyPolicyAccepted(false)
		.setRequiredUri((new Uri.Builder()).build())
		.build();
		return config;
	}
}
