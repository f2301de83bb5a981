// Stand-in for the device settings service's client, which no registry serves: one boolean
// setting, read from the settings cache.
package com.amazon.dcp.settings;

public class SettingBoolean {

    private final SettingsNamespace mNamespace;
    private final String mKey;
    private final boolean mDefaultValue;

    public SettingBoolean(SettingsNamespace namespace, String key, boolean defaultValue) {
        mNamespace = namespace;
        mKey = key;
        mDefaultValue = defaultValue;
    }

    public boolean getValue() {
        return SettingsCache.getInstance().getBooleanValue(mNamespace, mKey, mDefaultValue);
    }
}
