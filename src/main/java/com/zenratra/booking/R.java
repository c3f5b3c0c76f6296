package com.zenratra.booking;

public final class R {
    private R() {
    }

    public static final class array {
        public static final int halls = 2130903040;

        private array() {
        }
    }

    public static final class color {
        public static final int accent = 2131099673;
        public static final int amber_100 = 2131099677;
        public static final int amber_200 = 2131099678;
        public static final int amber_300 = 2131099679;
        public static final int amber_400 = 2131099680;
        public static final int amber_50 = 2131099681;
        public static final int amber_500 = 2131099682;
        public static final int amber_600 = 2131099683;
        public static final int amber_700 = 2131099684;
        public static final int amber_800 = 2131099685;
        public static final int amber_900 = 2131099686;
        public static final int amber_A100 = 2131099687;
        public static final int amber_A200 = 2131099688;
        public static final int amber_A400 = 2131099689;
        public static final int amber_A700 = 2131099690;
        public static final int black = 2131099697;
        public static final int blue_100 = 2131099698;
        public static final int blue_200 = 2131099699;
        public static final int blue_300 = 2131099700;
        public static final int blue_400 = 2131099701;
        public static final int blue_50 = 2131099702;
        public static final int blue_500 = 2131099703;
        public static final int blue_600 = 2131099704;
        public static final int blue_700 = 2131099705;
        public static final int blue_800 = 2131099706;
        public static final int blue_900 = 2131099707;
        public static final int blue_A100 = 2131099708;
        public static final int blue_A200 = 2131099709;
        public static final int blue_A400 = 2131099710;
        public static final int blue_A700 = 2131099711;
        public static final int blue_grey_100 = 2131099712;
        public static final int blue_grey_200 = 2131099713;
        public static final int blue_grey_300 = 2131099714;
        public static final int blue_grey_400 = 2131099715;
        public static final int blue_grey_50 = 2131099716;
        public static final int blue_grey_500 = 2131099717;
        public static final int blue_grey_600 = 2131099718;
        public static final int blue_grey_700 = 2131099719;
        public static final int blue_grey_800 = 2131099720;
        public static final int blue_grey_900 = 2131099721;
        public static final int brown_100 = 2131099728;
        public static final int brown_200 = 2131099729;
        public static final int brown_300 = 2131099730;
        public static final int brown_400 = 2131099731;
        public static final int brown_50 = 2131099732;
        public static final int brown_500 = 2131099733;
        public static final int brown_600 = 2131099734;
        public static final int brown_700 = 2131099735;
        public static final int brown_800 = 2131099736;
        public static final int brown_900 = 2131099737;
        public static final int cyan_100 = 2131099753;
        public static final int cyan_200 = 2131099754;
        public static final int cyan_300 = 2131099755;
        public static final int cyan_400 = 2131099756;
        public static final int cyan_50 = 2131099757;
        public static final int cyan_500 = 2131099758;
        public static final int cyan_600 = 2131099759;
        public static final int cyan_700 = 2131099760;
        public static final int cyan_800 = 2131099761;
        public static final int cyan_900 = 2131099762;
        public static final int cyan_A100 = 2131099763;
        public static final int cyan_A200 = 2131099764;
        public static final int cyan_A400 = 2131099765;
        public static final int cyan_A700 = 2131099766;
        public static final int deep_orange_100 = 2131099767;
        public static final int deep_orange_200 = 2131099768;
        public static final int deep_orange_300 = 2131099769;
        public static final int deep_orange_400 = 2131099770;
        public static final int deep_orange_50 = 2131099771;
        public static final int deep_orange_500 = 2131099772;
        public static final int deep_orange_600 = 2131099773;
        public static final int deep_orange_700 = 2131099774;
        public static final int deep_orange_800 = 2131099775;
        public static final int deep_orange_900 = 2131099776;
        public static final int deep_orange_A100 = 2131099777;
        public static final int deep_orange_A200 = 2131099778;
        public static final int deep_orange_A400 = 2131099779;
        public static final int deep_orange_A700 = 2131099780;
        public static final int deep_orange_A750 = 2131099781;
        public static final int deep_orange_A850 = 2131099782;
        public static final int deep_purple_100 = 2131099783;
        public static final int deep_purple_200 = 2131099784;
        public static final int deep_purple_300 = 2131099785;
        public static final int deep_purple_400 = 2131099786;
        public static final int deep_purple_50 = 2131099787;
        public static final int deep_purple_500 = 2131099788;
        public static final int deep_purple_600 = 2131099789;
        public static final int deep_purple_700 = 2131099790;
        public static final int deep_purple_800 = 2131099791;
        public static final int deep_purple_900 = 2131099792;
        public static final int deep_purple_A100 = 2131099793;
        public static final int deep_purple_A200 = 2131099794;
        public static final int deep_purple_A400 = 2131099795;
        public static final int deep_purple_A700 = 2131099796;
        public static final int green_100 = 2131099891;
        public static final int green_200 = 2131099892;
        public static final int green_300 = 2131099893;
        public static final int green_400 = 2131099894;
        public static final int green_50 = 2131099895;
        public static final int green_500 = 2131099896;
        public static final int green_600 = 2131099897;
        public static final int green_700 = 2131099898;
        public static final int green_800 = 2131099899;
        public static final int green_900 = 2131099900;
        public static final int green_A100 = 2131099901;
        public static final int green_A200 = 2131099902;
        public static final int green_A400 = 2131099903;
        public static final int green_A700 = 2131099904;
        public static final int grey_100 = 2131099905;
        public static final int grey_150 = 2131099906;
        public static final int grey_200 = 2131099907;
        public static final int grey_250 = 2131099908;
        public static final int grey_300 = 2131099909;
        public static final int grey_400 = 2131099910;
        public static final int grey_50 = 2131099911;
        public static final int grey_500 = 2131099912;
        public static final int grey_600 = 2131099913;
        public static final int grey_700 = 2131099914;
        public static final int grey_800 = 2131099915;
        public static final int grey_830 = 2131099916;
        public static final int grey_850 = 2131099917;
        public static final int grey_860 = 2131099918;
        public static final int grey_900 = 2131099919;
        public static final int grey_920 = 2131099921;
        public static final int grey_950 = 2131099922;
        public static final int ic_launcher_background = 2131099926;
        public static final int indigo_100 = 2131099927;
        public static final int indigo_200 = 2131099928;
        public static final int indigo_300 = 2131099929;
        public static final int indigo_400 = 2131099930;
        public static final int indigo_50 = 2131099931;
        public static final int indigo_500 = 2131099932;
        public static final int indigo_600 = 2131099933;
        public static final int indigo_700 = 2131099934;
        public static final int indigo_800 = 2131099935;
        public static final int indigo_900 = 2131099936;
        public static final int indigo_A100 = 2131099937;
        public static final int indigo_A200 = 2131099938;
        public static final int indigo_A400 = 2131099939;
        public static final int indigo_A700 = 2131099940;
        public static final int light_blue_100 = 2131099941;
        public static final int light_blue_200 = 2131099942;
        public static final int light_blue_300 = 2131099943;
        public static final int light_blue_400 = 2131099944;
        public static final int light_blue_50 = 2131099945;
        public static final int light_blue_500 = 2131099946;
        public static final int light_blue_600 = 2131099947;
        public static final int light_blue_700 = 2131099948;
        public static final int light_blue_800 = 2131099949;
        public static final int light_blue_900 = 2131099950;
        public static final int light_blue_A100 = 2131099951;
        public static final int light_blue_A200 = 2131099952;
        public static final int light_blue_A400 = 2131099953;
        public static final int light_blue_A700 = 2131099954;
        public static final int light_green_100 = 2131099955;
        public static final int light_green_200 = 2131099956;
        public static final int light_green_300 = 2131099957;
        public static final int light_green_400 = 2131099958;
        public static final int light_green_50 = 2131099959;
        public static final int light_green_500 = 2131099960;
        public static final int light_green_600 = 2131099961;
        public static final int light_green_700 = 2131099962;
        public static final int light_green_800 = 2131099963;
        public static final int light_green_900 = 2131099964;
        public static final int light_green_A100 = 2131099965;
        public static final int light_green_A200 = 2131099966;
        public static final int light_green_A400 = 2131099967;
        public static final int light_green_A700 = 2131099968;
        public static final int lime_100 = 2131099969;
        public static final int lime_200 = 2131099970;
        public static final int lime_300 = 2131099971;
        public static final int lime_400 = 2131099972;
        public static final int lime_50 = 2131099973;
        public static final int lime_500 = 2131099974;
        public static final int lime_600 = 2131099975;
        public static final int lime_700 = 2131099976;
        public static final int lime_800 = 2131099977;
        public static final int lime_900 = 2131099978;
        public static final int lime_A100 = 2131099979;
        public static final int lime_A200 = 2131099980;
        public static final int lime_A400 = 2131099981;
        public static final int lime_A700 = 2131099982;
        public static final int orange_100 = 2131100070;
        public static final int orange_200 = 2131100071;
        public static final int orange_300 = 2131100072;
        public static final int orange_400 = 2131100073;
        public static final int orange_50 = 2131100074;
        public static final int orange_500 = 2131100075;
        public static final int orange_600 = 2131100076;
        public static final int orange_700 = 2131100077;
        public static final int orange_800 = 2131100078;
        public static final int orange_900 = 2131100079;
        public static final int orange_A100 = 2131100080;
        public static final int orange_A200 = 2131100081;
        public static final int orange_A400 = 2131100082;
        public static final int orange_A700 = 2131100083;
        public static final int pink_100 = 2131100084;
        public static final int pink_200 = 2131100085;
        public static final int pink_300 = 2131100086;
        public static final int pink_400 = 2131100087;
        public static final int pink_50 = 2131100088;
        public static final int pink_500 = 2131100089;
        public static final int pink_600 = 2131100090;
        public static final int pink_700 = 2131100091;
        public static final int pink_800 = 2131100092;
        public static final int pink_900 = 2131100093;
        public static final int pink_A100 = 2131100094;
        public static final int pink_A200 = 2131100095;
        public static final int pink_A400 = 2131100096;
        public static final int pink_A700 = 2131100097;
        public static final int primary = 2131100099;
        public static final int primary_dark = 2131100100;
        public static final int purple_100 = 2131100109;
        public static final int purple_200 = 2131100110;
        public static final int purple_300 = 2131100111;
        public static final int purple_400 = 2131100112;
        public static final int purple_50 = 2131100113;
        public static final int purple_500 = 2131100114;
        public static final int purple_600 = 2131100115;
        public static final int purple_700 = 2131100116;
        public static final int purple_800 = 2131100117;
        public static final int purple_900 = 2131100118;
        public static final int purple_A100 = 2131100119;
        public static final int purple_A200 = 2131100120;
        public static final int purple_A400 = 2131100121;
        public static final int purple_A700 = 2131100122;
        public static final int red_100 = 2131100124;
        public static final int red_200 = 2131100125;
        public static final int red_300 = 2131100126;
        public static final int red_400 = 2131100127;
        public static final int red_50 = 2131100128;
        public static final int red_500 = 2131100129;
        public static final int red_600 = 2131100130;
        public static final int red_700 = 2131100131;
        public static final int red_800 = 2131100132;
        public static final int red_900 = 2131100133;
        public static final int red_A100 = 2131100134;
        public static final int red_A200 = 2131100135;
        public static final int red_A400 = 2131100136;
        public static final int red_A700 = 2131100137;
        public static final int red_state = 2131100138;
        public static final int semi_trans_green_A100 = 2131100145;
        public static final int semi_transparent = 2131100146;
        public static final int teal_100 = 2131100153;
        public static final int teal_200 = 2131100154;
        public static final int teal_300 = 2131100155;
        public static final int teal_400 = 2131100156;
        public static final int teal_50 = 2131100157;
        public static final int teal_500 = 2131100158;
        public static final int teal_600 = 2131100159;
        public static final int teal_700 = 2131100160;
        public static final int teal_800 = 2131100161;
        public static final int teal_900 = 2131100162;
        public static final int teal_A100 = 2131100163;
        public static final int teal_A200 = 2131100164;
        public static final int teal_A400 = 2131100165;
        public static final int teal_A700 = 2131100166;
        public static final int transparent = 2131100171;
        public static final int white = 2131100172;
        public static final int yellow_100 = 2131100173;
        public static final int yellow_200 = 2131100174;
        public static final int yellow_300 = 2131100175;
        public static final int yellow_400 = 2131100176;
        public static final int yellow_50 = 2131100177;
        public static final int yellow_500 = 2131100178;
        public static final int yellow_600 = 2131100179;
        public static final int yellow_700 = 2131100180;
        public static final int yellow_800 = 2131100181;
        public static final int yellow_900 = 2131100182;
        public static final int yellow_A100 = 2131100183;
        public static final int yellow_A200 = 2131100184;
        public static final int yellow_A400 = 2131100185;
        public static final int yellow_A700 = 2131100186;

