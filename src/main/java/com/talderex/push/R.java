package com.talderex.push;

public final class R {
    public static final class drawable {
        public static final int artery_header_info_box=0x7f020083;
        public static final int artery_stat_notify_icon=0x7f020084;
    }
    public static final class id {
        public static final int artery_container=0x7f0d01c0;
        public static final int button11_start=0x7f0d01c1;
        public static final int button12_stop=0x7f0d01c2;
        public static final int button13_sub=0x7f0d01c3;
        public static final int button14_unsub=0x7f0d01c4;
        public static final int button21_connect=0x7f0d01c5;
        public static final int button22_disconn=0x7f0d01c6;
        public static final int button23_reconn=0x7f0d01c7;
        public static final int button24_ping=0x7f0d01c8;
        public static final int button31_kill=0x7f0d01c9;
        public static final int button32_restart=0x7f0d01ca;
        public static final int button33_status=0x7f0d01cb;
        public static final int button34_dump=0x7f0d01cc;
        public static final int header=0x7f0d0067;
        public static final int menu_clear=0x7f0d0279;
        public static final int menu_connect=0x7f0d0271;
        public static final int menu_disconnect=0x7f0d0272;
        public static final int menu_dump=0x7f0d0274;
        public static final int menu_kill=0x7f0d0277;
        public static final int menu_ping=0x7f0d0276;
        public static final int menu_reconnect=0x7f0d0275;
        public static final int menu_restart=0x7f0d0278;
        public static final int menu_set_message=0x7f0d027a;
        public static final int menu_start=0x7f0d00d5;
        public static final int menu_status=0x7f0d0273;
        public static final int menu_stop=0x7f0d0270;
        public static final int root=0x7f0d0122;
        public static final int text1=0x7f0d012e;
        public static final int text2=0x7f0d012f;
        public static final int text3=0x7f0d01cd;
        public static final int text4=0x7f0d01ce;
        public static final int text5=0x7f0d01cf;
        public static final int text6=0x7f0d01d0;
    }
    public static final class layout {
        public static final int artery_act_container=0x7f030034;
        public static final int artery_control=0x7f030035;
        public static final int artery_debug_header1=0x7f030036;
        public static final int artery_debug_header2=0x7f030037;
        public static final int artery_log_item=0x7f030038;
    }
    public static final class menu {
        public static final int artery_debug_menu=0x7f0e0000;
    }
    public static final class string {
        public static final int artery_app_name=0x7f060030;
        public static final int artery_connect_fail=0x7f060031;
        public static final int artery_connected=0x7f060032;
        public static final int artery_connecting=0x7f060033;
        public static final int artery_debug_notification_title=0x7f060034;
        public static final int artery_in_connect_schedule=0x7f060035;
        public static final int artery_kill_by_system=0x7f060036;
        public static final int artery_none=0x7f060037;
        public static final int artery_registering_device=0x7f060038;
        public static final int artery_suicide=0x7f060039;
        public static final int artery_version_code=0x7f06003a;
        public static final int artery_version_name=0x7f06003b;
        public static final int artery_wait_network=0x7f06003c;
    }
}
