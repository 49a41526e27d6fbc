package com.soltenix.mobilemonitor.common;

/**
 * Injectable view of the settings held by {@link Configuration}.
 */
public interface IConfiguration {

    String getSetting(String key);

    boolean getBooleanSetting(String key);

    int getIntSetting(String key, int defaultValue);

    boolean valueForKeyWasSet(String key);
}
