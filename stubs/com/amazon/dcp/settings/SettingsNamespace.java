// Stand-in for the device settings service's client, which no registry serves: the settings
// namespaces.
package com.amazon.dcp.settings;

public enum SettingsNamespace {
    AppLocal
}
