package com.amazon.whisperlink.core.android;

public final class R {
    public static final class attr {
    }
    public static final class raw {
        public static final int core_config = 0x7f030000;
        public static final int device_info = 0x7f030001;
    }
    public static final class string {
        public static final int app_name = 0x7f040000;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f050000;
        public static final int AppTheme = 0x7f050001;
    }
    public static final class xml {
        public static final int sub_authenticator = 0x7f020000;
        public static final int whisperplay = 0x7f020001;
    }
}
