package com.talderex.ad;

public final class R {

    public static final class string {
        public static final int app_name = 2131099694;
        public static final int douban_web = 2131099793;
        public static final int download_hint = 2131099795;
    }

    public static final class layout {
        public static final int frag_commercial = 2130903124;
        public static final int frag_promote = 2130903125;
        public static final int fragment_open_screen = 2130903126;
    }

    public static final class id {
        public static final int ad_corner = 2131558406;
        public static final int background = 2131558413;
        public static final int close = 2131558434;
        public static final int close_view = 2131558435;
        public static final int frag_bottom_image = 2131558470;
        public static final int frag_bottom_txt = 2131558471;
        public static final int frag_bottom_view =  2131558472;
        public static final int frag_com_redirect_layout =  2131558473;
        public static final int frag_com_redirect_text =  2131558474;
        public static final int frag_com_root =  2131558475;
        public static final int frag_com_splash_screen =  2131558476;
        public static final int frag_pro_download_hint =  2131558477;
        public static final int frag_pro_download_layout =  2131558478;
        public static final int frag_pro_main =  2131558479;
        public static final int frag_pro_main_zone =  2131558480;
        public static final int frag_pro_root =  2131558481;
        public static final int frag_tool_bar =  2131558482;
        public static final int ic_corner_mark =  2131558510;
        public static final int redirect =  2131558682;
    }

    public static final class color {
        public static final int article_title = 2131492872;
        public static final int black = 2131492880;
        public static final int bubbler_avatar_border = 2131492886;
        public static final int bubbler_normal_font = 2131492887;
        public static final int dark_gray = 2131492907;
        public static final int gray = 2131492925;
        public static final int green = 2131492928;
        public static final int green_focused = 2131492929;
        public static final int light_gray = 2131492938;
        public static final int menu_gray = 2131492953;
        public static final int semitransparent_gray = 2131492970;
        public static final int transparent = 2131493010;
        public static final int white = 2131493022;
        public static final int open_screen_background = 2131492958;
        public static final int open_screen_redirect_background = 2131492959;
        public static final int open_screen_redirect_border_color = 2131492960;
        public static final int open_screen_redirect_text_color = 2131492961;
        public static final int open_screen_skip_text_color = 2131492962;
    }

    public static final class drawable {
        public static final int ad_spash_close = 2130837619;
        public static final int ad_spash_close_btn = 2130837620;
        public static final int ad_spash_link_bg = 2130837621;
        public static final int ad_spash_link_m = 2130837622;
        public static final int promote_main_default = 2130837871;
        public static final int redirect_background = 2130837884;
    }

    public static final class dimen {
        public static final int open_screen_item_margin = 2131165267;
        public static final int open_screen_open_text_size = 2131165269;
        public static final int open_screen_redirect_border_width = 2131165270;
        public static final int open_screen_redirect_height = 2131165271;
        public static final int open_screen_redirect_text_size = 2131165272;
        public static final int open_screen_redirect_width = 2131165273;
        public static final int open_screen_margin_bottom = 2131165268;
    }
}
