package com.jalvibex.library;

public final class R {
    private R() {}

    public static final class style {
        public static final int JalvibexActivityStyle = 2131820711;
        public static final int JalvibexButton = 2131820712;
        public static final int JalvibexButton_Blue = 2131820713;
        public static final int JalvibexButton_Grey = 2131820714;
        public static final int JalvibexConfirmationDialog = 2131820715;
        public static final int JalvibexControlWithText = 2131820716;
        public static final int JalvibexDialog2Buttons = 2131820717;
        public static final int JalvibexRadioButton_Severity = 2131820718;
        public static final int JalvibexTheme_Transparent = 2131820719;

        private style() {}
    }

    public static final class string {
        public static final int jalvibex_bug_description_label = 2131755077;
        public static final int jalvibex_bug_short_summary = 2131755078;
        public static final int jalvibex_continue = 2131755079;
        public static final int jalvibex_delete_bug_accept = 2131755080;
        public static final int jalvibex_delete_bug_decline = 2131755081;
        public static final int jalvibex_delete_bug_description = 2131755082;
        public static final int jalvibex_delete_bug_title = 2131755083;
        public static final int jalvibex_delete_screenshot_accept = 2131755084;
        public static final int jalvibex_delete_screenshot_decline = 2131755085;
        public static final int jalvibex_delete_screenshot_description = 2131755086;
        public static final int jalvibex_delete_screenshot_title = 2131755087;
        public static final int jalvibex_done = 2131755088;
        public static final int jalvibex_edit = 2131755089;
        public static final int jalvibex_feedback_action_bar_subtitle = 2131755090;
        public static final int jalvibex_feedback_action_bar_title = 2131755091;
        public static final int jalvibex_feedback_app_version_changed = 2131755092;
        public static final int jalvibex_feedback_default_greeting = 2131755093;
        public static final int jalvibex_feedback_general_error_info = 2131755094;
        public static final int jalvibex_feedback_network_error_info = 2131755095;
        public static final int jalvibex_feedback_network_unavailable_toast = 2131755096;
        public static final int jalvibex_lib_name = 2131755097;
        public static final int jalvibex_loading = 2131755098;
        public static final int jalvibex_notification_report_text = 2131755099;
        public static final int jalvibex_notification_report_title = 2131755100;
        public static final int jalvibex_remove_screenshot_changes_description = 2131755101;
        public static final int jalvibex_remove_screenshot_changes_remove = 2131755102;
        public static final int jalvibex_remove_screenshot_changes_save = 2131755103;
        public static final int jalvibex_remove_screenshot_changes_title = 2131755104;
        public static final int jalvibex_reporter_email_key = 2131755105;
        public static final int jalvibex_reporter_email_title = 2131755106;
        public static final int jalvibex_request_email_label_1 = 2131755107;
        public static final int jalvibex_request_email_label_2 = 2131755108;
        public static final int jalvibex_retry_dialog_negative_button = 2131755109;
        public static final int jalvibex_retry_dialog_positive_button = 2131755110;
        public static final int jalvibex_send = 2131755111;
        public static final int jalvibex_severity_blocker = 2131755112;
        public static final int jalvibex_severity_critical = 2131755113;
        public static final int jalvibex_severity_high = 2131755114;
        public static final int jalvibex_severity_low = 2131755115;
        public static final int jalvibex_severity_medium = 2131755116;
        public static final int jalvibex_skip = 2131755117;
        public static final int jalvibex_toast_started_to_send_report = 2131755118;
        public static final int jalvibex_today = 2131755119;
        public static final int jalvibex_type_a_message = 2131755120;
        public static final int jalvibex_version = 2131755121;
        public static final int jalvibex_yesterday = 2131755122;

        private string() {}
    }

    public static final class raw {
        public static final int jalvibex_inject_ajax = 2131689473;
        public static final int jalvibex_inject_hidden_view = 2131689474;
        public static final int jalvibex_isoparser_default = 2131689475;

        private raw() {}
    }

    public static final class layout {
        public static final int jalvibex_activity_edit_screenshot = 2131427371;
        public static final int jalvibex_activity_feedback = 2131427372;
        public static final int jalvibex_dialog_1_button = 2131427373;
        public static final int jalvibex_dialog_2_buttons = 2131427374;
        public static final int jalvibex_dialog_send_bundle = 2131427375;
        public static final int jalvibex_edit_screenshot_action_bar = 2131427376;
        public static final int jalvibex_feedback_action_bar = 2131427377;
        public static final int jalvibex_feedback_loading_item = 2131427378;
        public static final int jalvibex_feedback_message = 2131427379;
        public static final int jalvibex_fragment_feedback_messages = 2131427380;
        public static final int jalvibex_fragment_request_email = 2131427381;
        public static final int jalvibex_issue_types = 2131427382;
        public static final int jalvibex_standard_dialog = 2131427383;

