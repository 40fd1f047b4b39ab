/*
 * Holds fixed int identifiers for Android resources, grouped into nested classes by type: arrays,
 * drawables, layouts, raw files and strings. Code passes these ints to Resources lookups; the only
 * one used here is ArrayRes.torrent_app_list, which getFdTransformer reads with getStringArray. A
 * value that matches no entry in the packaged resources makes such a lookup throw
 * Resources.NotFoundException.
 */
package unnamed;

/**
 * Every constant is a public static final int, so the compiler copies its value into each caller;
 * after changing a value here, code that reads it must be recompiled to see the change.
 */
public final class ResourceIds{
   /**
    * Array resource ids.
    */
   public static final class ArrayRes{
      /**
       * getFdTransformer reads this as a string array of package names when the server
       * configuration has no torrent list, so it must name a string-array resource.
       */
      public static final int torrent_app_list=2130903043;
     }
   /**
    * Drawable resource ids, to be passed wherever Android expects a drawable id.
    */
   public static final class DrawableRes{
      public static final int lollipop_statusiconnotprotected_2=2131230951;
      public static final int lollipop_statusiconoffline=2131230952;
      public static final int lollipop_statusiconprotected=2131230953;
      public static final int notification_action_background=2131230955;
      public static final int notification_bg=2131230956;
      public static final int notification_bg_low=2131230957;
      public static final int notification_bg_low_normal=2131230958;
      public static final int notification_bg_low_pressed=2131230959;
      public static final int notification_bg_normal=2131230960;
      public static final int notification_bg_normal_pressed=2131230961;
      public static final int notification_icon_background=2131230962;
      public static final int notification_template_icon_bg=2131230963;
      public static final int notification_template_icon_low_bg=2131230964;
      public static final int notification_tile_bg=2131230965;
      public static final int notify_panel_notification_icon_bg=2131230966;
      public static final int reconnect=2131230974;
      public static final int statusiconnotprotected=2131230977;
      public static final int statusiconoffline=2131230978;
      public static final int statusiconprotected=2131230979;
     }
   /**
    * Layout resource ids, to be passed to inflation calls that take a layout id.
    */
   public static final class LayoutRes{
      public static final int activity_hidden_vpn_prepare=2131427359;
      public static final int notification_action=2131427431;
      public static final int notification_action_tombstone=2131427432;
      public static final int notification_media_action=2131427433;
      public static final int notification_media_cancel_action=2131427434;
      public static final int notification_template_big_media=2131427435;
      public static final int notification_template_big_media_custom=2131427436;
      public static final int notification_template_big_media_narrow=2131427437;
      public static final int notification_template_big_media_narrow_custom=2131427438;
      public static final int notification_template_custom_big=2131427439;
      public static final int notification_template_icon_group=2131427440;
      public static final int notification_template_lines_media=2131427441;
      public static final int notification_template_media=2131427442;
      public static final int notification_template_media_custom=2131427443;
      public static final int notification_template_part_chronometer=2131427444;
      public static final int notification_template_part_time=2131427445;
     }
   /**
    * Raw resource ids, read as streams of raw bytes through Resources.
    */
   public static final class RawRes{
      public static final int comodo=2131689476;
      public static final int geotrust=2131689478;
      public static final int drariro=2131689482;
     }
   /**
    * String resource ids. The digits at the end of the error_code names are part of each
    * identifier, and the constant's value is the resource id, not that code.
    */
   public static final class StringRes{
      public static final int app_id=2131755061;
      public static final int app_name=2131755062;
      public static final int bouncy_castle=2131755075;
      public static final int building_configration=2131755123;
      public static final int built_by=2131755124;
      public static final int cert_from_keystore=2131755125;
      public static final int copyright_blinktgui=2131755146;
      public static final int copyright_bouncycastle=2131755147;
      public static final int copyright_openssl=2131755148;
      public static final int copyright_openstreetmaps=2131755149;
      public static final int copyright_others=2131755150;
      public static final int copyright_slidingmenu=2131755151;
      public static final int copyright_twitter4j=2131755152;
      public static final int custom_route_format_error=2131755153;
      public static final int debug_build=2131755154;
      public static final int dns_add_error=2131755155;
      public static final int dns_domain_info=2131755156;
      public static final int dns_server_info=2131755157;
      public static final int error=2131755158;
      public static final int error_code_1=2131755160;
      public static final int error_code_10=2131755161;
      public static final int error_code_10001=2131755162;
      public static final int error_code_1001=2131755163;
      public static final int error_code_1002=2131755164;
      public static final int error_code_10021=2131755165;
      public static final int error_code_10022=2131755166;
      public static final int error_code_10023=2131755167;
      public static final int error_code_10024=2131755168;
      public static final int error_code_10025=2131755169;
      public static final int error_code_10026=2131755170;
      public static final int error_code_10027=2131755171;
      public static final int error_code_10028=2131755172;
      public static final int error_code_1003=2131755173;
      public static final int error_code_1004=2131755174;
      public static final int error_code_1005=2131755175;
      public static final int error_code_11=2131755176;
      public static final int error_code_12=2131755177;
      public static final int error_code_1700=2131755178;
      public static final int error_code_19=2131755179;
      public static final int error_code_20=2131755180;
      public static final int error_code_21=2131755181;
      public static final int error_code_22=2131755182;
      public static final int error_code_23=2131755183;
      public static final int error_code_24=2131755184;
      public static final int error_code_26=2131755185;
      public static final int error_code_27=2131755186;
      public static final int error_code_28=2131755187;
      public static final int error_code_29=2131755188;
      public static final int error_code_2901=2131755189;
      public static final int error_code_3=2131755190;
      public static final int error_code_3101=2131755191;
      public static final int error_code_3102=2131755192;
      public static final int error_code_3304=2131755193;
      public static final int error_code_4=2131755194;
      public static final int error_code_601=2131755195;
      public static final int error_code_602=2131755196;
      public static final int error_code_603=2131755197;
      public static final int error_code_604=2131755198;
      public static final int error_code_605=2131755199;
      public static final int error_code_606=2131755200;
      public static final int error_code_609=2131755201;
      public static final int error_code_610=2131755202;
      public static final int error_code_611=2131755203;
      public static final int error_code_7=2131755204;
      public static final int error_code_8=2131755205;
      public static final int error_code_800=2131755206;
      public static final int error_code_801=2131755207;
      public static final int error_code_802=2131755208;
      public static final int error_code_9=2131755209;
      public static final int error_empty_username=2131755216;
      public static final int error_nonetwork=2131755220;
      public static final int error_not_initialized=2131755221;
      public static final int error_rsa_sign=2131755222;
      public static final int getproxy_error=2131755240;
      public static final int googlemaps=2131755241;
      public static final int ignore_multicast_route=2131755242;
      public static final int ip_not_cidr=2131755245;
      public static final int ipv4_format_error=2131755246;
      public static final int jelly_keystore_alphanumeric_bug=2131755247;
      public static final int keychain_access=2131755248;
      public static final int keychain_nocacert=2131755249;
      public static final int last_openvpn_tun_config=2131755250;
      public static final int local_ip_info=2131755251;
      public static final int login_progress_adding_device=2131755258;
      public static final int login_progress_checking_device=2131755259;
      public static final int login_progress_creating_account=2131755260;
      public static final int login_progress_getting_region_list=2131755261;
      public static final int login_progress_getting_usage=2131755262;
      public static final int login_progress_network_state=2131755263;
      public static final int login_progress_signing_in=2131755264;
      public static final int lzo=2131755266;
      public static final int lzo_copyright=2131755267;
      public static final int minidump_generated=2131755286;
      public static final int mobile_info=2131755287;
      public static final int mobile_info_extended=2131755288;
      public static final int netstatus=2131755289;
      public static final int no_error_found=2131755291;
      public static final int no_keystore_cert_selected=2131755292;
      public static final int no_vpn_support_image=2131755293;
      public static final int notifcation_title=2131755294;
      public static final int notification_connected=2131755295;
      public static final int official_build=2131755296;
      public static final int openssl=2131755304;
      public static final int openstreetmaps=2131755305;
      public static final int opentun_no_ipaddr=2131755306;
      public static final int openvpn=2131755307;
      public static final int openvpn_channel_description=2131755308;
      public static final int openvpn_channel_name=2131755309;
      public static final int openvpn_for_android=2131755310;
      public static final int opevpn_copyright=2131755311;
      public static final int password=2131755312;
      public static final int pkcs12_file_encryption_key=2131755375;
      public static final int private_key_password=2131755376;
      public static final int reconnect=2131755379;
      public static final int route_not_cidr=2131755388;
      public static final int route_not_netip=2131755389;
      public static final int route_rejected=2131755390;
      public static final int routes_info=2131755391;
      public static final int routes_info6=2131755392;
      public static final int session_ipv4string=2131755398;
      public static final int session_ipv6string=2131755399;
      public static final int slidingmenu=2131755409;
      public static final int start_vpn_ticker=2131755410;
      public static final int start_vpn_title=2131755411;
      public static final int state_add_routes=2131755412;
      public static final int state_assign_ip=2131755413;
      public static final int state_auth=2131755414;
      public static final int state_auth_failed=2131755415;
      public static final int state_connected=2131755416;
      public static final int state_connecting=2131755417;
      public static final int state_disconnected=2131755418;
      public static final int state_exiting=2131755419;
      public static final int state_get_config=2131755420;
      public static final int state_hotspot=2131755421;
      public static final int state_nonetwork=2131755422;
      public static final int state_noprocess=2131755423;
      public static final int state_reconnecting=2131755424;
      public static final int state_resolve=2131755425;
      public static final int state_resuming=2131755426;
      public static final int state_tcp_connect=2131755427;
      public static final int state_wait=2131755428;
      public static final int status_bar_notification_info_overflow=2131755429;
      public static final int statusline_bytecount=2131755430;
      public static final int drariro_optimized=2131755432;
      public static final int text_icon_about=2131755451;
      public static final int text_icon_add_device=2131755452;
      public static final int text_icon_checked=2131755453;
      public static final int text_icon_chevron_down=2131755454;
      public static final int text_icon_completed_reward=2131755455;
      public static final int text_icon_confirm_email=2131755456;
      public static final int text_icon_email=2131755457;
      public static final int text_icon_email_link=2131755458;
      public static final int text_icon_eye_slash=2131755459;
      public static final int text_icon_facebook=2131755460;
      public static final int text_icon_follow_twitter=2131755461;
      public static final int text_icon_give_feedback=2131755462;
      public static final int text_icon_info=2131755463;
      public static final int text_icon_login_email=2131755464;
      public static final int text_icon_login_name=2131755465;
      public static final int text_icon_login_password=2131755466;
      public static final int text_icon_notification=2131755467;
      public static final int text_icon_notification_delete=2131755468;
      public static final int text_icon_paste=2131755469;
      public static final int text_icon_power=2131755470;
      public static final int text_icon_privacy=2131755471;
      public static final int text_icon_region=2131755472;
      public static final int text_icon_register=2131755473;
      public static final int text_icon_reward_upgrade=2131755474;
      public static final int text_icon_rocket=2131755475;
      public static final int text_icon_signout=2131755476;
      public static final int text_icon_spread_love=2131755477;
      public static final int text_icon_support=2131755478;
      public static final int text_icon_tachometer=2131755479;
      public static final int text_icon_terms=2131755480;
      public static final int text_icon_twitter=2131755481;
      public static final int text_icon_upgrade=2131755482;
      public static final int text_icon_use_5days=2131755483;
      public static final int text_icon_use_region=2131755484;
      public static final int title_activity_main=2131755485;
      public static final int title_activity_settings=2131755486;
      public static final int tun_error_helpful=2131755488;
      public static final int tun_open_error=2131755489;
      public static final int twitter4j=2131755490;
      public static final int unknown_state=2131755491;
      public static final int using_proxy=2131755494;
      public static final int version_info=2131755495;
      public static final int warn_no_dns=2131755511;
     }
}
