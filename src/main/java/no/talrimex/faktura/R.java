package no.talrimex.faktura;

public final class R  {
   private R() {  }

   public static final class string {
      private string() { }
      public static int gcm_defaultSenderId                      = 2131886280;
      public static int qa_client_id                             = 2131886415;
      public static int qa_package_name                          = 2131886416;
      public static int qa_project_id                            = 2131886417;
      public static int qa_project_number                        = 2131886418;
      public static int com_braze_api_key                        = 2131886159;
      public static int google_api_key                           = 2131886281;
      public static int google_storage_bucket                    = 2131886284;
      public static int vpn_status_notification_title_connecting = 2131886479;
      public static int vpn_status_notification_message_connected = 2131886476;
      public static int safe_wifi_notification_title             = 2131886428;
      public static int notification_channel_description_vpn_state = 2131886403;
      public static int google_app_id                            = 2131886282;
      public static int react_native_dev_server_ip               = 2131886421;
      public static int safe_fireshield_alert_notification_description = 2131886425;
      public static int project_id                               = 2131886412;
      public static int google_crash_reporting_api_key           = 2131886283;
      public static int vpn_status_notification_title_connected  = 2131886478;
      public static int app_name                                 = 2131886109;
      public static int firebase_database_url                    = 2131886279;
      public static int notification_channel_description_important = 2131886402;
      public static int notification_channel_name_vpn_state      = 2131886405;
      public static int qa_storage_bucket                        = 2131886419;
      public static int vpn_status_notification_message_connecting = 2131886477;
      public static int qa_application_id                        = 2131886414;
      public static int notification_channel_name_important      = 2131886404;
      public static int qa_api_key                               = 2131886413;
      public static int com_braze_custom_endpoint                = 2131886160;
      public static int default_web_client_id                    = 2131886199;
      public static int safe_fireshield_alert_notification_title = 2131886426;
      public static int safe_abroad_wifi_notification_body       = 2131886423;
      public static int safe_wifi_notification_body              = 2131886427;
      public static int expo_runtime_version                     = 2131886271;
      public static int safe_abroad_wifi_notification_title      = 2131886424;
   }
   public static final class drawable {
      private drawable() { }
      public static int notification_s                           = 2131231173;
      public static int rn_edit_text_material                    = 2131231185;
      public static int assets_celebrate                         = 2131230839;
      public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231149;
      public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231150;
      public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231151;
      public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231152;
      public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231153;
      public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231154;
      public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231155;
      public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231156;
      public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231157;
      public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231158;
      public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231159;
      public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231160;
      public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231161;
      public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231162;
      public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231163;
      public static int notification_security_deactivated_s      = 2131231174;
      public static int notification_security_issues_s           = 2131231175;
      public static int notification_security_ok_s               = 2131231176;
      public static int src_screens_bottomsheetscreens_safezonefilterhero = 2131231197;
      public static int src_screens_ftvsubscriptionoverview_happy_sofa_kings = 2131231198;
      public static int src_screens_personaloverview_img_cybervettregler_promo_img = 2131231199;
      public static int src_screens_personaloverview_img_sikre_promo_img = 2131231200;
      public static int src_screens_personaloverview_img_streamix_promo = 2131231201;
      public static int src_screens_security_oppdatert_emptystreaks = 2131231202;
      public static int src_screens_security_oppdatert_streaks   = 2131231203;
      public static int webroot_notification_icon_small          = 2131231221;
   }
   public static final class raw {
      private raw() { }
      public static int telenor_short                            = 2131820565;
      public static int telenor_long                             = 2131820564;
      public static int keep                                     = 2131820556;
      public static int src_screens_inbox_img_nothing_to_see     = 2131820559;
      public static int src_screens_inbox_img_nothing_to_see_dark = 2131820560;
      public static int src_screens_security_sikre_assets_pagar_na = 2131820561;
      public static int src_screens_security_sikre_assets_sikre  = 2131820562;
      public static int src_screens_security_sikre_assets_telenor_beskytter = 2131820563;
   }
   public static final class mipmap {
      private mipmap() { }
      public static int ic_launcher                              = 2131689472;
      public static int ic_launcher_foreground                   = 2131689473;
      public static int ic_launcher_round                        = 2131689474;
   }
   public static final class integer {
      private integer() { }
      public static int react_native_dev_server_port             = 2131427398;
   }
   public static final class bool {
      private bool() { }
      public static int vpn_process_enabled                      = 2131034121;
   }
   public static final class color {
      private color() { }
      public static int ic_launcher_background                   = 2131099855;
      public static int webroot_primary_color                    = 2131100632;
      public static int white                                    = 2131100634;
   }
   public static final class style {
      private style() { }
      public static int AppTheme                                 = 2131951629;
   }
   public static final class xml {
      private xml() { }
      public static int network_security_config                  = 2132082692;
   }

}
