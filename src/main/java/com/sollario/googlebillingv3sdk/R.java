package com.sollario.googlebillingv3sdk;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int buy_gas = 0x7f0800ec;
        public static final int drive = 0x7f080137;
        public static final int free = 0x7f08014c;
        public static final int gas0 = 0x7f08014d;
        public static final int gas1 = 0x7f08014e;
        public static final int gas2 = 0x7f08014f;
        public static final int gas3 = 0x7f080150;
        public static final int gas4 = 0x7f080151;
        public static final int gas_inf = 0x7f080152;
        public static final int ic_action_search = 0x7f08016e;
        public static final int ic_launcher = 0x7f0801e0;
        public static final int infinite_gas = 0x7f08024f;
        public static final int premium = 0x7f08028e;
        public static final int title = 0x7f0802ee;
        public static final int upgrade_app = 0x7f0802fd;
        public static final int wait = 0x7f08030d;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_main = 0x7f0c002b;
    }

    public static final class menu {
        private menu() {}

        public static final int activity_main = 0x7f0d0001;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f1000b7;
        public static final int hello_world = 0x7f10029b;
        public static final int menu_settings = 0x7f1002e9;
        public static final int title_activity_main = 0x7f100524;
    }

    public static final class style {
        private style() {}

        public static final int AppTheme = 0x7f110010;
    }
}
