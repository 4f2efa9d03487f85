package com.valralio.extern.licensing;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int alc_msg_complete_onestore_login = 2131689504;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_AppCompat_ALCProxyActivity_Translucent = 2131755254;
    }

}
