package com.samsung.ucs.agent.boot;

public final class R {

    public static final class mipmap {
        public static final int ic_launcher = 2130837504;
    }

    public static final class xml {
        public static final int credential_agent = 2130903040;
    }

    public static final class string {
        public static final int app_name = 2130968576;
    }

    public static final class style {
        public static final int AppTheme = 2131034112;
    }

    public static final class attr {
    }
}
