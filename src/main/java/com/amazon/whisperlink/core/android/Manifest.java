/*
 * Defines permission name strings as constants, nested in a class named permission so that code
 * refers to them as Manifest.permission.NAME.
 */
package com.amazon.whisperlink.core.android;

public final class Manifest {
    public static final class permission {
        public static final String LAUNCH_APP = "com.amazon.whisperplay.LAUNCH_APP";
        public static final String CONTROL_EXPLORERS = "com.amazon.whisperlink.permission.CONTROL_EXPLORERS";
        public static final String READ = "com.amazon.whisperlink.settings.READ";
        public static final String WRITE = "com.amazon.whisperlink.settings.WRITE";
        public static final String AUTH_SDK = "com.amazon.identity.auth.device.perm.AUTH_SDK";
        /**
         * Here the constant name is the final segment of the permission string.
         */
        public static final String changed = "com.amazon.dcp.sso.permission.AmazonAccountPropertyService.property.changed";
        public static final String CAN_CALL_MAP_INFORMATION_PROVIDER = "com.amazon.identity.permission.CAN_CALL_MAP_INFORMATION_PROVIDER";
    }
}
