/*
 * Defines fixed integer identifiers grouped under two nested holders, StringIds and DrawableIds,
 * each field a public static final int with a literal initializer, with no methods or mutable
 * state anywhere. Because every initializer is a constant expression, the Java compiler copies the
 * number into each class that reads it, so a changed value only reaches callers once they are
 * recompiled, and any field can serve as a switch case label. The holders use disjoint ranges,
 * 2130837504 to 2130837968 for DrawableIds and 2131296256 to 2131296739 for StringIds, so a value
 * taken from one holder never matches a field of the other. Fields are declared in case-sensitive
 * name order, which in StringIds does not match numeric order, so a field's position does not
 * reliably tell its number.
 */
package com.mg.meteoearth;

/**
 * Only scopes the two holders: it declares no fields or methods of its own, so every lookup goes
 * through the nested name, as in ResourceIds.StringIds.app_name, and being final it cannot be
 * extended to hang further holders under its name.
 */
public final class ResourceIds {
    /**
     * Declarations here sort by character code, so uppercase letters (65 to 90) come before the
     * underscore (95) and the underscore before lowercase letters (97 to 122). Values ignore that
     * order and fall into runs that each climb by one: 2131296256 to 2131296364, 2131296365 to
     * 2131296410 for most capitalized names, 2131296411 to 2131296675 for the main lowercase
     * names, 2131296676 to 2131296697 for the paired _f1gender and _m2gender variants, and a mixed
     * top run from 2131296698 to 2131296739.
     */
    public static final class StringIds {
        /**
         * AdjustAppToken opens the top run at 2131296698, with AnalyticsPropertyID at 2131296699
         * and BUILD_TIME at 2131296700; the run then continues at fields scattered down the
         * holder, _none 2131296701, the abc_font_family names, the default and google_ names and
         * others, and ends at share_text 2131296739.
         */
        public static final int AdjustAppToken = 2131296698;
        public static final int AnalyticsPropertyID = 2131296699;
        /**
         * BUILD_TIME precedes Benchmark because their second characters compare as 'U' (85)
         * against 'e' (101), so an all-caps name lands ahead of a mixed-case name that starts with
         * the same letter.
         */
        public static final int BUILD_TIME = 2131296700;
        /**
         * Benchmark holds 2131296365, the first value of the capitalized run; from here to
         * WindGustSpeed each declaration adds one, so WindGustSpeed, the forty-sixth name, holds
         * 2131296365 + 45 = 2131296410. Since every value is written out literally, inserting a
         * name inside this block leaves the numbers of the surrounding fields unchanged.
         */
        public static final int Benchmark = 2131296365;
        public static final int City_Lights = 2131296366;
        public static final int ClimatePickerSunPrecAmountChartLegend = 2131296367;
        public static final int ClimatePickerSunPrecDaysChartLegend = 2131296368;
        public static final int ClimatePickerTemperatureChartLegend = 2131296369;
        public static final int ClimateView = 2131296370;
        public static final int Combine_Layers = 2131296371;
        public static final int Country_Borders = 2131296372;
        public static final int Cyclone = 2131296373;
        public static final int DailySunshine = 2131296374;
        public static final int Days = 2131296375;
        public static final int DaysUnit = 2131296376;
        public static final int Favorites = 2131296377;
        public static final int ForecastView = 2131296378;
        public static final int HoursUnit = 2131296379;
        public static final int Hurricane = 2131296380;
        public static final int HurricaneCategory = 2131296381;
        public static final int Location = 2131296382;
        /**
         * Each capitalized name with an Info partner sits one below that partner because the
         * partner's name extends it and sorts straight after it, as MeanDailySunshine 2131296383
         * and MeanDailySunshineInfo 2131296384, or PrecipitationAmount 2131296390 and
         * PrecipitationAmountInfo 2131296391.
         */
        public static final int MeanDailySunshine = 2131296383;
        public static final int MeanDailySunshineInfo = 2131296384;
        public static final int MinMaxTemperature = 2131296385;
        public static final int More = 2131296386;
        public static final int Network_Connection_Issue_Text = 2131296387;
        public static final int Network_Connection_Issue_Title = 2131296388;
        public static final int Playback_Speed = 2131296389;
        public static final int PrecipitationAmount = 2131296390;
        public static final int PrecipitationAmountInfo = 2131296391;
        public static final int PrecipitationDays = 2131296392;
        public static final int PrecipitationDaysInfo = 2131296393;
        /**
         * Quality_Level and its four suffixed forms hold 2131296394 through 2131296398 in spelling
         * order Extreme, High, Low, Medium, so Quality_Level_Extreme 2131296395 is below
         * Quality_Level_Low 2131296397; comparing these numbers orders the words alphabetically
         * and nothing more.
         */
        public static final int Quality_Level = 2131296394;
        public static final int Quality_Level_Extreme = 2131296395;
        public static final int Quality_Level_High = 2131296396;
        public static final int Quality_Level_Low = 2131296397;
        public static final int Quality_Level_Medium = 2131296398;
        public static final int Screencast = 2131296399;
        public static final int SeaSurfaceTemperature = 2131296400;
        /**
         * TemperatureMinMax 2131296401 lies far from MinMaxTemperature 2131296385 even though both
         * names use the same words, since only spelling order decides position within the
         * capitalized run.
         */
        public static final int TemperatureMinMax = 2131296401;
        public static final int TemperatureMinMaxInfo = 2131296402;
        public static final int TemperatureSeaSurface = 2131296403;
        public static final int TemperatureSeaSurfaceInfo = 2131296404;
        /**
         * TropicalCyclone 2131296405 and TropicalCycloneInfo 2131296406 come before
         * TropicalDepression 2131296407 and TropicalStorm 2131296408, and Typhoon follows at
         * 2131296409 because 'r' (114) sorts before 'y' (121) at the second letter.
         */
        public static final int TropicalCyclone = 2131296405;
        public static final int TropicalCycloneInfo = 2131296406;
        public static final int TropicalDepression = 2131296407;
        public static final int TropicalStorm = 2131296408;
        public static final int Typhoon = 2131296409;
        public static final int WindGustSpeed = 2131296410;
        /**
         * _none is declared between the capitalized names and the lowercase ones because the
         * underscore (95) falls after 'Z' (90) and before 'a' (97), yet its value 2131296701
         * belongs to the top run, right after BUILD_TIME 2131296700.
         */
        public static final int _none = 2131296701;
        /**
         * abc_action_bar_home_description holds 2131296256, the smallest value in this holder; the
         * lowest run climbs by one through several lowercase prefix groups spread down the file
         * and ends at store_picture_title 2131296364.
         */
        public static final int abc_action_bar_home_description = 2131296256;
        public static final int abc_action_bar_up_description = 2131296257;
        public static final int abc_action_menu_overflow_description = 2131296258;
        public static final int abc_action_mode_done = 2131296259;
        public static final int abc_activity_chooser_view_see_all = 2131296260;
        public static final int abc_activitychooserview_choose_application = 2131296261;
        /**
         * abc_capital_off and abc_capital_on hold 2131296262 and 2131296263, but the twelve
         * abc_font_family names declared next jump to the top run at 2131296702 through
         * 2131296713, after which abc_search_hint resumes the lowest run at 2131296264.
         */
        public static final int abc_capital_off = 2131296262;
        public static final int abc_capital_on = 2131296263;
        public static final int abc_font_family_body_1_material = 2131296702;
        public static final int abc_font_family_body_2_material = 2131296703;
        public static final int abc_font_family_button_material = 2131296704;
        public static final int abc_font_family_caption_material = 2131296705;
        public static final int abc_font_family_display_1_material = 2131296706;
        public static final int abc_font_family_display_2_material = 2131296707;
        public static final int abc_font_family_display_3_material = 2131296708;
        public static final int abc_font_family_display_4_material = 2131296709;
        public static final int abc_font_family_headline_material = 2131296710;
        public static final int abc_font_family_menu_material = 2131296711;
        public static final int abc_font_family_subhead_material = 2131296712;
        public static final int abc_font_family_title_material = 2131296713;
        public static final int abc_search_hint = 2131296264;
        public static final int abc_searchview_description_clear = 2131296265;
        public static final int abc_searchview_description_query = 2131296266;
        public static final int abc_searchview_description_search = 2131296267;
        public static final int abc_searchview_description_submit = 2131296268;
        public static final int abc_searchview_description_voice = 2131296269;
        public static final int abc_shareactionprovider_share_with = 2131296270;
        public static final int abc_shareactionprovider_share_with_application = 2131296271;
        public static final int abc_toolbar_collapse_description = 2131296272;
        /**
         * accept, at 2131296273, is the last name in this alphabetical stretch that belongs to the
         * lowest run; activate_premium_service on the next line opens the main run at 2131296411,
         * so two neighbouring declarations here differ by 138.
         */
        public static final int accept = 2131296273;
        /**
         * activate_premium_service 2131296411 is the first value of the main run, which climbs by
         * one through the names from here down to zoom 2131296675, skipping those placed in other
         * runs, such as com_crashlytics_android_build_id 2131296714 and the prefix groups that sit
         * in the lowest run.
         */
        public static final int activate_premium_service = 2131296411;
        public static final int active = 2131296412;
        public static final int active_until = 2131296413;
        public static final int add_to_favorits = 2131296414;
        public static final int ap_infotext = 2131296415;
        public static final int app_description = 2131296416;
        public static final int app_name = 2131296417;
        public static final int assigned_to_account = 2131296418;
        public static final int button_cancel = 2131296419;
        public static final int cancel = 2131296420;
        public static final int centerMyLocation = 2131296421;
        public static final int cloud_cover = 2131296422;
        public static final int code_accepted = 2131296423;
        public static final int code_accepted_details = 2131296424;
        public static final int code_not_accepted = 2131296425;
        public static final int code_not_accepted_details = 2131296426;
        /**
         * com_crashlytics_android_build_id sits in the top run at 2131296714, between
         * abc_font_family_title_material 2131296713 and defaultAdjustAppToken 2131296715, although
         * many declarations separate it from both.
         */
        public static final int com_crashlytics_android_build_id = 2131296714;
        /**
         * The base names of this prefix group climb from 2131296274 here to the tooltip_default
         * base at 2131296296 inside the lowest run, while every _f1gender and _m2gender variant
         * below lives in the separate run 2131296676 to 2131296697, so a variant is never adjacent
         * in value to its base.
         */
        public static final int com_facebook_device_auth_instructions = 2131296274;
        public static final int com_facebook_image_download_unknown_error = 2131296275;
        public static final int com_facebook_internet_permission_error_message = 2131296276;
        public static final int com_facebook_internet_permission_error_title = 2131296277;
        public static final int com_facebook_like_button_liked = 2131296278;
        public static final int com_facebook_like_button_not_liked = 2131296279;
        public static final int com_facebook_loading = 2131296280;
        public static final int com_facebook_loginview_cancel_action = 2131296281;
        public static final int com_facebook_loginview_log_in_button = 2131296282;
        public static final int com_facebook_loginview_log_in_button_continue = 2131296283;
        /**
         * Each variant pair takes two consecutive values with the _f1gender form even and the
         * _m2gender form odd, here 2131296678 and 2131296679, following the continue base at
         * 2131296283 only in name, not in number.
         */
        public static final int com_facebook_loginview_log_in_button_continue_f1gender = 2131296678;
        public static final int com_facebook_loginview_log_in_button_continue_m2gender = 2131296679;
        public static final int com_facebook_loginview_log_in_button_long = 2131296284;
        public static final int com_facebook_loginview_log_out_action = 2131296285;
        public static final int com_facebook_loginview_log_out_action_f1gender = 2131296680;
        public static final int com_facebook_loginview_log_out_action_m2gender = 2131296681;
        public static final int com_facebook_loginview_log_out_button = 2131296286;
        public static final int com_facebook_loginview_log_out_button_f1gender = 2131296682;
        public static final int com_facebook_loginview_log_out_button_m2gender = 2131296683;
        public static final int com_facebook_loginview_logged_in_as = 2131296287;
        public static final int com_facebook_loginview_logged_in_as_f1gender = 2131296684;
        public static final int com_facebook_loginview_logged_in_as_m2gender = 2131296685;
        public static final int com_facebook_loginview_logged_in_using_facebook = 2131296288;
        /**
         * This pair holds 2131296676 and 2131296677, the bottom of the variant run, although four
         * other pairs are declared above it; among the variant pairs it is the only one whose
         * value order differs from its declaration order.
         */
        public static final int com_facebook_loginview_logged_in_using_facebook_f1gender = 2131296676;
        public static final int com_facebook_loginview_logged_in_using_facebook_m2gender = 2131296677;
        /**
         * The send_button_text base is 2131296289 and its variants 2131296686 and 2131296687, an
         * offset of 397, while the share_button_text base 2131296290 maps to 2131296688, an offset
         * of 398, so no fixed offset turns a base value into its variant value.
         */
        public static final int com_facebook_send_button_text = 2131296289;
        public static final int com_facebook_send_button_text_f1gender = 2131296686;
        public static final int com_facebook_send_button_text_m2gender = 2131296687;
        public static final int com_facebook_share_button_text = 2131296290;
        public static final int com_facebook_share_button_text_f1gender = 2131296688;
        public static final int com_facebook_share_button_text_m2gender = 2131296689;
        public static final int com_facebook_smart_device_instructions = 2131296291;
        public static final int com_facebook_smart_device_instructions_or = 2131296292;
        public static final int com_facebook_smart_login_confirmation_cancel = 2131296293;
        public static final int com_facebook_smart_login_confirmation_cancel_f1gender = 2131296690;
        public static final int com_facebook_smart_login_confirmation_cancel_m2gender = 2131296691;
        public static final int com_facebook_smart_login_confirmation_continue_as = 2131296294;
        public static final int com_facebook_smart_login_confirmation_continue_as_f1gender = 2131296692;
        public static final int com_facebook_smart_login_confirmation_continue_as_m2gender = 2131296693;
        public static final int com_facebook_smart_login_confirmation_title = 2131296295;
        public static final int com_facebook_smart_login_confirmation_title_f1gender = 2131296694;
        public static final int com_facebook_smart_login_confirmation_title_m2gender = 2131296695;
        public static final int com_facebook_tooltip_default = 2131296296;
        public static final int com_facebook_tooltip_default_f1gender = 2131296696;
        public static final int com_facebook_tooltip_default_m2gender = 2131296697;
        /**
         * The fourteen common_google_play_services names run from 2131296297 to 2131296310 in name
         * order, continuing the lowest run straight after the tooltip_default base 2131296296, and
         * common_open_on_phone and the two signin texts carry it on to 2131296313.
         */
        public static final int common_google_play_services_enable_button = 2131296297;
        public static final int common_google_play_services_enable_text = 2131296298;
        public static final int common_google_play_services_enable_title = 2131296299;
        public static final int common_google_play_services_install_button = 2131296300;
        public static final int common_google_play_services_install_text = 2131296301;
        public static final int common_google_play_services_install_title = 2131296302;
        public static final int common_google_play_services_notification_ticker = 2131296303;
        public static final int common_google_play_services_unknown_issue = 2131296304;
        public static final int common_google_play_services_unsupported_text = 2131296305;
        public static final int common_google_play_services_update_button = 2131296306;
        public static final int common_google_play_services_update_text = 2131296307;
        public static final int common_google_play_services_update_title = 2131296308;
        public static final int common_google_play_services_updating_text = 2131296309;
        public static final int common_google_play_services_wear_update_text = 2131296310;
        public static final int common_open_on_phone = 2131296311;
        public static final int common_signin_button_text = 2131296312;
        public static final int common_signin_button_text_long = 2131296313;
        /**
         * create_calendar_message and create_calendar_title at 2131296314 and 2131296315, the four
         * debug_menu names at 2131296316 to 2131296319 and decline at 2131296320 are lowest-run
         * values declared among main-run names such as day_night 2131296427.
         */
        public static final int create_calendar_message = 2131296314;
        public static final int create_calendar_title = 2131296315;
        public static final int day_night = 2131296427;
        public static final int debug_menu_ad_information = 2131296316;
        public static final int debug_menu_creative_preview = 2131296317;
        public static final int debug_menu_title = 2131296318;
        public static final int debug_menu_troubleshooting = 2131296319;
        public static final int decline = 2131296320;
        /**
         * defaultAdjustAppToken 2131296715 and defaultPropertyId 2131296716 come before
         * default_web_client_id 2131296717 because uppercase 'A' (65) and 'P' (80) sort ahead of
         * the underscore (95); all three belong to the top run.
         */
        public static final int defaultAdjustAppToken = 2131296715;
        public static final int defaultPropertyId = 2131296716;
        public static final int default_web_client_id = 2131296717;
        public static final int delete_out_of_favorits = 2131296428;
        /**
         * The seventeen desc_ names hold 2131296429 through 2131296445, climbing by one in name
         * order, so desc_windchill, the last of them, is 2131296429 + 16.
         */
        public static final int desc_dewpoint = 2131296429;
        public static final int desc_ff = 2131296430;
        public static final int desc_humidity = 2131296431;
        public static final int desc_maxff = 2131296432;
        public static final int desc_prec_amaount = 2131296433;
        public static final int desc_prec_risk = 2131296434;
        public static final int desc_precipitation = 2131296435;
        public static final int desc_precipitation_prob = 2131296436;
        public static final int desc_precipitation_short = 2131296437;
        public static final int desc_pressure = 2131296438;
        public static final int desc_sun = 2131296439;
        public static final int desc_sunrise = 2131296440;
        public static final int desc_sunset = 2131296441;
        public static final int desc_sunshine = 2131296442;
        public static final int desc_temperature = 2131296443;
        public static final int desc_uvci = 2131296444;
        public static final int desc_windchill = 2131296445;
        public static final int device_is_already_assigned_to_a_different_user = 2131296446;
        public static final int device_now_associated_with_account = 2131296447;
        public static final int device_was_already_associated_with_you_user = 2131296448;
        public static final int device_was_reset_successfully = 2131296449;
        public static final int do_it = 2131296450;
        public static final int downlaod_failed = 2131296451;
        public static final int edit_favorits = 2131296452;
        public static final int error_open_screen_settings = 2131296453;
        /**
         * This field, firebase_database_url and gcm_defaultSenderId hold 2131296718 to 2131296720
         * in the top run, between default_web_client_id 2131296717 and google_account 2131296721,
         * while faq, feels, fps and the other names declared among them hold main-run values from
         * 2131296454 upward.
         */
        public static final int facebook_app_id = 2131296718;
        public static final int faq = 2131296454;
        public static final int feature_use = 2131296455;
        public static final int feels = 2131296456;
        public static final int firebase_database_url = 2131296719;
        public static final int for_more_information_see = 2131296457;
        public static final int fps = 2131296458;
        public static final int fullscreen = 2131296459;
        public static final int gcm_defaultSenderId = 2131296720;
        public static final int general = 2131296460;
        /**
         * The five google_ names hold 2131296721 to 2131296725 in the top run, and they sort ahead
         * of googleaccount_missing 2131296461 because the underscore (95) precedes 'a' (97) at the
         * seventh character.
         */
        public static final int google_account = 2131296721;
        public static final int google_api_key = 2131296722;
        public static final int google_app_id = 2131296723;
        public static final int google_crash_reporting_api_key = 2131296724;
        public static final int google_storage_bucket = 2131296725;
        public static final int googleaccount_missing = 2131296461;
        public static final int h = 2131296462;
        public static final int inactive = 2131296463;
        public static final int information = 2131296464;
        /**
         * layer holds 2131296465 and is followed by sixteen layer_ names at 2131296466 to
         * 2131296481; wherever a layer_ name has an _Info partner the partner is one higher, as
         * layer_Wind 2131296480 and layer_Wind_Info 2131296481, while layer_Footer_Info,
         * layer_NauticalData, layer_TropicalStorm and layer_Webcam stand alone.
         */
        public static final int layer = 2131296465;
        public static final int layer_CloudCover = 2131296466;
        public static final int layer_CloudCover_Info = 2131296467;
        public static final int layer_Current = 2131296468;
        public static final int layer_Current_Info = 2131296469;
        public static final int layer_Footer_Info = 2131296470;
        public static final int layer_Isobars = 2131296471;
        public static final int layer_Isobars_Info = 2131296472;
        public static final int layer_NauticalData = 2131296473;
        public static final int layer_Precipitation = 2131296474;
        public static final int layer_Precipitation_Info = 2131296475;
        public static final int layer_Temperature = 2131296476;
        public static final int layer_Temperature_Info = 2131296477;
        public static final int layer_TropicalStorm = 2131296478;
        public static final int layer_Webcam = 2131296479;
        public static final int layer_Wind = 2131296480;
        public static final int layer_Wind_Info = 2131296481;
        /**
         * The two lb_control_display names at 2131296321 and 2131296322 and the two
         * lb_guidedaction names at 2131296323 and 2131296324 belong to the lowest run, but the
         * twelve lb_guidedactions, lb_guidedbuttonactions and lb_guidedstep names after them jump
         * to the top run at 2131296726 to 2131296737.
         */
        public static final int lb_control_display_fast_forward_multiplier = 2131296321;
        public static final int lb_control_display_rewind_multiplier = 2131296322;
        public static final int lb_guidedaction_continue_title = 2131296323;
        public static final int lb_guidedaction_finish_title = 2131296324;
        public static final int lb_guidedactions_item_disabled_chevron_alpha = 2131296726;
        public static final int lb_guidedactions_item_disabled_description_text_alpha = 2131296727;
        public static final int lb_guidedactions_item_disabled_text_alpha = 2131296728;
        public static final int lb_guidedactions_item_enabled_chevron_alpha = 2131296729;
        public static final int lb_guidedactions_item_unselected_description_text_alpha = 2131296730;
        public static final int lb_guidedactions_item_unselected_text_alpha = 2131296731;
        public static final int lb_guidedactions_width_weight = 2131296732;
        public static final int lb_guidedactions_width_weight_two_panels = 2131296733;
        public static final int lb_guidedbuttonactions_width_weight = 2131296734;
        public static final int lb_guidedstep_height_weight = 2131296735;
        public static final int lb_guidedstep_height_weight_translucent = 2131296736;
        public static final int lb_guidedstep_keyline = 2131296737;
        /**
         * lb_media_player_error resumes the lowest run at 2131296325, one past
         * lb_guidedaction_finish_title 2131296324, even though twelve top-run names are declared
         * between them.
         */
        public static final int lb_media_player_error = 2131296325;
        public static final int lb_navigation_menu_contentDescription = 2131296326;
        public static final int lb_onboarding_accessibility_next = 2131296327;
        public static final int lb_onboarding_get_started = 2131296328;
        /**
         * The twenty-five lb_playback_controls names hold 2131296329 to 2131296353 in name order,
         * and lb_playback_time_separator plus the four lb_search_bar names carry the lowest run on
         * to 2131296358.
         */
        public static final int lb_playback_controls_closed_captioning_disable = 2131296329;
        public static final int lb_playback_controls_closed_captioning_enable = 2131296330;
        public static final int lb_playback_controls_fast_forward = 2131296331;
        public static final int lb_playback_controls_fast_forward_multiplier = 2131296332;
        public static final int lb_playback_controls_hidden = 2131296333;
        public static final int lb_playback_controls_high_quality_disable = 2131296334;
        public static final int lb_playback_controls_high_quality_enable = 2131296335;
        public static final int lb_playback_controls_more_actions = 2131296336;
        public static final int lb_playback_controls_pause = 2131296337;
        public static final int lb_playback_controls_picture_in_picture = 2131296338;
        public static final int lb_playback_controls_play = 2131296339;
        public static final int lb_playback_controls_repeat_all = 2131296340;
        public static final int lb_playback_controls_repeat_none = 2131296341;
        public static final int lb_playback_controls_repeat_one = 2131296342;
        public static final int lb_playback_controls_rewind = 2131296343;
        public static final int lb_playback_controls_rewind_multiplier = 2131296344;
        public static final int lb_playback_controls_shown = 2131296345;
        public static final int lb_playback_controls_shuffle_disable = 2131296346;
        public static final int lb_playback_controls_shuffle_enable = 2131296347;
        public static final int lb_playback_controls_skip_next = 2131296348;
        public static final int lb_playback_controls_skip_previous = 2131296349;
        public static final int lb_playback_controls_thumb_down = 2131296350;
        public static final int lb_playback_controls_thumb_down_outline = 2131296351;
        public static final int lb_playback_controls_thumb_up = 2131296352;
        public static final int lb_playback_controls_thumb_up_outline = 2131296353;
        public static final int lb_playback_time_separator = 2131296354;
        public static final int lb_search_bar_hint = 2131296355;
        public static final int lb_search_bar_hint_speech = 2131296356;
        public static final int lb_search_bar_hint_with_title = 2131296357;
        public static final int lb_search_bar_hint_with_title_speech = 2131296358;
        /**
         * localize_failed continues the main run at 2131296482, straight after layer_Wind_Info
         * 2131296481, passing over the lb_ names declared between them.
         */
        public static final int localize_failed = 2131296482;
        public static final int login_check = 2131296483;
        public static final int login_failed = 2131296484;
        public static final int main_menu = 2131296485;
        /**
         * The twenty-one mainview_ names hold 2131296486 through 2131296506 in name order, so
         * mainview_yes is 2131296486 + 20.
         */
        public static final int mainview_charts = 2131296486;
        public static final int mainview_color = 2131296487;
        public static final int mainview_current = 2131296488;
        public static final int mainview_imagesettings = 2131296489;
        public static final int mainview_lastupdate = 2131296490;
        public static final int mainview_location = 2131296491;
        public static final int mainview_maps = 2131296492;
        public static final int mainview_maxforecastimages = 2131296493;
        public static final int mainview_maximages = 2131296494;
        public static final int mainview_more = 2131296495;
        public static final int mainview_no = 2131296496;
        public static final int mainview_prectyperadar = 2131296497;
        public static final int mainview_radar = 2131296498;
        public static final int mainview_radarforecast = 2131296499;
        public static final int mainview_refreshing = 2131296500;
        public static final int mainview_sat = 2131296501;
        public static final int mainview_search = 2131296502;
        public static final int mainview_settings = 2131296503;
        public static final int mainview_system = 2131296504;
        public static final int mainview_weather = 2131296505;
        public static final int mainview_yes = 2131296506;
        public static final int manage_account = 2131296507;
        public static final int marketProblem = 2131296508;
        public static final int maximum = 2131296509;
        public static final int me_infotext = 2131296510;
        /**
         * messenger_send_button_text holds the lowest-run value 2131296359 although it is declared
         * between me_infotext 2131296510 and meteoearth_premium_feature_text 2131296511, which are
         * consecutive in the main run.
         */
        public static final int messenger_send_button_text = 2131296359;
        public static final int meteoearth_premium_feature_text = 2131296511;
        public static final int meteoearth_premium_feature_text_account = 2131296512;
        public static final int meteoearth_premium_feature_use = 2131296513;
        public static final int meteoearth_premium_plus4 = 2131296514;
        public static final int meteoearth_premium_title = 2131296515;
        public static final int meteogroupapps = 2131296516;
        public static final int mg_account = 2131296517;
        public static final int min = 2131296518;
        public static final int minimum = 2131296519;
        public static final int mode = 2131296520;
        public static final int must_reload = 2131296521;
        public static final int mw_infotext = 2131296522;
        public static final int myLocation = 2131296523;
        public static final int navigation = 2131296524;
        public static final int no = 2131296525;
        public static final int no_click_to_update = 2131296526;
        public static final int no_second_screen = 2131296527;
        public static final int no_tap_to_update = 2131296528;
        public static final int no_tropical_storms = 2131296529;
        public static final int not_signed_in = 2131296530;
        public static final int ok = 2131296531;
        public static final int optional_products = 2131296532;
        /**
         * orb_search_action holds 2131296360, one above messenger_send_button_text, while its
         * declared neighbours optional_products 2131296532 and payment_canceled_by_user 2131296533
         * are consecutive main-run values.
         */
        public static final int orb_search_action = 2131296360;
        public static final int payment_canceled_by_user = 2131296533;
        public static final int payment_done = 2131296534;
        public static final int payment_not_allowed = 2131296535;
        public static final int permission_rationale_access_contacts = 2131296536;
        public static final int permission_rationale_access_location = 2131296537;
        public static final int permission_rationale_access_phonestate = 2131296538;
        public static final int permission_rationale_access_storage = 2131296539;
        public static final int permission_rationale_account = 2131296540;
        public static final int permission_rationale_autolocation = 2131296541;
        public static final int permission_rationale_storage = 2131296542;
        /**
         * The eighteen pf_ names hold 2131296543 to 2131296560; pf_activate_premium_12 2131296544
         * sorts before pf_activate_premium_3 2131296545 because names compare character by
         * character and '1' (49) precedes '3' (51), so numeric suffixes do not sort by the number
         * they spell.
         */
        public static final int pf_activate = 2131296543;
        public static final int pf_activate_premium_12 = 2131296544;
        public static final int pf_activate_premium_3 = 2131296545;
        public static final int pf_detailedinfo = 2131296546;
        public static final int pf_layersettingswind_additional = 2131296547;
        public static final int pf_layersettingswind_detailed = 2131296548;
        public static final int pf_layersettingswind_header = 2131296549;
        public static final int pf_moredays_additional = 2131296550;
        public static final int pf_moredays_detailed = 2131296551;
        public static final int pf_moredays_header = 2131296552;
        public static final int pf_noads_additional = 2131296553;
        public static final int pf_noads_detailed = 2131296554;
        public static final int pf_noads_header = 2131296555;
        public static final int pf_reactivate_premium = 2131296556;
        public static final int pf_settings_additional = 2131296557;
        public static final int pf_settings_detailed = 2131296558;
        public static final int pf_settings_header = 2131296559;
        public static final int pf_title = 2131296560;
        public static final int picker = 2131296561;
        /**
         * The twenty-eight prefs_ names hold 2131296562 to 2131296589 in name order; a setting
         * with a _default partner usually sits one below it, as prefs_altitude 2131296563 and
         * prefs_altitude_default 2131296564.
         */
        public static final int prefs_about = 2131296562;
        public static final int prefs_altitude = 2131296563;
        public static final int prefs_altitude_default = 2131296564;
        public static final int prefs_current = 2131296565;
        public static final int prefs_current_default = 2131296566;
        public static final int prefs_disable_ads = 2131296567;
        public static final int prefs_disable_analytics = 2131296568;
        public static final int prefs_feature = 2131296569;
        public static final int prefs_help = 2131296570;
        public static final int prefs_levelwarning = 2131296571;
        public static final int prefs_levelwarning_default = 2131296572;
        public static final int prefs_newsinfo = 2131296573;
        public static final int prefs_notfication = 2131296574;
        public static final int prefs_precipitation = 2131296575;
        public static final int prefs_precipitation_default = 2131296576;
        public static final int prefs_premiumhide_default = 2131296577;
        public static final int prefs_pressure = 2131296578;
        public static final int prefs_pressure_default = 2131296579;
        public static final int prefs_system_settings = 2131296580;
        /**
         * Here the pattern reverses: prefs_temp_default 2131296581 comes before prefs_temperature
         * 2131296582, because after the shared prefs_temp the underscore (95) precedes 'e' (101),
         * so a _default value is not always its setting's value plus one.
         */
        public static final int prefs_temp_default = 2131296581;
        public static final int prefs_temperature = 2131296582;
        public static final int prefs_terms = 2131296583;
        public static final int prefs_warnings = 2131296584;
        public static final int prefs_warnings_default = 2131296585;
        public static final int prefs_warningsoff = 2131296586;
        public static final int prefs_weatherunits = 2131296587;
        public static final int prefs_wind = 2131296588;
        public static final int prefs_wind_default = 2131296589;
        /**
         * premium 2131296590, premium12 2131296591 and premium3 2131296592 follow the same
         * character-wise rule as the pf_ names, and premium_price12 2131296601 likewise sits below
         * premium_price3 2131296602.
         */
        public static final int premium = 2131296590;
        public static final int premium12 = 2131296591;
        public static final int premium3 = 2131296592;
        /**
         * premium_expireX 2131296594 sorts before premium_expired 2131296595 because uppercase 'X'
         * (88) precedes lowercase 'd' (100).
         */
        public static final int premium_expire1 = 2131296593;
        public static final int premium_expireX = 2131296594;
        public static final int premium_expired = 2131296595;
        public static final int premium_feature = 2131296596;
        public static final int premium_feature2 = 2131296597;
        public static final int premium_forecast = 2131296598;
        public static final int premium_forecast2 = 2131296599;
        public static final int premium_hide = 2131296600;
        public static final int premium_price12 = 2131296601;
        public static final int premium_price3 = 2131296602;
        public static final int premium_radar_forecast = 2131296603;
        public static final int premium_renew_now = 2131296604;
        public static final int private_policy = 2131296605;
        public static final int purchased_sent = 2131296606;
        public static final int pushmsg = 2131296607;
        public static final int recommend_mg_account = 2131296608;
        public static final int redeem_code = 2131296609;
        public static final int redeem_codename = 2131296610;
        public static final int redeem_conditions = 2131296611;
        public static final int redeem_description = 2131296612;
        public static final int remove_device_from_account = 2131296613;
        public static final int reset_failed = 2131296614;
        public static final int resetting_the_device_will_delete_account_credentials = 2131296615;
        public static final int review = 2131296616;
        public static final int reviewButton = 2131296617;
        public static final int rt_infotext = 2131296618;
        public static final int saveBattery = 2131296619;
        public static final int saveBatterySummary = 2131296620;
        public static final int search_cites = 2131296621;
        public static final int search_coordinates = 2131296622;
        public static final int search_edithint = 2131296623;
        public static final int search_elevation = 2131296624;
        public static final int search_empty = 2131296625;
        public static final int search_favorite_added = 2131296626;
        public static final int search_favorite_delete = 2131296627;
        public static final int search_favorites = 2131296628;
        /**
         * search_menu_title holds the lowest-run value 2131296361 while its declared neighbours
         * search_favorites 2131296628 and search_moreresults 2131296629 are consecutive in the
         * main run.
         */
        public static final int search_menu_title = 2131296361;
        public static final int search_moreresults = 2131296629;
        public static final int search_observation = 2131296630;
        public static final int search_points_of_Interest = 2131296631;
        public static final int search_previousresults = 2131296632;
        public static final int search_station = 2131296633;
        public static final int select_favorite = 2131296634;
        public static final int select_layer = 2131296635;
        public static final int selection = 2131296636;
        /**
         * share_subject 2131296738 and share_text 2131296739 end the top run and are the largest
         * values in this holder, whereas share_title 2131296637 and share_txt 2131296638 declared
         * right after them are main-run values.
         */
        public static final int share_subject = 2131296738;
        public static final int share_text = 2131296739;
        public static final int share_title = 2131296637;
        public static final int share_txt = 2131296638;
        public static final int sign_in_account = 2131296639;
        public static final int sign_off_account = 2131296640;
        public static final int signed_in = 2131296641;
        public static final int signin = 2131296642;
        public static final int status = 2131296643;
        /**
         * status_bar_notification_info_overflow 2131296362, store_picture_message 2131296363 and
         * store_picture_title 2131296364 close the lowest run; the next value, 2131296365, is
         * Benchmark near the top of the holder.
         */
        public static final int status_bar_notification_info_overflow = 2131296362;
        public static final int store_picture_message = 2131296363;
        public static final int store_picture_title = 2131296364;
        public static final int subscription = 2131296644;
        public static final int subscription_has_expired = 2131296645;
        public static final int success = 2131296646;
        public static final int switch_off_ads = 2131296647;
        public static final int three_d = 2131296648;
        public static final int too_many_devices = 2131296649;
        public static final int traffic = 2131296650;
        public static final int transfer_premium = 2131296651;
        public static final int tutorial = 2131296652;
        public static final int user_account = 2131296653;
        public static final int user_change_password = 2131296654;
        public static final int user_create_new_account = 2131296655;
        public static final int user_cred = 2131296656;
        public static final int user_forgot_password = 2131296657;
        public static final int user_password = 2131296658;
        public static final int user_register_this_device = 2131296659;
        public static final int user_status_premium = 2131296660;
        public static final int user_subscription_account = 2131296661;
        public static final int user_username = 2131296662;
        public static final int view_options = 2131296663;
        public static final int wallpaperChooseMapView = 2131296664;
        public static final int wallpaperOffsetScale = 2131296665;
        public static final int wallpaperOffsetScaleSummary = 2131296666;
        public static final int weather_current = 2131296667;
        public static final int weather_general = 2131296668;
        public static final int weather_link = 2131296669;
        public static final int talnelio_premium = 2131296670;
        public static final int whatsNew = 2131296671;
        public static final int wp_infotext = 2131296672;
        public static final int yes = 2131296673;
        public static final int you_could_not_be_located = 2131296674;
        /**
         * zoom, the last declaration, holds 2131296675, the top of the main run; the numbering
         * carries on at 2131296676 with the logged_in_using variant pair declared much earlier.
         */
        public static final int zoom = 2131296675;
    }