        private color() {
        }
    }

    public static final class dimen {
        public static final int barcode_reticle_corner_radius = 2131165271;
        public static final int barcode_reticle_stroke_width = 2131165272;
        public static final int common_margin = 2131165280;
        public static final int common_margin_and_half = 2131165281;
        public static final int common_margin_double = 2131165282;
        public static final int common_margin_half = 2131165283;
        public static final int common_margin_quarter = 2131165284;
        public static final int divider_height = 2131165344;
        public static final int list_item_spacing = 2131165364;
        public static final int list_item_spacing_half = 2131165365;
        public static final int text_extra_large = 2131165629;
        public static final int text_large = 2131165630;
        public static final int text_medium = 2131165631;
        public static final int text_min = 2131165632;
        public static final int text_small = 2131165633;
        public static final int toolbar_height = 2131165634;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int bg_border_bottom = 2131230809;
        public static final int ic_baseline_arrow_back_24 = 2131230855;
        public static final int ic_baseline_arrow_drop_down_24 = 2131230856;
        public static final int ic_baseline_close_24 = 2131230857;
        public static final int ic_baseline_edit_24 = 2131230858;
        public static final int ic_baseline_list_alt_24 = 2131230859;
        public static final int ic_baseline_settings_24 = 2131230861;
        public static final int ic_launcher_background = 2131230883;
        public static final int ic_launcher_foreground = 2131230884;
        public static final int ic_table_1 = 2131230905;
        public static final int ic_table_2 = 2131230906;
        public static final int ic_table_3 = 2131230907;
        public static final int ic_table_4 = 2131230908;
        public static final int ic_table_5 = 2131230909;
        public static final int ic_table_6 = 2131230910;

