package id.weltazo.exambro;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int root = 0x7f080164;
        public static int demoCountdown = 0x7f080089;
        public static int demoBar = 0x7f080088;
        public static int zxing_viewfinder_view = 0x7f0801f4;
        public static int zxing_status_view = 0x7f0801f3;
        public static int zxing_barcode_scanner = 0x7f0801e9;
        public static int zxing_barcode_surface = 0x7f0801ea;
        public static int appStatusBar = 0x7f08004a;
        public static int batteryCharging = 0x7f080054;
        public static int batteryPercent = 0x7f080055;
        public static int btnCode = 0x7f08005b;
        public static int btnCodeCancel = 0x7f08005c;
        public static int btnCodeStart = 0x7f08005d;
        public static int btnExam1 = 0x7f08005e;
        public static int btnRetry = 0x7f08005f;
        public static int btnScan = 0x7f080060;
        public static int btnWarningOk = 0x7f080061;
        public static int codePanel = 0x7f080073;
        public static int errorMessage = 0x7f0800a9;
        public static int errorView = 0x7f0800aa;
        public static int examSub1 = 0x7f0800ac;
        public static int examTitle1 = 0x7f0800ad;
        public static int inputCode = 0x7f0800d7;
        public static int infoBanner = 0x7f0800d6;
        public static int loadingView = 0x7f0800e8;
        public static int menuExit = 0x7f080102;
        public static int menuHome = 0x7f080103;
        public static int menuPanel = 0x7f080104;
        public static int menuRefresh = 0x7f080105;
        public static int pageMenu = 0x7f080149;
        public static int progressBar = 0x7f080158;
        public static int startGate = 0x7f080195;
        public static int statusClock = 0x7f08019b;
        public static int textGateDesc = 0x7f0801b1;
        public static int textSchoolName = 0x7f0801b2;
        public static int warningCounter = 0x7f0801df;
        public static int warningMessage = 0x7f0801e0;
        public static int warningPanel = 0x7f0801e1;
        public static int webView = 0x7f0801e2;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
        public static int back_blocked_during_exam = 0x7f10001f;
        public static int cancel = 0x7f10002d;
        public static int code_cancel = 0x7f100032;
        public static int code_desc = 0x7f100033;
        public static int code_hint = 0x7f100034;
        public static int code_start = 0x7f100035;
        public static int code_title = 0x7f100036;
        public static int demo_expired = 0x7f100038;
        public static int demo_label = 0x7f100039;
        public static int demo_remaining = 0x7f10003a;
        public static int error_dns = 0x7f10003c;
        public static int error_generic = 0x7f10003d;
        public static int error_network = 0x7f10003f;
        public static int error_server_unreachable = 0x7f100040;
        public static int error_ssl = 0x7f100041;
        public static int error_title = 0x7f100042;
        public static int error_url_invalid = 0x7f100043;
        public static int exit_exam_continue = 0x7f100044;
        public static int exit_exam_done = 0x7f100045;
        public static int exit_exam_leave = 0x7f100046;
        public static int exit_exam_message = 0x7f100047;
        public static int exit_exam_title = 0x7f100048;
        public static int gate_choose = 0x7f10004c;
        public static int gate_desc = 0x7f10004d;
        public static int info_download_blocked = 0x7f100050;
        public static int info_loading_exam = 0x7f100051;
        public static int info_loading_exam_titled = 0x7f100052;
        public static int info_navigation_blocked = 0x7f100053;
        public static int info_popup_blocked = 0x7f100054;
        public static int info_press_back_again = 0x7f100055;
        public static int info_scan_failed = 0x7f100056;
        public static int info_still_offline = 0x7f100057;
        public static int info_trying_alt_route = 0x7f100058;
        public static int kiosk_not_configured = 0x7f10005a;
        public static int kiosk_pin_warning = 0x7f10005b;
        public static int loading = 0x7f100065;
        public static int menu_code_desc = 0x7f10008c;
        public static int menu_code_title = 0x7f10008d;
        public static int menu_exit = 0x7f10008e;
        public static int menu_exit_desc = 0x7f10008f;
        public static int menu_home = 0x7f100090;
        public static int menu_home_desc = 0x7f100091;
        public static int menu_refresh = 0x7f100092;
        public static int menu_refresh_desc = 0x7f100093;
        public static int menu_scan_desc = 0x7f100094;
        public static int menu_scan_title = 0x7f100095;
        public static int menu_tanam_desc = 0x7f100096;
        public static int menu_tanam_title = 0x7f100097;
        public static int menu_title = 0x7f100098;
        public static int ok = 0x7f1000d7;
        public static int qr_error_not_official = 0x7f1000dd;
        public static int qr_rejected_title = 0x7f1000de;
        public static int registry_checking = 0x7f1000df;
        public static int registry_error_generic = 0x7f1000e0;
        public static int registry_http_unsupported = 0x7f1000e1;
        public static int registry_rejected_title = 0x7f1000e2;
        public static int retry = 0x7f1000e3;
        public static int scan_prompt = 0x7f1000e4;
        public static int school_name = 0x7f1000e5;
        public static int session_finished = 0x7f1000ea;
        public static int session_reset_background = 0x7f1000eb;
        public static int splash_tagline = 0x7f1000ee;
        public static int splash_version = 0x7f1000ef;
        public static int violation_background = 0x7f1000f1;
        public static int violation_focus = 0x7f1000f2;
        public static int violation_multiwindow = 0x7f1000f3;
        public static int violation_overlay = 0x7f1000f4;
        public static int violation_recording = 0x7f1000f5;
        public static int violation_screenshot = 0x7f1000f6;
        public static int warning_counter = 0x7f1000f7;
        public static int warning_ok = 0x7f1000f8;
        public static int warning_title = 0x7f1000f9;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_accent_bar = 0x7f070079;
        public static int bg_app_status_bar = 0x7f07007a;
        public static int bg_banner = 0x7f07007b;
        public static int bg_card = 0x7f07007c;
        public static int bg_demo_bar = 0x7f07007d;
        public static int bg_emblem_ring = 0x7f07007e;
        public static int bg_exam_badge = 0x7f07007f;
        public static int bg_exam_card_1 = 0x7f070080;
        public static int bg_exam_card_2 = 0x7f070081;
        public static int bg_exam_card_3 = 0x7f070082;
        public static int bg_icon_amber = 0x7f070083;
        public static int bg_icon_blue_soft = 0x7f070084;
        public static int bg_icon_emerald_soft = 0x7f070085;
        public static int bg_icon_navy = 0x7f070086;
        public static int bg_icon_red_soft = 0x7f070087;
        public static int bg_input = 0x7f070088;
        public static int bg_menu_button = 0x7f070089;
        public static int bg_menu_card = 0x7f07008a;
        public static int bg_menu_item = 0x7f07008b;
        public static int bg_pill_amber = 0x7f07008c;
        public static int bg_pill_secure = 0x7f07008d;
        public static int bg_splash = 0x7f07008e;
        public static int ic_badge_code = 0x7f07009d;
        public static int ic_badge_qr = 0x7f07009e;
        public static int ic_battery_status = 0x7f07009f;
        public static int ic_error = 0x7f0700a8;
        public static int ic_exit = 0x7f0700a9;
        public static int ic_home = 0x7f0700aa;
        public static int ic_home_blue = 0x7f0700ab;
        public static int ic_launcher_background = 0x7f0700ad;
        public static int ic_lock = 0x7f0700ae;
        public static int ic_more_vertical = 0x7f0700b2;
        public static int ic_play = 0x7f0700b7;
        public static int ic_qr_scan = 0x7f0700b8;
        public static int ic_refresh = 0x7f0700b9;
        public static int ic_refresh_emerald = 0x7f0700ba;
        public static int ic_shield_check = 0x7f0700bc;
        public static int ic_warning = 0x7f0700bd;
        public static int school_logo = 0x7f070107;
        public static int splash_empty = 0x7f070108;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f130000;
        public static int network_security_config = 0x7f130001;
    }

    public static final class color {
        private color() {}
        public static int emerald = 0x7f050059;
        public static int emerald_dark = 0x7f05005a;
        public static int emerald_light = 0x7f05005b;
        public static int navy = 0x7f0502f0;
        public static int navy_light = 0x7f0502f1;
        public static int scrim = 0x7f0502fe;
        public static int scrim_soft = 0x7f0502ff;
        public static int text_muted = 0x7f05030a;
        public static int text_on_dark_muted = 0x7f05030b;
        public static int white = 0x7f05030e;
        public static int white_soft = 0x7f05030f;
    }

    public static final class style {
        private style() {}
        public static int ShapeAppearanceOverlay_Exambro_Dialog = 0x7f110180;
        public static int Theme_Exambro = 0x7f110228;
        public static int Theme_Exambro_Base = 0x7f110229;
        public static int Theme_Exambro_Splash = 0x7f11022a;
        public static int ThemeOverlay_Exambro_Dialog = 0x7f110282;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int activity_scan = 0x7f0b001d;
        public static int activity_splash = 0x7f0b001e;
        public static int view_scanner_centered = 0x7f0b006e;
    }
}
