/*
 * Declares a fixed table of named int identifiers, held as compile-time constants in the nested Id
 * class, for other code to read as Resources2.Id.<name>. There is no behaviour, no mutable state
 * and no required call order: every value is a static final int set from a hex literal. Because of
 * that, javac copies each value into every class that reads it, so a changed value reaches a
 * caller only once that caller is recompiled. All 432 values share the upper half 0x7f09, and
 * their lower half counts up by one per declaration from 0x0000 at ALT to 0x01af at yellow, so no
 * two names share a number.
 */
package unnamed;

/**
 * Identifier mappings used in resources.
 */
public final class Resources2 {

    /**
     * Being static, this nested class needs no Resources2 instance, and being final it cannot be
     * subclassed; its only members are the constants below. Each constant is a constant expression
     * and each value is distinct, so several of them can serve together as case labels in one
     * switch without a duplicate-label error. They can also appear in annotation arguments and in
     * other constant initializers, which plain static fields could not.
     */
    public static final class Id {

        /* @formatter:off */
        public static final int ALT                             = 0x7f090000;
        public static final int CTRL                            = 0x7f090001;
        public static final int FUNCTION                        = 0x7f090002;
        public static final int META                            = 0x7f090003;
        public static final int SHIFT                           = 0x7f090004;
        public static final int SYM                             = 0x7f090005;
        /**
         * The six all-uppercase names come first, which matches character-code order, where 'A' to
         * 'Z' sort before 'a' to 'z'. This first lowercase entry therefore takes slot six,
         * 0x7f090006. The same case-sensitive order appears elsewhere in the list, for example
         * blockerLevelGroup before blocker_settings_ads, since 'L' sorts before '_'.
         */
        public static final int action0                         = 0x7f090006;
        public static final int action_bar                      = 0x7f090007;
        public static final int action_bar_activity_content     = 0x7f090008;
        public static final int action_bar_container            = 0x7f090009;
        public static final int action_bar_root                 = 0x7f09000a;
        public static final int action_bar_spinner              = 0x7f09000b;
        public static final int action_bar_subtitle             = 0x7f09000c;
        public static final int action_bar_title                = 0x7f09000d;
        public static final int action_container                = 0x7f09000e;
        public static final int action_context_bar              = 0x7f09000f;
        public static final int action_divider                  = 0x7f090010;
        public static final int action_image                    = 0x7f090011;
        public static final int action_menu_divider             = 0x7f090012;
        public static final int action_menu_presenter           = 0x7f090013;
        public static final int action_mode_bar                 = 0x7f090014;
        public static final int action_mode_bar_stub            = 0x7f090015;
        public static final int action_mode_close_button        = 0x7f090016;
        public static final int action_text                     = 0x7f090017;
        /**
         * This name sorts after action_text (0x7f090017) because '_' has a smaller character code
         * than 's', so every action_ name precedes it. The result is 0x7f090018, slot 24. The
         * neighbouring value is one higher only because of that ordering; the two names are
         * otherwise unrelated numerically.
         */
        public static final int actions                         = 0x7f090018;
        public static final int activity_chooser_view_content   = 0x7f090019;
        public static final int activity_edit_screenshot        = 0x7f09001a;
        public static final int add                             = 0x7f09001b;
        /**
         * The add_email_ run starts one slot after the bare add (0x7f09001b), at 0x7f09001c, and
         * ends at add_email_toolbar, 0x7f090020. Names that share a prefix form a contiguous block
         * here only because nothing else sorts between them; the numbers encode no grouping.
         */
        public static final int add_email_email                 = 0x7f09001c;
        public static final int add_email_email_progress        = 0x7f09001d;
        public static final int add_email_email_submit          = 0x7f09001e;
        public static final int add_email_skip                  = 0x7f09001f;
        public static final int add_email_toolbar               = 0x7f090020;
        public static final int address_bar_clear               = 0x7f090021;
        public static final int address_bar_lock                = 0x7f090022;
        public static final int address_bar_menu                = 0x7f090023;
        public static final int address_bar_progress            = 0x7f090024;
        public static final int address_bar_tab_count           = 0x7f090025;
        public static final int address_bar_tabs                = 0x7f090026;
        public static final int address_bar_url                 = 0x7f090027;
        public static final int adjust_height                   = 0x7f090028;
        public static final int adjust_width                    = 0x7f090029;
        /**
         * The capital T in alertTitle sorts before the lowercase l of all, so this entry holds
         * 0x7f09002a and all follows at 0x7f09002b. A case-insensitive sort would give the same
         * pair a different order, which is one reason the offsets cannot be predicted from names
         * alone.
         */
        public static final int alertTitle                      = 0x7f09002a;
        public static final int all                             = 0x7f09002b;
        public static final int always                          = 0x7f09002c;
        public static final int async                           = 0x7f09002d;
        public static final int auto                            = 0x7f09002e;
        public static final int auto_complete_list              = 0x7f09002f;
        public static final int beginning                       = 0x7f090030;
        public static final int blocked_list_toolbar            = 0x7f090031;
        public static final int blockerLevelGroup               = 0x7f090032;
        public static final int blocker_settings_ads            = 0x7f090033;
        public static final int blocker_settings_analytics      = 0x7f090034;
        public static final int blocker_settings_content        = 0x7f090035;
        public static final int blocker_settings_social         = 0x7f090036;
        public static final int blocker_settings_toolbar        = 0x7f090037;
        public static final int blocking                        = 0x7f090038;
        public static final int blue                            = 0x7f090039;
        public static final int bottom                          = 0x7f09003a;
        public static final int bottomPanel                     = 0x7f09003b;
        public static final int browser_address_bar             = 0x7f09003c;
        public static final int browser_app_bar                 = 0x7f09003d;
        public static final int browser_error_container         = 0x7f09003e;
        public static final int browser_tab_background          = 0x7f09003f;
        public static final int browser_tab_switcher            = 0x7f090040;
        public static final int browser_video_container         = 0x7f090041;
        public static final int browser_web_container           = 0x7f090042;
        /**
         * The value follows position, not spelling. This name sits between browser_web_container
         * (0x7f090042) and buttonPanel (0x7f090044), so it holds 0x7f090043, although by its first
         * letter it would sort among the names that start with i or l. Any lookup that assumes
         * alphabetical order of names matches numeric order fails on this entry.
         */
        public static final int jalvibex_invisible_view           = 0x7f090043;
        public static final int buttonPanel                     = 0x7f090044;
        public static final int button_blocked                  = 0x7f090045;
        public static final int button_error_dns_refresh        = 0x7f090046;
        public static final int button_error_internet_refresh   = 0x7f090047;
        public static final int button_forward                  = 0x7f090048;
        public static final int button_get_pv                   = 0x7f090049;
        public static final int button_new_tab                  = 0x7f09004a;
        public static final int button_no                       = 0x7f09004b;
        public static final int button_report_issue             = 0x7f09004c;
        public static final int button_save_images              = 0x7f09004d;
        public static final int button_share                    = 0x7f09004e;
        public static final int button_update_pv                = 0x7f09004f;
        public static final int button_yes                      = 0x7f090050;
        public static final int cancel_action                   = 0x7f090051;
        public static final int center                          = 0x7f090052;
        public static final int center_horizontal               = 0x7f090053;
        public static final int center_vertical                 = 0x7f090054;
        public static final int checkbox                        = 0x7f090055;
        public static final int chronometer                     = 0x7f090056;
        /**
         * The clear and clear_all pair shows the prefix rule once more: the shorter name sorts
         * first. So clear is 0x7f090057 (slot 87) and clear_all is 0x7f090058. Subtracting the
         * base 0x7f090000 from any constant gives its slot directly, here 0x57 = 87.
         */
        public static final int clear                           = 0x7f090057;
        public static final int clear_all                       = 0x7f090058;
        public static final int clip_horizontal                 = 0x7f090059;
        public static final int clip_vertical                   = 0x7f09005a;
        public static final int close_tabs                      = 0x7f09005b;
        public static final int collapseActionView              = 0x7f09005c;
        public static final int colorsGroup                     = 0x7f09005d;
        public static final int container                       = 0x7f09005e;
        public static final int contentContainer                = 0x7f09005f;
        public static final int contentFragment                 = 0x7f090060;
        public static final int contentPanel                    = 0x7f090061;
        public static final int continueButton                  = 0x7f090062;
        public static final int coordinator                     = 0x7f090063;
        public static final int coordinator_layout_tabs         = 0x7f090064;
        public static final int criticalLevelGroup              = 0x7f090065;
        public static final int custom                          = 0x7f090066;
        public static final int customPanel                     = 0x7f090067;
        public static final int dark                            = 0x7f090068;
        public static final int date                            = 0x7f090069;
        public static final int decor_content_parent            = 0x7f09006a;
        public static final int default_activity_button         = 0x7f09006b;
        public static final int delimiter                       = 0x7f09006c;
        public static final int description                     = 0x7f09006d;
        public static final int design_bottom_sheet             = 0x7f09006e;
        public static final int design_menu_item_action_area    = 0x7f09006f;
        /**
         * This is the longest name in its run, and it pushes past the aligned column without
         * changing anything. Its value, 0x7f090070, is exactly one above
         * design_menu_item_action_area, so the stub and the area it pairs with by name are
         * adjacent numbers.
         */
        public static final int design_menu_item_action_area_stub = 0x7f090070;
        public static final int design_menu_item_text           = 0x7f090071;
        public static final int design_navigation_view          = 0x7f090072;
        public static final int disableHome                     = 0x7f090073;
        public static final int drawingView                     = 0x7f090074;
        public static final int editContainer                   = 0x7f090075;
        public static final int editScreenshot                  = 0x7f090076;
        public static final int edit_query                      = 0x7f090077;
        public static final int email                           = 0x7f090078;
        public static final int end                             = 0x7f090079;
        public static final int end_padder                      = 0x7f09007a;
        public static final int enterAlways                     = 0x7f09007b;
        public static final int enterAlwaysCollapsed            = 0x7f09007c;
        public static final int errorContainer                  = 0x7f09007d;
        public static final int errorInfo                       = 0x7f09007e;
        public static final int exitUntilCollapsed              = 0x7f09007f;
        public static final int expand_activities_button        = 0x7f090080;
        public static final int expanded_menu                   = 0x7f090081;
        /**
         * The fill, fill_horizontal and fill_vertical names take three consecutive values,
         * 0x7f090082 to 0x7f090084. In the same way, center, center_horizontal and center_vertical
         * took 0x7f090052 to 0x7f090054, and clip_horizontal and clip_vertical took 0x7f090059 and
         * 0x7f09005a.
         */
        public static final int fill                            = 0x7f090082;
        public static final int fill_horizontal                 = 0x7f090083;
        public static final int fill_vertical                   = 0x7f090084;
        public static final int fixed                           = 0x7f090085;
        public static final int forever                         = 0x7f090086;
        public static final int ghost_view                      = 0x7f090087;
        public static final int green                           = 0x7f090088;
        public static final int highLevelGroup                  = 0x7f090089;
        public static final int home                            = 0x7f09008a;
        public static final int homeAsUp                        = 0x7f09008b;
        public static final int icon                            = 0x7f09008c;
        public static final int icon_group                      = 0x7f09008d;
        public static final int icon_only                       = 0x7f09008e;
        public static final int ifRoom                          = 0x7f09008f;
        public static final int image                           = 0x7f090090;
        public static final int imageContainer                  = 0x7f090091;
        public static final int image_lock_not_secure           = 0x7f090092;
        public static final int image_lock_secure               = 0x7f090093;
        public static final int image_save_images               = 0x7f090094;
        public static final int image_selection_check           = 0x7f090095;
        /**
         * The two image_shutter_ entries are consecutive, 0x7f090096 and 0x7f090097, so
         * image_shutter_1 + 1 equals image_shutter_2. They are separate from the bare shutter_1
         * and shutter_2 further down, whose values differ by 0xa4 (164) slots.
         */
        public static final int image_shutter_1                 = 0x7f090096;
        public static final int image_shutter_2                 = 0x7f090097;
        public static final int image_view                      = 0x7f090098;
        public static final int images_save                     = 0x7f090099;
        public static final int images_toolbar                  = 0x7f09009a;
        public static final int import_all_images               = 0x7f09009b;
        public static final int import_learn_more               = 0x7f09009c;
        public static final int info                            = 0x7f09009d;
        public static final int inputEdit                       = 0x7f09009e;
        public static final int install_dialog_close            = 0x7f09009f;
        public static final int issueTypesPanel                 = 0x7f0900a0;
        public static final int italic                          = 0x7f0900a1;
        public static final int item_touch_helper_previous_elevation = 0x7f0900a2;
        public static final int largeLabel                      = 0x7f0900a3;
        public static final int layout_secure_content           = 0x7f0900a4;
        public static final int layout_secure_status            = 0x7f0900a5;
        public static final int left                            = 0x7f0900a6;
        public static final int light                           = 0x7f0900a7;
        /**
         * line1 and line3 hold adjacent values, 0x7f0900a8 and 0x7f0900a9. A digit in a name is
         * not an offset: line3 - line1 is 1, not 2, and no constant sits between them.
         */
        public static final int line1                           = 0x7f0900a8;
        public static final int line3                           = 0x7f0900a9;
        public static final int list                            = 0x7f0900aa;
        public static final int listMode                        = 0x7f0900ab;
        public static final int list_item                       = 0x7f0900ac;
        public static final int loadingContainer                = 0x7f0900ad;
        public static final int loadingLabel                    = 0x7f0900ae;
        public static final int login_code                      = 0x7f0900af;
        public static final int login_code_container            = 0x7f0900b0;
        public static final int login_code_email                = 0x7f0900b1;
        /**
         * Extra spaces before the equals sign here and on the next line only change alignment.
         * login_code_progress is 0x7f0900b2 and login_code_submit is 0x7f0900b3, continuing the
         * login_code_ run that began at 0x7f0900af.
         */
        public static final int login_code_progress            = 0x7f0900b2;
        public static final int login_code_submit              = 0x7f0900b3;
        public static final int login_email                     = 0x7f0900b4;
        public static final int login_email_container           = 0x7f0900b5;
        public static final int login_email_progress            = 0x7f0900b6;
        public static final int login_email_submit              = 0x7f0900b7;
        public static final int login_toolbar                   = 0x7f0900b8;
        public static final int lottie_layer_name               = 0x7f0900b9;
        public static final int lowLevelGroup                   = 0x7f0900ba;
        public static final int masked                          = 0x7f0900bb;
        public static final int media_actions                   = 0x7f0900bc;
        public static final int message                         = 0x7f0900bd;
        public static final int middle                          = 0x7f0900be;
        public static final int middleLevelGroup                = 0x7f0900bf;
        public static final int mini                            = 0x7f0900c0;
        public static final int multiply                        = 0x7f0900c1;
        public static final int navigation_header_container     = 0x7f0900c2;
        public static final int negativeButton                  = 0x7f0900c3;
        public static final int never                           = 0x7f0900c4;
        public static final int none                            = 0x7f0900c5;
        public static final int normal                          = 0x7f0900c6;
        public static final int notification_background         = 0x7f0900c7;
        public static final int notification_main_column        = 0x7f0900c8;
        /**
         * This entry, 0x7f0900c9, follows notification_main_column (0x7f0900c8) because the
         * shorter name sorts first. The next block, onboarding_, runs from 0x7f0900ca to
         * 0x7f0900d1, eight values.
         */
        public static final int notification_main_column_container = 0x7f0900c9;
        public static final int onboarding_button_container     = 0x7f0900ca;
        public static final int onboarding_create_pin           = 0x7f0900cb;
        public static final int onboarding_description          = 0x7f0900cc;
        public static final int onboarding_image                = 0x7f0900cd;
        public static final int onboarding_splash               = 0x7f0900ce;
        public static final int onboarding_tab_indicator        = 0x7f0900cf;
        public static final int onboarding_title                = 0x7f0900d0;
        public static final int onboarding_view_pager           = 0x7f0900d1;
        public static final int parallax                        = 0x7f0900d2;
        public static final int parentPanel                     = 0x7f0900d3;
        public static final int parent_matrix                   = 0x7f0900d4;
        /**
         * The paywall_ block is the largest contiguous prefix run: twenty-four entries, from
         * 0x7f0900d5 here to paywall_view_pager at 0x7f0900ec. Within it the sub-prefixes (app_,
         * main_, subscription_, terms) follow character order too, as does every other block.
         */
        public static final int paywall_app_description         = 0x7f0900d5;
        public static final int paywall_app_icon                = 0x7f0900d6;
        public static final int paywall_app_name                = 0x7f0900d7;
        public static final int paywall_app_premium             = 0x7f0900d8;
        public static final int paywall_error_close             = 0x7f0900d9;
        public static final int paywall_main_description        = 0x7f0900da;
        public static final int paywall_main_icon               = 0x7f0900db;
        public static final int paywall_main_title              = 0x7f0900dc;
        public static final int paywall_purchase_progress       = 0x7f0900dd;
        public static final int paywall_show_subscriptions      = 0x7f0900de;
        public static final int paywall_submit_support          = 0x7f0900df;
        public static final int paywall_subscribe               = 0x7f0900e0;
        public static final int paywall_subscription_container  = 0x7f0900e1;
        public static final int paywall_subscription_description = 0x7f0900e2;
        public static final int paywall_subscription_expired    = 0x7f0900e3;
        public static final int paywall_subscription_lifetime   = 0x7f0900e4;
        public static final int paywall_subscription_monthly    = 0x7f0900e5;
        public static final int paywall_subscription_scrim      = 0x7f0900e6;
        public static final int paywall_subscription_yearly     = 0x7f0900e7;
        public static final int paywall_terms                   = 0x7f0900e8;
        public static final int paywall_terms_accept            = 0x7f0900e9;
        public static final int paywall_terms_description       = 0x7f0900ea;
        public static final int paywall_toolbar                 = 0x7f0900eb;
        public static final int paywall_view_pager              = 0x7f0900ec;
        /**
         * The bare pin at 0x7f0900ed sorts before every pin_ name. pin_action then takes
         * 0x7f0900ee, and the ten digit buttons start right after it.
         */
        public static final int pin                             = 0x7f0900ed;
        public static final int pin_action                      = 0x7f0900ee;
        /**
         * pin_button_0 through pin_button_9 occupy ten consecutive values, 0x7f0900ef to
         * 0x7f0900f8. So pin_button_0 + 7 gives 0x7f0900f6, which equals pin_button_7. That holds
         * only while no constant is declared among them. pin_button_fingerprint follows at
         * 0x7f0900f9, just past the digit run, so pin_button_0 + 10 lands on it rather than on a
         * digit.
         */
        public static final int pin_button_0                    = 0x7f0900ef;
        public static final int pin_button_1                    = 0x7f0900f0;
        public static final int pin_button_2                    = 0x7f0900f1;
        public static final int pin_button_3                    = 0x7f0900f2;
        public static final int pin_button_4                    = 0x7f0900f3;
        public static final int pin_button_5                    = 0x7f0900f4;
        public static final int pin_button_6                    = 0x7f0900f5;
        public static final int pin_button_7                    = 0x7f0900f6;
        public static final int pin_button_8                    = 0x7f0900f7;
        public static final int pin_button_9                    = 0x7f0900f8;
        public static final int pin_button_fingerprint          = 0x7f0900f9;
        public static final int pin_container                   = 0x7f0900fa;
        public static final int pin_delete                      = 0x7f0900fb;
        public static final int pin_dot_container               = 0x7f0900fc;
        public static final int pin_logo                        = 0x7f0900fd;
        public static final int pin_pad_container               = 0x7f0900fe;
        public static final int pin_settings_fingerprint_container = 0x7f0900ff;
        /**
         * The lower half passes 0x00ff here. pin_settings_fingerprint_container ended the first
         * 256 slots at 0x7f0900ff, and this constant opens the next at 0x7f090100, a plain carry
         * with no gap. A range test written as value <= 0x7f0900ff would stop one short of this
         * entry and miss every constant after it.
         */
        public static final int pin_settings_pin_container      = 0x7f090100;
        public static final int pin_settings_pin_timeout_container = 0x7f090101;
        public static final int pin_settings_set_pin            = 0x7f090102;
        public static final int pin_settings_toolbar            = 0x7f090103;
        public static final int pin_settings_use_fingerprint    = 0x7f090104;
        public static final int pin_settings_use_pin            = 0x7f090105;
        public static final int pin_settings_use_timeout        = 0x7f090106;
        public static final int pin_skip                        = 0x7f090107;
        public static final int pin_transition_error            = 0x7f090108;
        public static final int pin_transition_normal           = 0x7f090109;
        public static final int positiveButton                  = 0x7f09010a;
        public static final int progressBar                     = 0x7f09010b;
        public static final int progress_circular               = 0x7f09010c;
        public static final int progress_horizontal             = 0x7f09010d;
        public static final int radio                           = 0x7f09010e;
        public static final int red                             = 0x7f09010f;
        public static final int removeScreenshot                = 0x7f090110;
        public static final int requestEmailContainer           = 0x7f090111;
        public static final int requestEmailLabel               = 0x7f090112;
        public static final int restart                         = 0x7f090113;
        public static final int retry                           = 0x7f090114;
        public static final int reverse                         = 0x7f090115;
        public static final int right                           = 0x7f090116;
        public static final int right_icon                      = 0x7f090117;
        public static final int right_side                      = 0x7f090118;
        public static final int save_image_matrix               = 0x7f090119;
        public static final int save_non_transition_alpha       = 0x7f09011a;
        public static final int save_scale_type                 = 0x7f09011b;
        public static final int screen                          = 0x7f09011c;
        public static final int screenshot                      = 0x7f09011d;
        public static final int screenshotContainer             = 0x7f09011e;
        public static final int screenshot_label                = 0x7f09011f;
        public static final int scroll                          = 0x7f090120;
        public static final int scrollIndicatorDown             = 0x7f090121;
        public static final int scrollIndicatorUp               = 0x7f090122;
        public static final int scrollView                      = 0x7f090123;
        public static final int scrollable                      = 0x7f090124;
        /**
         * The ten search_ entries run from 0x7f090125 to search_voice_btn at 0x7f09012e. Short
         * forms such as btn, mag and src appear in these names exactly as spelled, and they sort
         * by those spellings.
         */
        public static final int search_badge                    = 0x7f090125;
        public static final int search_bar                      = 0x7f090126;
        public static final int search_button                   = 0x7f090127;
        public static final int search_close_btn                = 0x7f090128;
        public static final int search_edit_frame               = 0x7f090129;
        public static final int search_go_btn                   = 0x7f09012a;
        public static final int search_mag_icon                 = 0x7f09012b;
        public static final int search_plate                    = 0x7f09012c;
        public static final int search_src_text                 = 0x7f09012d;
        public static final int search_voice_btn                = 0x7f09012e;
        public static final int select_dialog_listview          = 0x7f09012f;
        public static final int sendButton                      = 0x7f090130;
        public static final int sentIcon                        = 0x7f090131;
        public static final int settings_blockers               = 0x7f090132;
        public static final int settings_pin                    = 0x7f090133;
        public static final int settings_tabs                   = 0x7f090134;
        public static final int settings_toolbar                = 0x7f090135;
        public static final int shortcut                        = 0x7f090136;
        public static final int showCustom                      = 0x7f090137;
        public static final int showHome                        = 0x7f090138;
        public static final int showTitle                       = 0x7f090139;
        /**
         * shutter_1 and shutter_2 hold 0x7f09013a and 0x7f09013b. They are unrelated in value to
         * image_shutter_1 and image_shutter_2 (0x7f090096, 0x7f090097), so code choosing between
         * the pairs cannot derive one from the other by a fixed small offset.
         */
        public static final int shutter_1                       = 0x7f09013a;
        public static final int shutter_2                       = 0x7f09013b;
        public static final int skipButton                      = 0x7f09013c;
        public static final int smallLabel                      = 0x7f09013d;
        public static final int snackbar_action                 = 0x7f09013e;
        public static final int snackbar_text                   = 0x7f09013f;
        public static final int snap                            = 0x7f090140;
        public static final int spacer                          = 0x7f090141;
        public static final int split_action_bar                = 0x7f090142;
        public static final int src_atop                        = 0x7f090143;
        public static final int src_in                          = 0x7f090144;
        public static final int src_over                        = 0x7f090145;
        public static final int standard                        = 0x7f090146;
        public static final int start                           = 0x7f090147;
        /**
         * This entry, 0x7f090148 (slot 328), has the longest name in its area; as with the other
         * over-length names, it breaks the column alignment but has no effect on the value.
         */
        public static final int status_bar_latest_event_content = 0x7f090148;
        public static final int strong                          = 0x7f090149;
        public static final int submenuarrow                    = 0x7f09014a;
        public static final int submit_area                     = 0x7f09014b;
        public static final int subscription_container          = 0x7f09014c;
        public static final int subscription_popular            = 0x7f09014d;
        public static final int subscription_price              = 0x7f09014e;
        public static final int subscription_price_hint         = 0x7f09014f;
        public static final int subscription_title              = 0x7f090150;
        public static final int subtitle                        = 0x7f090151;
        public static final int summary                         = 0x7f090152;
        public static final int survey_prompt_accept            = 0x7f090153;
        public static final int survey_prompt_dismiss           = 0x7f090154;
        public static final int switch_vpn_status               = 0x7f090155;
        public static final int tabMode                         = 0x7f090156;
        /**
         * The tab_background_switcher_ trio takes 0x7f090157 to 0x7f090159. tab_ names come before
         * tabs_ names because '_' sorts before 's', so the tabs_ block begins later, at
         * 0x7f090163.
         */
        public static final int tab_background_switcher_background = 0x7f090157;
        public static final int tab_background_switcher_hint    = 0x7f090158;
        public static final int tab_background_switcher_logo    = 0x7f090159;
        public static final int tab_close                       = 0x7f09015a;
        public static final int tab_image                       = 0x7f09015b;
        public static final int tab_settings_default            = 0x7f09015c;
        public static final int tab_settings_timeout_container  = 0x7f09015d;
        public static final int tab_settings_toolbar            = 0x7f09015e;
        public static final int tab_title                       = 0x7f09015f;
        public static final int tab_type_switcher_container     = 0x7f090160;
        public static final int tab_type_switcher_tab           = 0x7f090161;
        public static final int tab_type_switcher_type          = 0x7f090162;
        public static final int tabs_blocked_list               = 0x7f090163;
        public static final int tabs_close                      = 0x7f090164;
        public static final int tabs_empty_state                = 0x7f090165;
        public static final int tabs_new                        = 0x7f090166;
        /**
         * The four timeout options are consecutive, 0x7f090167 to 0x7f09016a. So option_0 + n
         * gives option_n for n from 0 to 3, and n = 4 reaches tabs_tab_list (0x7f09016b). Any
         * index used this way needs bounds checking against that range of four.
         */
        public static final int tabs_settings_timeout_option_0  = 0x7f090167;
        public static final int tabs_settings_timeout_option_1  = 0x7f090168;
        public static final int tabs_settings_timeout_option_2  = 0x7f090169;
        public static final int tabs_settings_timeout_option_3  = 0x7f09016a;
        public static final int tabs_tab_list                   = 0x7f09016b;
        public static final int tabs_toolbar                    = 0x7f09016c;
        public static final int tag_transition_group            = 0x7f09016d;
        /**
         * text is 0x7f09016e and text2 is 0x7f09016f. Digits sort before letters, so text2
         * precedes textContainer (0x7f090170), and textContainer in turn precedes
         * text_input_password_toggle, because uppercase 'C' sorts before '_'.
         */
        public static final int text                            = 0x7f09016e;
        public static final int text2                           = 0x7f09016f;
        public static final int textContainer                   = 0x7f090170;
        public static final int textSpacerNoButtons             = 0x7f090171;
        public static final int textSpacerNoTitle               = 0x7f090172;
        public static final int text_input_password_toggle      = 0x7f090173;
        public static final int text_view_blocked               = 0x7f090174;
        public static final int text_view_save_images           = 0x7f090175;
        public static final int text_view_save_images_hint      = 0x7f090176;
        public static final int text_view_suggestion            = 0x7f090177;
        public static final int text_view_vpn_status            = 0x7f090178;
        public static final int textinput_counter               = 0x7f090179;
        public static final int textinput_error                 = 0x7f09017a;
        public static final int textview_address                = 0x7f09017b;
        public static final int textview_caption                = 0x7f09017c;
        public static final int textview_category               = 0x7f09017d;
        public static final int textview_domain                 = 0x7f09017e;
        public static final int textview_secure_desc            = 0x7f09017f;
        public static final int textview_secure_title           = 0x7f090180;
        public static final int textview_secure_website         = 0x7f090181;
        public static final int textview_text                   = 0x7f090182;
        public static final int time                            = 0x7f090183;
        public static final int title                           = 0x7f090184;
        public static final int titleDividerNoCustom            = 0x7f090185;
        public static final int title_template                  = 0x7f090186;
        public static final int top                             = 0x7f090187;
        public static final int topLevelContainer               = 0x7f090188;
        public static final int topPanel                        = 0x7f090189;
        public static final int touch_outside                   = 0x7f09018a;
        /**
         * The five transition_ entries span 0x7f09018b to 0x7f09018f. tag_transition_group,
         * although it contains the same word, sits far earlier at 0x7f09016d, because only the
         * leading characters decide placement.
         */
        public static final int transition_current_scene        = 0x7f09018b;
        public static final int transition_layout_save          = 0x7f09018c;
        public static final int transition_position             = 0x7f09018d;
        public static final int transition_scene_layoutid_cache = 0x7f09018e;
        public static final int transition_transform            = 0x7f09018f;
        public static final int uniform                         = 0x7f090190;
        public static final int up                              = 0x7f090191;
        public static final int update_dialog_close             = 0x7f090192;
        public static final int useLogo                         = 0x7f090193;
        public static final int version                         = 0x7f090194;
        public static final int versionChangedInfo              = 0x7f090195;
        public static final int view_offset_helper              = 0x7f090196;
        public static final int view_selection_overlay          = 0x7f090197;
        public static final int visible                         = 0x7f090198;
        /**
         * The vpn_ block holds eleven values, from 0x7f090199 here to vpn_prompt_dismiss at
         * 0x7f0901a3. Its sub-groups (connection_, error_, permission_, prompt_) each occupy
         * adjacent slots inside that span.
         */
        public static final int vpn_connected_confirm           = 0x7f090199;
        public static final int vpn_connection_description      = 0x7f09019a;
        public static final int vpn_connection_state            = 0x7f09019b;
        public static final int vpn_error_close                 = 0x7f09019c;
        public static final int vpn_error_retry                 = 0x7f09019d;
        public static final int vpn_icon_connecting             = 0x7f09019e;
        public static final int vpn_permission_close            = 0x7f09019f;
        public static final int vpn_permission_dismiss          = 0x7f0901a0;
        public static final int vpn_permission_retry            = 0x7f0901a1;
        public static final int vpn_prompt_accept               = 0x7f0901a2;
        public static final int vpn_prompt_dismiss              = 0x7f0901a3;
        public static final int weak                            = 0x7f0901a4;
        public static final int web_view                        = 0x7f0901a5;
        /**
         * The welcome_ block takes six slots, 0x7f0901a6 to 0x7f0901ab. Only four constants follow
         * it before the table ends.
         */
        public static final int welcome_anonymous_container     = 0x7f0901a6;
        public static final int welcome_get_started             = 0x7f0901a7;
        public static final int welcome_login                   = 0x7f0901a8;
        public static final int welcome_sign_in                 = 0x7f0901a9;
        public static final int welcome_sign_up_progress        = 0x7f0901aa;
        public static final int welcome_toolbar                 = 0x7f0901ab;
        public static final int wide                            = 0x7f0901ac;
        public static final int withText                        = 0x7f0901ad;
        public static final int wrap_content                    = 0x7f0901ae;
        /**
         * Last entry, slot 431 (0x1af), or 2131296687 in decimal. The table spans 0x7f090000 to
         * 0x7f0901af inclusive, 432 values. Every value is below 0x80000000, so each is a positive
         * int and they order the same way whether compared as signed or unsigned numbers.
         */
        public static final int yellow                          = 0x7f0901af;
        /* @formatter:on */

    }

}