        private drawable() {
        }
    }

    public static final class id {
        public static final int btn_all_booking = 2131296386;
        public static final int btn_book = 2131296392;
        public static final int btn_close_time = 2131296398;
        public static final int btn_delete = 2131296404;
        public static final int btn_delete_booking = 2131296405;
        public static final int btn_duration_120 = 2131296414;
        public static final int btn_duration_180 = 2131296415;
        public static final int btn_duration_30 = 2131296416;
        public static final int btn_duration_60 = 2131296417;
        public static final int btn_duration_90 = 2131296418;
        public static final int btn_new_booking = 2131296426;
        public static final int btn_next_day = 2131296427;
        public static final int btn_open_time = 2131296428;
        public static final int btn_pick_date = 2131296435;
        public static final int btn_prev_day = 2131296436;
        public static final int btn_save = 2131296440;
        public static final int btn_save_booking = 2131296441;
        public static final int cl_cell = 2131296474;
        public static final int container = 2131296481;
        public static final int edit_comment = 2131296533;
        public static final int edit_default_duration = 2131296536;
        public static final int edit_guests = 2131296542;
        public static final int edit_name = 2131296544;
        public static final int edit_phone = 2131296547;
        public static final int edit_slot_step = 2131296552;
        public static final int empty_state = 2131296557;
        public static final int guideline2 = 2131296590;
        public static final int imageView = 2131296616;
        public static final int input_comment = 2131296624;
        public static final int input_default_duration = 2131296628;
        public static final int input_guests = 2131296630;
        public static final int input_name = 2131296631;
        public static final int input_phone = 2131296632;
        public static final int input_slot_step = 2131296635;
        public static final int iv_close = 2131296645;
        public static final int iv_header_icon = 2131296647;
        public static final int iv_table = 2131296651;
        public static final int layout_duration_presets = 2131296660;
        public static final int layout_future_bookings = 2131296661;
        public static final int layout_load_bar = 2131296662;
        public static final int layout_timeline = 2131296663;
        public static final int layout_work_hours = 2131296664;
        public static final int linear = 2131296669;
        public static final int list_booking = 2131296676;
        public static final int progress_bar = 2131296786;
        public static final int rv_booking = 2131296806;
        public static final int rv_halls = 2131296811;
        public static final int rv_list_table = 2131296814;
        public static final int scroll_content = 2131296829;
        public static final int settings_booking = 2131296850;
        public static final int tb = 2131296906;
        public static final int toolbar = 2131296938;
        public static final int tv = 2131296952;
        public static final int tv_change_date = 2131296971;
        public static final int tv_change_time = 2131296972;
        public static final int tv_comment = 2131296976;
        public static final int tv_conflict = 2131296977;
        public static final int tv_date = 2131296978;
        public static final int tv_duration_summary = 2131296986;
        public static final int tv_editor_subtitle = 2131296987;
        public static final int tv_editor_title = 2131296988;
        public static final int tv_empty = 2131296989;
        public static final int tv_future_empty = 2131296998;
        public static final int tv_future_subtitle = 2131296999;
        public static final int tv_future_title = 2131297000;
        public static final int tv_hall = 2131297001;
        public static final int tv_header = 2131297002;
        public static final int tv_hours_error = 2131297004;
        public static final int tv_meta = 2131297018;
        public static final int tv_month = 2131297019;
        public static final int tv_name = 2131297020;
        public static final int tv_phone = 2131297026;
        public static final int tv_select_hall = 2131297036;
        public static final int tv_selected = 2131297037;
        public static final int tv_status = 2131297039;
        public static final int tv_table = 2131297045;
        public static final int tv_table_num = 2131297046;
        public static final int tv_time = 2131297051;
        public static final int tv_timeline_subtitle = 2131297052;
        public static final int tv_timeline_title = 2131297053;
        public static final int tv_title = 2131297054;
        public static final int view_progress = 2131297077;

