package com.evveza.meteoearthbase;

public final class R {
    public static final class style {
        public static final int AppBaseTheme=0x7f0b0015;
        public static final int AppTheme=0x7f0b0045;
    }
    public static final class string {
        public static final int app_name=0x7f0900a1;
        public static final int weather_current=0x7f09019b;
        public static final int weather_general=0x7f09019c;
        public static final int weather_link=0x7f09019d;
    }
    public static final class raw {
        public static final int cities=0x7f080000;
    }
    public static final class layout {
        public static final int include_time_label_bar=0x7f03002e;
        public static final int map_layout=0x7f030079;
        public static final int menu_entry=0x7f03007e;
        public static final int menu_group=0x7f03007f;
        public static final int menu_legend=0x7f030080;
        public static final int menu_play=0x7f030081;
    }
    public static final class id {
        public static final int date_1=0x7f110100;
        public static final int date_2=0x7f110103;
        public static final int date_3=0x7f110106;
        public static final int date_4=0x7f110109;
        public static final int date_5=0x7f11010c;
        public static final int day_date=0x7f1101cd;
        public static final int day_name=0x7f1101cc;
        public static final int image_back=0x7f1101ce;
        public static final int image_forward=0x7f1101d4;
        public static final int image_play=0x7f1101cf;
        public static final int image_playControls=0x7f1101ca;
        public static final int image_seekbar=0x7f1101d3;
        public static final int label=0x7f11012b;
        public static final int lastobs_leftlayout=0x7f1101d2;
        public static final int left_container=0x7f1101cb;
        public static final int map_control=0x7f1101b3;
        public static final int map_legend=0x7f1101b5;
        public static final int map_legend_image=0x7f1101c9;
        public static final int map_legend_info=0x7f1101c8;
        public static final int map_menu=0x7f1101b2;
        public static final int map_view=0x7f1101b4;
        public static final int menu_divider=0x7f1101c7;
        public static final int menu_icon=0x7f1101c5;
        public static final int menu_text=0x7f1101c6;
        public static final int right_container=0x7f1101d1;
        public static final int seek_bar_element_container_1=0x7f1100ff;
        public static final int seek_bar_element_container_2=0x7f110101;
        public static final int seek_bar_element_container_3=0x7f110102;
        public static final int seek_bar_element_container_4=0x7f110104;
        public static final int seek_bar_element_container_5=0x7f110105;
        public static final int seek_bar_element_container_6=0x7f110107;
        public static final int seek_bar_element_container_7=0x7f110108;
        public static final int seek_bar_element_container_8=0x7f11010a;
        public static final int seek_bar_element_container_9=0x7f11010b;
        public static final int slider_container=0x7f1101d0;
    }
    public static final class drawable {
        public static final int back_selector=0x7f02006c;
        public static final int backhome=0x7f02006d;
        public static final int blackline=0x7f020077;
        public static final int blackshape=0x7f020078;
        public static final int btn_background=0x7f020079;
        public static final int empty_selector=0x7f0200fb;
        public static final int ic_action_search=0x7f020106;
        public static final int ic_first_frame=0x7f020107;
        public static final int ic_last_frame=0x7f020108;
        public static final int ic_play=0x7f02010b;
        public static final int icpause=0x7f02010f;
        public static final int last_frame=0x7f020119;
        public static final int mapengine_background=0x7f020167;
        public static final int mapengine_info=0x7f020168;
        public static final int mapengine_tb_link=0x7f020169;
        public static final int mapgroup_background=0x7f02016a;
        public static final int mapmenu_background=0x7f02016b;
        public static final int mapmenu_blue=0x7f02016c;
        public static final int mapmenu_grey=0x7f02016d;
        public static final int mapmenu_transparent=0x7f02016e;
        public static final int next_selector=0x7f020180;
        public static final int pause=0x7f02018c;
        public static final int play=0x7f020194;
        public static final int progress_bg_holo_light=0x7f02019c;
        public static final int progress_primary_holo_dark=0x7f02019d;
        public static final int progress_primary_holo_mapengine=0x7f02019e;
        public static final int progress_secondary_holo_light=0x7f02019f;
        public static final int round_gray=0x7f0201a3;
        public static final int seekbar_background=0x7f0201a7;
        public static final int seekbar_progress=0x7f0201a8;
        public static final int seekbar_secondaryprogress=0x7f0201a9;
        public static final int seekbar_style=0x7f0201aa;
        public static final int seekbar_tumb=0x7f0201ab;
        public static final int start_selector=0x7f0201b3;
        public static final int stop_selector=0x7f0201b4;
        public static final int straptoright=0x7f0201b5;
        public static final int tb_weather=0x7f0201b8;
        public static final int timeseekbar=0x7f0201bb;
    }
    public static final class dimen {
        public static final int city_textsize=0x7f0a005c;
        public static final int mapmenu_minwidth=0x7f0a0169;
        public static final int mapplay_height=0x7f0a016a;
    }
    public static final class color {
        public static final int MapEngine_MenuBackground=0x7f0e0003;
        public static final int MapEngine_TalneLioColor=0x7f0e0004;
        public static final int MapEngine_transparent=0x7f0e0005;
        public static final int MapEngine_transparentBlack=0x7f0e0006;
    }
    public static final class anim {
        public static final int slide_in_bottom=0x7f04000f;
        public static final int slide_out_bottom=0x7f040012;
    }
}