        private layout() {}
    }

    public static final class id {
        public static final int activity_edit_screenshot = 2131296282;
        public static final int blockerLevelGroup = 2131296306;
        public static final int blue = 2131296313;
        public static final int bottomPanel = 2131296315;
        public static final int jalvibex_invisible_view = 2131296323;
        public static final int clear = 2131296343;
        public static final int colorsGroup = 2131296349;
        public static final int container = 2131296350;
        public static final int contentContainer = 2131296351;
        public static final int contentFragment = 2131296352;
        public static final int continueButton = 2131296354;
        public static final int criticalLevelGroup = 2131296357;
        public static final int date = 2131296361;
        public static final int delimiter = 2131296364;
        public static final int description = 2131296365;
        public static final int drawingView = 2131296372;
        public static final int editContainer = 2131296373;
        public static final int editScreenshot = 2131296374;
        public static final int email = 2131296376;
        public static final int errorContainer = 2131296381;
        public static final int errorInfo = 2131296382;
        public static final int green = 2131296392;
        public static final int highLevelGroup = 2131296393;
        public static final int image = 2131296400;
        public static final int imageContainer = 2131296401;
        public static final int inputEdit = 2131296414;
        public static final int issueTypesPanel = 2131296416;
        public static final int list = 2131296426;
        public static final int loadingContainer = 2131296429;
        public static final int loadingLabel = 2131296430;
        public static final int lowLevelGroup = 2131296442;
        public static final int middleLevelGroup = 2131296447;
        public static final int negativeButton = 2131296451;
        public static final int positiveButton = 2131296522;
        public static final int progressBar = 2131296523;
        public static final int red = 2131296527;
        public static final int removeScreenshot = 2131296528;
        public static final int requestEmailContainer = 2131296529;
        public static final int requestEmailLabel = 2131296530;
        public static final int retry = 2131296532;
        public static final int screenshot = 2131296541;
        public static final int screenshotContainer = 2131296542;
        public static final int scrollView = 2131296547;
        public static final int sendButton = 2131296560;
        public static final int sentIcon = 2131296561;
        public static final int skipButton = 2131296572;
        public static final int subtitle = 2131296593;
        public static final int summary = 2131296594;
        public static final int text = 2131296622;
        public static final int textContainer = 2131296624;
        public static final int title = 2131296644;
        public static final int topLevelContainer = 2131296648;
        public static final int version = 2131296660;
        public static final int versionChangedInfo = 2131296661;
        public static final int yellow = 2131296687;

        private id() {}
    }