        private id() {
        }
    }

    public static final class layout {
        public static final int booking_details_dialog = 2131492909;
        public static final int booking_fragment_list = 2131492910;
        public static final int booking_fragment_map = 2131492911;
        public static final int booking_hall_dialog = 2131492912;
        public static final int booking_host_activity = 2131492913;
        public static final int booking_list_dialog = 2131492914;
        public static final int booking_settings_dialog = 2131492915;
        public static final int booking_table_dialog = 2131492916;
        public static final int holder_booking = 2131492955;
        public static final int holder_booking_future_item = 2131492956;
        public static final int holder_booking_hall = 2131492957;
        public static final int holder_booking_header = 2131492958;
        public static final int holder_booking_table = 2131492959;
        public static final int holder_booking_timeline_slot = 2131492960;
        public static final int holder_hall_map_cell = 2131492967;
        public static final int holder_spinner = 2131492975;
        public static final int holder_spinner_dropdown = 2131492976;

        private layout() {
        }
    }

    public static final class menu {
        public static final int menu_booking = 2131558402;

        private menu() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int S_S_table_S = 2131886087;
        public static final int S_table_S = 2131886088;
        public static final int all_booking = 2131886130;
        public static final int app_name = 2131886136;
        public static final int booking_comment = 2131886160;
        public static final int booking_conflict_exists = 2131886161;
        public static final int booking_conflict_suggestion = 2131886162;
        public static final int booking_dialog_empty_state = 2131886163;
        public static final int booking_dialog_title_create = 2131886164;
        public static final int booking_dialog_title_existing = 2131886165;
        public static final int booking_duration_summary = 2131886166;
        public static final int booking_duration_unavailable = 2131886167;
        public static final int booking_edit = 2131886168;
        public static final int booking_editor_edit_subtitle = 2131886169;
        public static final int booking_editor_edit_title = 2131886170;
        public static final int booking_editor_idle_subtitle = 2131886171;
        public static final int booking_editor_new_subtitle = 2131886172;
        public static final int booking_editor_new_title = 2131886173;
        public static final int booking_guest_required = 2131886174;
        public static final int booking_guests = 2131886175;
        public static final int booking_hall_dialog_empty = 2131886176;
        public static final int booking_hall_dialog_subtitle = 2131886177;
        public static final int booking_hall_dialog_title = 2131886178;
        public static final int booking_hall_fallback = 2131886179;
        public static final int booking_hall_selected = 2131886180;
        public static final int booking_hall_tables = 2131886181;
        public static final int booking_header_busy = 2131886182;
        public static final int booking_header_free = 2131886183;
        public static final int booking_header_next = 2131886184;
        public static final int booking_invalid_interval = 2131886185;
        public static final int booking_invalid_table = 2131886186;
        public static final int booking_lock_timeout = 2131886187;
        public static final int booking_meta_line = 2131886188;
        public static final int booking_next_day = 2131886189;
        public static final int booking_next_day_compact = 2131886190;
        public static final int booking_outside_working_hours = 2131886191;
        public static final int booking_phone_empty = 2131886192;
        public static final int booking_pick_interval = 2131886193;
        public static final int booking_prev_day = 2131886194;
        public static final int booking_prev_day_compact = 2131886195;
        public static final int booking_remove_invalid = 2131886196;
        public static final int booking_removed = 2131886197;
        public static final int booking_save = 2131886198;
        public static final int booking_save_changes = 2131886199;
        public static final int booking_save_new = 2131886200;
        public static final int booking_saved = 2131886201;
        public static final int booking_select_hall = 2131886202;
        public static final int booking_settings_default_duration = 2131886203;
        public static final int booking_settings_invalid = 2131886204;
        public static final int booking_settings_invalid_duration = 2131886205;
        public static final int booking_settings_invalid_hours = 2131886206;
        public static final int booking_settings_invalid_step = 2131886207;
        public static final int booking_settings_save = 2131886208;
        public static final int booking_settings_slot_step = 2131886209;
        public static final int booking_settings_subtitle = 2131886210;
        public static final int booking_settings_title = 2131886211;
        public static final int booking_settings_work_hours = 2131886212;
        public static final int booking_switch_to_new = 2131886213;
        public static final int booking_table_future_empty = 2131886214;
        public static final int booking_table_future_title = 2131886215;
        public static final int booking_table_title = 2131886216;
        public static final int booking_timeline_busy_with = 2131886217;
        public static final int booking_timeline_free = 2131886218;
        public static final int booking_timeline_selected = 2131886219;
        public static final int booking_timeline_subtitle_template = 2131886220;
        public static final int booking_timeline_title = 2131886221;
        public static final int change_time = 2131886247;
        public static final int data_remove_failed = 2131886283;
        public static final int data_save_failed = 2131886284;
        public static final int delete = 2131886287;
        public static final int enter_a_name_and_phone_number_to_reserve_a_table = 2131886322;
        public static final int font_family_black = 2131886354;
        public static final int font_family_condensed = 2131886355;
        public static final int font_family_light = 2131886356;
        public static final int font_family_medium = 2131886357;
        public static final int font_family_regular = 2131886358;
        public static final int font_family_thin = 2131886359;
        public static final int no_network_connection = 2131886501;
        public static final int not_found_hall = 2131886506;
        public static final int number_table_and_time_booking = 2131886515;
        public static final int person_name = 2131886544;
        public static final int phone = 2131886545;
        public static final int phone_hint = 2131886546;
        public static final int reserve = 2131886611;
        public static final int select_time = 2131886635;
        public static final int table_S = 2131886663;
        public static final int table_is_free = 2131886664;
        public static final int time_reserve = 2131886681;
        public static final int to_reserve = 2131886684;

        private string() {
        }
    }

    public static final class style {
        public static final int BookingTextInputEditText = 2131951869;
        public static final int BookingTextInputLayout = 2131951870;
        public static final int Theme_Booking = 2131952108;
        public static final int Theme_Booking_AppBarOverlay = 2131952109;
        public static final int Theme_Booking_NoActionBar = 2131952110;
        public static final int Theme_Booking_PopupOverlay = 2131952111;
        public static final int TimePickerDialogStyle = 2131952216;

        private style() {
        }
    }
}
