package com.soltenix.mobilemonitor.common;

/**
 * Delegates to the static {@link Configuration}; a missing key reads as "".
 */
public class ConfigurationWrapper implements IConfiguration {

    @Override
    public String getSetting(String key) {
        return Configuration.getSetting(key);
    }

    @Override
    public boolean getBooleanSetting(String key) {
        return Configuration.getBooleanSetting(key);
    }

    @Override
    public int getIntSetting(String key, int defaultValue) {
        return Configuration.getIntSetting(key, defaultValue);
    }

    @Override
    public boolean valueForKeyWasSet(String key) {
        return Configuration.valueForKeyWasSet(key);
    }
}