    /**
     * Values here start at 2130837504 and, apart from two fields, climb by one in declaration
     * order, which follows the same character-wise name order as StringIds; the largest value
     * 2130837968 lies 458288 below the smallest StringIds value 2131296256, so the holders never
     * overlap.
     */
    public static final class DrawableIds {
        /**
         * ab_info holds the starting value 2130837504, so along the climb a field's value is that
         * start plus its position: ab_settings, the fifth name, is 2130837504 + 4 = 2130837508.
         */
        public static final int ab_info = 2130837504;
        public static final int ab_info_selected = 2130837505;
        public static final int ab_location = 2130837506;
        public static final int ab_location_selected = 2130837507;
        public static final int ab_settings = 2130837508;
        public static final int ab_settings_selected = 2130837509;
        public static final int ab_share = 2130837510;
        public static final int ab_share_selected = 2130837511;
        /**
         * abc_ab_share_pack_mtrl_alpha at 2130837512 follows ab_share_selected at 2130837511
         * because the ab_ names sort ahead of the abc names, the underscore (95) preceding 'c'
         * (99) at the third character.
         */
        public static final int abc_ab_share_pack_mtrl_alpha = 2130837512;
        public static final int abc_action_bar_item_background_material = 2130837513;
        public static final int abc_btn_borderless_material = 2130837514;
        public static final int abc_btn_check_material = 2130837515;
        public static final int abc_btn_check_to_on_mtrl_000 = 2130837516;
        public static final int abc_btn_check_to_on_mtrl_015 = 2130837517;
        public static final int abc_btn_colored_material = 2130837518;
        public static final int abc_btn_default_mtrl_shape = 2130837519;
        public static final int abc_btn_radio_material = 2130837520;
        public static final int abc_btn_radio_to_on_mtrl_000 = 2130837521;
        public static final int abc_btn_radio_to_on_mtrl_015 = 2130837522;
        public static final int abc_btn_switch_to_on_mtrl_00001 = 2130837523;
        public static final int abc_btn_switch_to_on_mtrl_00012 = 2130837524;
        public static final int abc_cab_background_internal_bg = 2130837525;
        public static final int abc_cab_background_top_material = 2130837526;
        public static final int abc_cab_background_top_mtrl_alpha = 2130837527;
        public static final int abc_control_background_material = 2130837528;
        public static final int abc_dialog_material_background = 2130837529;
        public static final int abc_edit_text_material = 2130837530;
        public static final int abc_ic_ab_back_material = 2130837531;
        public static final int abc_ic_arrow_drop_right_black_24dp = 2130837532;
        public static final int abc_ic_clear_material = 2130837533;
        public static final int abc_ic_commit_search_api_mtrl_alpha = 2130837534;
        public static final int abc_ic_go_search_api_material = 2130837535;
        public static final int abc_ic_menu_copy_mtrl_am_alpha = 2130837536;
        public static final int abc_ic_menu_cut_mtrl_alpha = 2130837537;
        public static final int abc_ic_menu_overflow_material = 2130837538;
        public static final int abc_ic_menu_paste_mtrl_am_alpha = 2130837539;
        public static final int abc_ic_menu_selectall_mtrl_alpha = 2130837540;
        public static final int abc_ic_menu_share_mtrl_alpha = 2130837541;
        public static final int abc_ic_search_api_material = 2130837542;
        public static final int abc_ic_star_black_16dp = 2130837543;
        public static final int abc_ic_star_black_36dp = 2130837544;
        public static final int abc_ic_star_black_48dp = 2130837545;
        public static final int abc_ic_star_half_black_16dp = 2130837546;
        public static final int abc_ic_star_half_black_36dp = 2130837547;
        public static final int abc_ic_star_half_black_48dp = 2130837548;
        public static final int abc_ic_voice_search_api_material = 2130837549;
        public static final int abc_item_background_holo_dark = 2130837550;
        public static final int abc_item_background_holo_light = 2130837551;
        public static final int abc_list_divider_mtrl_alpha = 2130837552;
        public static final int abc_list_focused_holo = 2130837553;
        public static final int abc_list_longpressed_holo = 2130837554;
        public static final int abc_list_pressed_holo_dark = 2130837555;
        public static final int abc_list_pressed_holo_light = 2130837556;
        public static final int abc_list_selector_background_transition_holo_dark = 2130837557;
        public static final int abc_list_selector_background_transition_holo_light = 2130837558;
        public static final int abc_list_selector_disabled_holo_dark = 2130837559;
        public static final int abc_list_selector_disabled_holo_light = 2130837560;
        public static final int abc_list_selector_holo_dark = 2130837561;
        public static final int abc_list_selector_holo_light = 2130837562;
        public static final int abc_menu_hardkey_panel_mtrl_mult = 2130837563;
        public static final int abc_popup_background_mtrl_mult = 2130837564;
        public static final int abc_ratingbar_indicator_material = 2130837565;
        public static final int abc_ratingbar_material = 2130837566;
        public static final int abc_ratingbar_small_material = 2130837567;
        public static final int abc_scrubber_control_off_mtrl_alpha = 2130837568;
        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2130837569;
        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2130837570;
        public static final int abc_scrubber_primary_mtrl_alpha = 2130837571;
        public static final int abc_scrubber_track_mtrl_alpha = 2130837572;
        public static final int abc_seekbar_thumb_material = 2130837573;
        public static final int abc_seekbar_tick_mark_material = 2130837574;
        public static final int abc_seekbar_track_material = 2130837575;
        public static final int abc_spinner_mtrl_am_alpha = 2130837576;
        public static final int abc_spinner_textfield_background_material = 2130837577;
        public static final int abc_switch_thumb_material = 2130837578;
        public static final int abc_switch_track_mtrl_alpha = 2130837579;
        public static final int abc_tab_indicator_material = 2130837580;
        public static final int abc_tab_indicator_mtrl_alpha = 2130837581;
        public static final int abc_text_cursor_material = 2130837582;
        public static final int abc_text_select_handle_left_mtrl_dark = 2130837583;
        public static final int abc_text_select_handle_left_mtrl_light = 2130837584;
        public static final int abc_text_select_handle_middle_mtrl_dark = 2130837585;
        public static final int abc_text_select_handle_middle_mtrl_light = 2130837586;
        public static final int abc_text_select_handle_right_mtrl_dark = 2130837587;
        public static final int abc_text_select_handle_right_mtrl_light = 2130837588;
        public static final int abc_textfield_activated_mtrl_alpha = 2130837589;
        public static final int abc_textfield_default_mtrl_alpha = 2130837590;
        public static final int abc_textfield_search_activated_mtrl_alpha = 2130837591;
        public static final int abc_textfield_search_default_mtrl_alpha = 2130837592;
        public static final int abc_textfield_search_material = 2130837593;
        public static final int abc_vector_test = 2130837594;
        public static final int active_3d = 2130837595;
        public static final int add_active = 2130837596;
        public static final int add_fav = 2130837597;
        public static final int add_inactive = 2130837598;
        public static final int amazon_button_bg = 2130837599;
        public static final int amazon_button_bg_normal = 2130837600;
        public static final int amazon_button_bg_pressed = 2130837601;
        public static final int amazon_button_bg_selected = 2130837602;
        public static final int amazon_premium_background = 2130837603;
        public static final int amazon_seekbar_bg = 2130837604;
        public static final int amazon_seekbar_bg_selected = 2130837605;
        public static final int arrow_down = 2130837606;
        public static final int arrow_left = 2130837607;
        public static final int arrow_right = 2130837608;
        public static final int arrow_right_small = 2130837609;
        public static final int arrow_up = 2130837610;
        /**
         * back 2130837611, back_selector 2130837612 and backhome 2130837613 show a name that
         * extends another sorting right after it, with the underscore (95) placed ahead of 'h'
         * (104).
         */
        public static final int back = 2130837611;
        public static final int back_selector = 2130837612;
        public static final int backhome = 2130837613;
        public static final int bar_background = 2130837614;
        public static final int bg_actionbar = 2130837615;
        public static final int bg_button_premium_pressed = 2130837616;
        public static final int bg_button_premium_type_1 = 2130837617;
        public static final int bg_button_premium_type_2 = 2130837618;
        public static final int bg_button_premium_type_3 = 2130837619;
        public static final int bg_timebar = 2130837620;
        public static final int bg_tv_menu = 2130837621;
        public static final int black = 2130837622;
        public static final int blackline = 2130837623;
        public static final int blackshape = 2130837624;
        public static final int btn_background = 2130837625;
        public static final int button_climate = 2130837626;
        public static final int button_forecast = 2130837627;
        public static final int circle = 2130837628;
        public static final int circle_active = 2130837629;
        public static final int circle_mask = 2130837630;
        public static final int clickable = 2130837631;
        public static final int clickable_transparent = 2130837632;
        public static final int clock_big_hand = 2130837633;
        public static final int clock_face = 2130837634;
        public static final int clock_little_hand = 2130837635;
        public static final int collapse = 2130837636;
        public static final int com_facebook_auth_dialog_background = 2130837637;
        public static final int com_facebook_auth_dialog_cancel_background = 2130837638;
        public static final int com_facebook_auth_dialog_header_background = 2130837639;
        public static final int com_facebook_button_background = 2130837640;
        public static final int com_facebook_button_icon = 2130837641;
        public static final int com_facebook_button_icon_blue = 2130837642;
        public static final int com_facebook_button_icon_white = 2130837643;
        public static final int com_facebook_button_like_background = 2130837644;
        public static final int com_facebook_button_like_icon_selected = 2130837645;
        public static final int com_facebook_button_login_background = 2130837646;
        public static final int com_facebook_button_login_logo = 2130837647;
        public static final int com_facebook_button_login_silver_background = 2130837648;
        public static final int com_facebook_button_send_background = 2130837649;
        public static final int com_facebook_button_send_icon_blue = 2130837650;
        public static final int com_facebook_button_send_icon_white = 2130837651;
        public static final int com_facebook_close = 2130837652;
        public static final int com_facebook_favicon_blue = 2130837653;
        public static final int com_facebook_profile_picture_blank_portrait = 2130837654;
        public static final int com_facebook_profile_picture_blank_square = 2130837655;
        public static final int com_facebook_send_button_icon = 2130837656;
        public static final int com_facebook_tooltip_black_background = 2130837657;
        public static final int com_facebook_tooltip_black_bottomnub = 2130837658;
        public static final int com_facebook_tooltip_black_topnub = 2130837659;
        public static final int com_facebook_tooltip_black_xout = 2130837660;
        public static final int com_facebook_tooltip_blue_background = 2130837661;
        public static final int com_facebook_tooltip_blue_bottomnub = 2130837662;
        public static final int com_facebook_tooltip_blue_topnub = 2130837663;
        public static final int com_facebook_tooltip_blue_xout = 2130837664;
        public static final int common_full_open_on_phone = 2130837665;
        public static final int common_google_signin_btn_icon_dark = 2130837666;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837667;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837668;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2130837669;
        public static final int common_google_signin_btn_icon_disabled = 2130837670;
        public static final int common_google_signin_btn_icon_light = 2130837671;
        public static final int common_google_signin_btn_icon_light_focused = 2130837672;
        public static final int common_google_signin_btn_icon_light_normal = 2130837673;
        public static final int common_google_signin_btn_icon_light_normal_background = 2130837674;
        public static final int common_google_signin_btn_text_dark = 2130837675;
        public static final int common_google_signin_btn_text_dark_focused = 2130837676;
        public static final int common_google_signin_btn_text_dark_normal = 2130837677;
        public static final int common_google_signin_btn_text_dark_normal_background = 2130837678;
        public static final int common_google_signin_btn_text_disabled = 2130837679;
        public static final int common_google_signin_btn_text_light = 2130837680;
        public static final int common_google_signin_btn_text_light_focused = 2130837681;
        public static final int common_google_signin_btn_text_light_normal = 2130837682;
        public static final int common_google_signin_btn_text_light_normal_background = 2130837683;
        /**
         * compound_cloud1 at 2130837684 starts the compound_ names, which run through
         * compound_warn2 at 2130837740 in name order; the compound_noshadow_ names at 2130837699
         * to 2130837701 come before the compound_prec names because 'n' (110) precedes 'p' (112).
         */
        public static final int compound_cloud1 = 2130837684;
        public static final int compound_cloud2 = 2130837685;
        public static final int compound_cloud3 = 2130837686;
        public static final int compound_cloud4 = 2130837687;
        public static final int compound_cloud5 = 2130837688;
        public static final int compound_cloud6 = 2130837689;
        public static final int compound_fog = 2130837690;
        public static final int compound_moon1 = 2130837691;
        public static final int compound_moon2 = 2130837692;
        public static final int compound_moon3 = 2130837693;
        public static final int compound_moon4 = 2130837694;
        public static final int compound_moon5 = 2130837695;
        public static final int compound_moon6 = 2130837696;
        public static final int compound_moon7 = 2130837697;
        public static final int compound_moon8 = 2130837698;
        public static final int compound_noshadow_prec9199 = 2130837699;
        public static final int compound_noshadow_prec9399 = 2130837700;
        public static final int compound_noshadow_prec9599 = 2130837701;
        public static final int compound_prec1199 = 2130837702;
        public static final int compound_prec1991 = 2130837703;
        public static final int compound_prec1999 = 2130837704;
        public static final int compound_prec2291 = 2130837705;
        public static final int compound_prec2299 = 2130837706;
        public static final int compound_prec2991 = 2130837707;
        public static final int compound_prec2999 = 2130837708;
        public static final int compound_prec3399 = 2130837709;
        public static final int compound_prec3999 = 2130837710;
        public static final int compound_prec4491 = 2130837711;
        public static final int compound_prec4499 = 2130837712;
        public static final int compound_prec4991 = 2130837713;
        public static final int compound_prec4999 = 2130837714;
        public static final int compound_prec5599 = 2130837715;
        public static final int compound_prec5999 = 2130837716;
        public static final int compound_prec9191 = 2130837717;
        public static final int compound_prec9199 = 2130837718;
        public static final int compound_prec9299 = 2130837719;
        public static final int compound_prec9399 = 2130837720;
        public static final int compound_prec9491 = 2130837721;
        public static final int compound_prec9499 = 2130837722;
        public static final int compound_prec9599 = 2130837723;
        public static final int compound_prec9919 = 2130837724;
        public static final int compound_prec9929 = 2130837725;
        public static final int compound_prec9939 = 2130837726;
        public static final int compound_prec9949 = 2130837727;
        public static final int compound_prec9959 = 2130837728;
        public static final int compound_prec9991 = 2130837729;
        public static final int compound_prec9992 = 2130837730;
        public static final int compound_prec9993 = 2130837731;
        public static final int compound_prec9994 = 2130837732;
        public static final int compound_prec9995 = 2130837733;
        public static final int compound_prec9996 = 2130837734;
        public static final int compound_prec9997 = 2130837735;
        public static final int compound_prec9998 = 2130837736;
        public static final int compound_storm = 2130837737;
        public static final int compound_sun = 2130837738;
        public static final int compound_warn1 = 2130837739;
        public static final int compound_warn2 = 2130837740;
        public static final int control_forward = 2130837741;
        public static final int control_pause = 2130837742;
        public static final int control_play = 2130837743;
        public static final int control_rewind = 2130837744;
        public static final int delete_fav = 2130837745;
        public static final int divider = 2130837746;
        public static final int drawer_icon_ap = 2130837747;
        public static final int drawer_icon_mw = 2130837748;
        public static final int drawer_icon_rt = 2130837749;
        public static final int drawer_icon_wp = 2130837750;
        public static final int drehknopf = 2130837751;
        public static final int edit = 2130837752;
        public static final int edit_active = 2130837753;
        public static final int edit_inactive = 2130837754;
        public static final int empty_selector = 2130837755;
        public static final int expand = 2130837756;
        public static final int forward = 2130837757;
        public static final int googleg_disabled_color_18 = 2130837758;
        public static final int googleg_standard_color_18 = 2130837759;
        public static final int head_bar_clock = 2130837760;
        public static final int head_bar_info_inactive = 2130837761;
        public static final int head_bar_location_inactive = 2130837762;
        public static final int head_bar_search_inactive = 2130837763;
        public static final int head_bar_settings_inactive = 2130837764;
        public static final int head_bar_share_inactive = 2130837765;
        public static final int ic_action_search = 2130837766;
        public static final int ic_first_frame = 2130837767;
        public static final int ic_last_frame = 2130837768;
        public static final int ic_launcher = 2130837769;
        public static final int ic_menu_mylocation = 2130837770;
        public static final int ic_play = 2130837771;
        public static final int ic_warn_lev1 = 2130837772;
        public static final int ic_warn_lev2 = 2130837773;
        public static final int ic_warn_lev3 = 2130837774;
        public static final int icpause = 2130837775;
        /**
         * inactive3d 2130837776 comes before inactive_3d 2130837777 because '3' (51) precedes the
         * underscore (95); the two names differ only by that underscore, so mistyping one as the
         * other still compiles and yields the neighbouring value.
         */
        public static final int inactive3d = 2130837776;
        public static final int inactive_3d = 2130837777;
        public static final int inactive_light = 2130837778;
        public static final int info_active = 2130837779;
        public static final int info_inactive = 2130837780;
        public static final int jog_down = 2130837781;
        public static final int jog_down_arrow = 2130837782;
        public static final int jog_right = 2130837783;
        public static final int jog_right_arrow = 2130837784;
        public static final int last_frame = 2130837785;
        /**
         * Each layer_ pair lists _active before _inactive, since 'a' (97) precedes 'i' (105), so
         * the active value is one below the inactive one, as layer_cloud_active 2130837786 and
         * layer_cloud_inactive 2130837787; layer_webcam 2130837802 and layer_webcam_active
         * 2130837803 have no inactive partner, and layer_wind_active resumes the pairs at
         * 2130837804.
         */
        public static final int layer_cloud_active = 2130837786;
        public static final int layer_cloud_inactive = 2130837787;
        public static final int layer_current_active = 2130837788;
        public static final int layer_current_inactive = 2130837789;
        public static final int layer_isobar_active = 2130837790;
        public static final int layer_isobar_inactive = 2130837791;
        public static final int layer_precipitation_active = 2130837792;
        public static final int layer_precipitation_inactive = 2130837793;
        public static final int layer_storm_active = 2130837794;
        public static final int layer_storm_inactive = 2130837795;
        public static final int layer_sunshineduration_active = 2130837796;
        public static final int layer_sunshineduration_inactive = 2130837797;
        public static final int layer_temperature_active = 2130837798;
        public static final int layer_temperature_inactive = 2130837799;
        public static final int layer_watertemp_active = 2130837800;
        public static final int layer_watertemp_inactive = 2130837801;
        public static final int layer_webcam = 2130837802;
        public static final int layer_webcam_active = 2130837803;
        public static final int layer_wind_active = 2130837804;
        public static final int layer_wind_inactive = 2130837805;
        /**
         * The fifty lb_ names hold 2130837806 through 2130837855 in name order, so
         * lb_text_dot_two_small is 2130837806 + 49.
         */
        public static final int lb_action_bg = 2130837806;
        public static final int lb_action_bg_focused = 2130837807;
        public static final int lb_background = 2130837808;
        public static final int lb_card_foreground = 2130837809;
        public static final int lb_card_shadow_focused = 2130837810;
        public static final int lb_card_shadow_normal = 2130837811;
        public static final int lb_control_button_primary = 2130837812;
        public static final int lb_control_button_secondary = 2130837813;
        public static final int lb_headers_right_fading = 2130837814;
        public static final int lb_ic_actions_right_arrow = 2130837815;
        public static final int lb_ic_cc = 2130837816;
        public static final int lb_ic_fast_forward = 2130837817;
        public static final int lb_ic_fast_rewind = 2130837818;
        public static final int lb_ic_guidedactions_item_chevron = 2130837819;
        public static final int lb_ic_hq = 2130837820;
        public static final int lb_ic_in_app_search = 2130837821;
        public static final int lb_ic_loop = 2130837822;
        public static final int lb_ic_loop_one = 2130837823;
        public static final int lb_ic_more = 2130837824;
        public static final int lb_ic_nav_arrow = 2130837825;
        public static final int lb_ic_pause = 2130837826;
        public static final int lb_ic_pip = 2130837827;
        public static final int lb_ic_play = 2130837828;
        public static final int lb_ic_play_fit = 2130837829;
        public static final int lb_ic_playback_loop = 2130837830;
        public static final int lb_ic_replay = 2130837831;
        public static final int lb_ic_sad_cloud = 2130837832;
        public static final int lb_ic_search_mic = 2130837833;
        public static final int lb_ic_search_mic_out = 2130837834;
        public static final int lb_ic_shuffle = 2130837835;
        public static final int lb_ic_skip_next = 2130837836;
        public static final int lb_ic_skip_previous = 2130837837;
        public static final int lb_ic_stop = 2130837838;
        public static final int lb_ic_thumb_down = 2130837839;
        public static final int lb_ic_thumb_down_outline = 2130837840;
        public static final int lb_ic_thumb_up = 2130837841;
        public static final int lb_ic_thumb_up_outline = 2130837842;
        public static final int lb_in_app_search_bg = 2130837843;
        public static final int lb_in_app_search_shadow_focused = 2130837844;
        public static final int lb_in_app_search_shadow_normal = 2130837845;
        public static final int lb_onboarding_start_button_background = 2130837846;
        public static final int lb_playback_now_playing_bar = 2130837847;
        public static final int lb_playback_progress_bar = 2130837848;
        public static final int lb_search_orb = 2130837849;
        public static final int lb_selectable_item_rounded_rect = 2130837850;
        public static final int lb_speech_orb = 2130837851;
        public static final int lb_text_dot_one = 2130837852;
        public static final int lb_text_dot_one_small = 2130837853;
        public static final int lb_text_dot_two = 2130837854;
        public static final int lb_text_dot_two_small = 2130837855;
        /**
         * light_active 2130837856 and light_inactive 2130837857 precede lightning_active
         * 2130837858 because, after the shared light, the underscore (95) sorts before 'n' (110).
         */
        public static final int light_active = 2130837856;
        public static final int light_inactive = 2130837857;
        public static final int lightning_active = 2130837858;
        public static final int lightning_inactive = 2130837859;
        public static final int locator_inactive = 2130837860;
        public static final int low_level_active = 2130837861;
        public static final int low_level_inactive = 2130837862;
        public static final int mapengine_background = 2130837863;
        public static final int mapengine_info = 2130837864;
        public static final int mapengine_tb_link = 2130837865;
        public static final int mapgroup_background = 2130837866;
        public static final int mapmenu_background = 2130837867;
        public static final int mapmenu_blue = 2130837868;
        public static final int mapmenu_grey = 2130837869;
        public static final int mapmenu_transparent = 2130837870;
        public static final int masked_active = 2130837871;
        public static final int masked_inactive = 2130837872;
        public static final int me_logo = 2130837873;
        public static final int me_splash = 2130837874;
        public static final int messenger_bubble_large_blue = 2130837875;
        public static final int messenger_bubble_large_white = 2130837876;
        public static final int messenger_bubble_small_blue = 2130837877;
        public static final int messenger_bubble_small_white = 2130837878;
        public static final int messenger_button_blue_bg_round = 2130837879;
        public static final int messenger_button_blue_bg_selector = 2130837880;
        public static final int messenger_button_send_round_shadow = 2130837881;
        public static final int messenger_button_white_bg_round = 2130837882;
        public static final int messenger_button_white_bg_selector = 2130837883;
        public static final int mid_level_active = 2130837884;
        public static final int mid_level_inactive = 2130837885;
        public static final int moon = 2130837886;
        public static final int moonsmall = 2130837887;
        public static final int next_selector = 2130837888;
        public static final int no_network_warning = 2130837889;
        public static final int notification_action_background = 2130837890;
        public static final int notification_bg = 2130837891;
        public static final int notification_bg_low = 2130837892;
        public static final int notification_bg_low_normal = 2130837893;
        public static final int notification_bg_low_pressed = 2130837894;
        public static final int notification_bg_normal = 2130837895;
        public static final int notification_bg_normal_pressed = 2130837896;
        public static final int notification_icon_background = 2130837897;
        /**
         * notification_template_icon_bg and notification_template_icon_low_bg break the climb:
         * they hold 2130837967 and 2130837968, one and two above windarrow_circle 2130837966, the
         * last field declared, while notification_tile_bg on the following line picks the climb
         * back up at 2130837898, one past notification_icon_background 2130837897.
         */
        public static final int notification_template_icon_bg = 2130837967;
        public static final int notification_template_icon_low_bg = 2130837968;
        public static final int notification_tile_bg = 2130837898;
        public static final int notify_panel_notification_icon_bg = 2130837899;
        public static final int pause = 2130837900;
        public static final int pause_active = 2130837901;
        public static final int pf_screenshot_layersettingswind = 2130837902;
        public static final int pf_screenshot_moredays = 2130837903;
        public static final int pf_screenshot_noads = 2130837904;
        public static final int pf_screenshot_settings = 2130837905;
        public static final int picker_active = 2130837906;
        public static final int picker_inactive = 2130837907;
        public static final int play = 2130837908;
        public static final int player_color = 2130837909;
        public static final int pointer = 2130837910;
        public static final int powered_by_talnelio = 2130837911;
        public static final int premium_button = 2130837912;
        public static final int premium_button_selected = 2130837913;
        /**
         * premium_button 2130837912, premium_button_selected 2130837913 and premium_button_state
         * 2130837914 run in name order, 'l' (108) sorting before 't' (116) after the shared
         * premium_button_s.
         */
        public static final int premium_button_state = 2130837914;
        public static final int premium_popup = 2130837915;
        public static final int progress_bg_holo_light = 2130837916;
        public static final int progress_primary_holo_dark = 2130837917;
        public static final int progress_primary_holo_mapengine = 2130837918;
        public static final int progress_secondary_holo_light = 2130837919;
        public static final int pw_notification = 2130837920;
        public static final int resize = 2130837921;
        public static final int ripple = 2130837922;
        public static final int round_gray = 2130837923;
        public static final int roundblackshapewithwhiteborder = 2130837924;
        public static final int roundwhiteshape = 2130837925;
        public static final int scene_arrow = 2130837926;
        public static final int seekbar_background = 2130837927;
        public static final int seekbar_progress = 2130837928;
        public static final int seekbar_secondaryprogress = 2130837929;
        public static final int seekbar_style = 2130837930;
        public static final int seekbar_tumb = 2130837931;
        public static final int settings_active = 2130837932;
        public static final int settings_inactive = 2130837933;
        public static final int shadow_top = 2130837934;
        public static final int share = 2130837935;
        public static final int slider_button = 2130837936;
        public static final int speed_active = 2130837937;
        public static final int speed_inactive = 2130837938;
        public static final int start_selector = 2130837939;
        public static final int stop_selector = 2130837940;
        public static final int straptoright = 2130837941;
        public static final int sunbg = 2130837942;
        public static final int sym0 = 2130837943;
        public static final int tb_weather = 2130837944;
        public static final int temperatur_active = 2130837945;
        public static final int temperatur_inactive = 2130837946;
        public static final int timeseekbar = 2130837947;
        public static final int tooltip_frame_dark = 2130837948;
        public static final int tooltip_frame_light = 2130837949;
        /**
         * top_level_active 2130837950 and top_level_inactive 2130837951 follow the same
         * active-then-inactive pattern as the low_level and mid_level pairs declared earlier.
         */
        public static final int top_level_active = 2130837950;
        public static final int top_level_inactive = 2130837951;
        public static final int tv_banner = 2130837952;
        public static final int tv_menu = 2130837953;
        public static final int tv_navigate = 2130837954;
        public static final int tv_zoom = 2130837955;
        public static final int wallpaper = 2130837956;
        public static final int talnelio_link_banner = 2130837957;
        public static final int whiteline = 2130837958;
        public static final int widget_bg = 2130837959;
        public static final int widget_bg_normal = 2130837960;
        public static final int widget_bg_selected = 2130837961;
        public static final int widget_btn_bg = 2130837962;
        public static final int widget_btn_pressed = 2130837963;
        public static final int widget_preview = 2130837964;
        /**
         * windarrow 2130837965 and windarrow_circle 2130837966 end the climb; from ab_info at
         * 2130837504 to here the climb covers 463 consecutive values, and only the two
         * notification_template fields hold values above it.
         */
        public static final int windarrow = 2130837965;
        public static final int windarrow_circle = 2130837966;
    }
}
