package com.elrero.agent.samsung;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int description=0x7f050000;
        public static final int device_admin_description=0x7f050005;
        public static final int device_admin_disable_warning=0x7f050004;
        public static final int enterprise_device_admin=0x7f050002;
        public static final int enterprise_device_admin_description=0x7f050003;
        public static final int error_account_not_found=0x7f050006;
        public static final int exchange_policy_applied=0x7f050007;
    }
    public static final class xml {
        public static final int enterprise_device_admin=0x7f040000;
    }
}