    public static final class drawable {
        public static final int jalvibex_action_bar_arrow_back = 2131230818;
        public static final int jalvibex_action_bar_background = 2131230819;
        public static final int jalvibex_action_bar_background_clicked = 2131230820;
        public static final int jalvibex_action_bar_background_normal = 2131230821;
        public static final int jalvibex_anteater_icon_white = 2131230822;
        public static final int jalvibex_anteater_red_icon = 2131230823;
        public static final int jalvibex_anteater_red_icon_big = 2131230824;
        public static final int jalvibex_button_blue = 2131230825;
        public static final int jalvibex_button_blue_click = 2131230826;
        public static final int jalvibex_button_blue_disabled = 2131230827;
        public static final int jalvibex_button_blue_normal = 2131230828;
        public static final int jalvibex_button_dark_gray = 2131230829;
        public static final int jalvibex_button_dark_gray_click = 2131230830;
        public static final int jalvibex_button_dark_gray_normal = 2131230831;
        public static final int jalvibex_button_retry = 2131230832;
        public static final int jalvibex_button_retry_click = 2131230833;
        public static final int jalvibex_button_retry_normal = 2131230834;
        public static final int jalvibex_button_severity = 2131230835;
        public static final int jalvibex_button_severity_checked = 2131230836;
        public static final int jalvibex_button_severity_normal = 2131230837;
        public static final int jalvibex_button_severity_text_color = 2131230838;
        public static final int jalvibex_dialog_2_buttons_background = 2131230839;
        public static final int jalvibex_dialog_2_buttons_background_inset = 2131230840;
        public static final int jalvibex_dialog_background = 2131230841;
        public static final int jalvibex_edit_screenshot_background = 2131230842;
        public static final int jalvibex_feedback_button_send = 2131230843;
        public static final int jalvibex_feedback_button_send_click = 2131230844;
        public static final int jalvibex_feedback_button_send_normal = 2131230845;
        public static final int jalvibex_feedback_button_skip = 2131230846;
        public static final int jalvibex_feedback_button_skip_click = 2131230847;
        public static final int jalvibex_feedback_button_skip_normal = 2131230848;
        public static final int jalvibex_feedback_client_message_background = 2131230849;
        public static final int jalvibex_feedback_developer_message_background = 2131230850;
        public static final int jalvibex_feedback_icon_message_not_sent = 2131230851;
        public static final int jalvibex_feedback_icon_message_sent = 2131230852;
        public static final int jalvibex_feedback_retry = 2131230853;
        public static final int jalvibex_feedback_version_info_background = 2131230854;
        public static final int jalvibex_icon_bug_1 = 2131230855;
        public static final int jalvibex_icon_bug_2 = 2131230856;
        public static final int jalvibex_icon_bug_3 = 2131230857;
        public static final int jalvibex_icon_bug_4 = 2131230858;
        public static final int jalvibex_icon_bug_5 = 2131230859;
        public static final int jalvibex_icon_close = 2131230860;
        public static final int jalvibex_icon_close_dot = 2131230861;
        public static final int jalvibex_icon_undo = 2131230862;
        public static final int jalvibex_screenshot_label_color_blue = 2131230863;
        public static final int jalvibex_screenshot_label_color_blue_checked = 2131230864;
        public static final int jalvibex_screenshot_label_color_blue_normal = 2131230865;
        public static final int jalvibex_screenshot_label_color_green = 2131230866;
        public static final int jalvibex_screenshot_label_color_green_checked = 2131230867;
        public static final int jalvibex_screenshot_label_color_green_normal = 2131230868;
        public static final int jalvibex_screenshot_label_color_red = 2131230869;
        public static final int jalvibex_screenshot_label_color_red_checked = 2131230870;
        public static final int jalvibex_screenshot_label_color_red_normal = 2131230871;
        public static final int jalvibex_screenshot_label_color_yellow = 2131230872;
        public static final int jalvibex_screenshot_label_color_yellow_checked = 2131230873;
        public static final int jalvibex_screenshot_label_color_yellow_normal = 2131230874;
        public static final int jalvibex_standard_dialog_button = 2131230875;
        public static final int jalvibex_standard_dialog_button_clicked = 2131230876;
        public static final int jalvibex_standard_dialog_button_normal = 2131230877;

        private drawable() {}
    }

    public static final class dimen {
        public static final int jalvibex_button_radius = 2131165259;
        public static final int jalvibex_button_radius_feedback = 2131165260;
        public static final int jalvibex_dialog_padding = 2131165261;
        public static final int jalvibex_dialog_padding_mul_2 = 2131165262;
        public static final int jalvibex_dialog_padding_mul_2_5 = 2131165263;
        public static final int jalvibex_dialog_width = 2131165264;
        public static final int jalvibex_half_horizontal_button_width = 2131165265;
        public static final int jalvibex_padding_normal = 2131165266;
        public static final int jalvibex_padding_normal_1_5 = 2131165267;
        public static final int jalvibex_padding_normal_mul_2 = 2131165268;
        public static final int jalvibex_screenshot_label_color_size = 2131165269;

        private dimen() {}
    }

    public static final class color {
        public static final int jalvibex_action_bar_text_color = 2131099686;
        public static final int jalvibex_active_issue_type_color = 2131099687;
        public static final int jalvibex_dialog_background_color = 2131099688;
        public static final int jalvibex_dialog_button_clicked_color = 2131099689;
        public static final int jalvibex_dialog_color = 2131099690;
        public static final int jalvibex_dialog_text_color = 2131099691;
        public static final int jalvibex_feedback_delimiter_color = 2131099692;
        public static final int jalvibex_hint_color = 2131099693;
        public static final int jalvibex_screenshot_label_blue_color = 2131099694;
        public static final int jalvibex_screenshot_label_green_color = 2131099695;
        public static final int jalvibex_screenshot_label_red_color = 2131099696;
        public static final int jalvibex_screenshot_label_ring_color = 2131099697;
        public static final int jalvibex_screenshot_label_yellow_color = 2131099698;
        public static final int jalvibex_version_color = 2131099699;

        private color() {}
    }

    public static final class array {
        public static final int jalvibex_pins = 2130903040;

        private array() {}
    }

    public static final class anim {
        public static final int jalvibex_clear_screenshot = 2130771980;

        private anim() {}
    }

    public static final class attr {
        public static final int jalvibex_secure = 2130968640;

        private attr() {}
    }
}
