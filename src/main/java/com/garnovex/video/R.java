package com.garnovex.video;

public final class R {
    public static final class anim {
        public static final int exchange_push_down_out=0x7f040000;
        public static final int exchange_push_up_in=0x7f040001;
        public static final int exchange_push_up_out=0x7f040002;
        public static final int linear_interpolator=0x7f040003;
        public static final int translate_loadding=0x7f040004;
    }
    public static final class attr {
        /** 
         AdView parameters.
          
         <p>
         These can be used in XML layouts to control the look and feel of the ad.
         All parameters are optional.
         </p>
        */
        public static final int backgroundColor=0x7f010001;
        public static final int isGoneWithoutAd=0x7f010005;
        public static final int keywords=0x7f010003;
        public static final int refreshInterval=0x7f010004;
        public static final int testing=0x7f010000;
        public static final int textColor=0x7f010002;
    }
    public static final class color {
        public static final int black=0x7f060004;
        public static final int blue=0x7f060001;
        public static final int green=0x7f060002;
        public static final int myvideo_background=0x7f06000d;
        public static final int myvideo_item_text2=0x7f06000f;
        public static final int myvideo_list_background=0x7f06000e;
        public static final int myvideo_title=0x7f06000c;
        public static final int navigationHighShadowColor=0x7f060012;
        public static final int navigationHighTextColor=0x7f060011;
        public static final int navigationTextColor=0x7f060010;
        public static final int player_gray=0x7f060009;
        public static final int player_green=0x7f060007;
        public static final int player_white=0x7f060008;
        public static final int red=0x7f060000;
        public static final int transparent=0x7f060006;
        public static final int white=0x7f060005;
        public static final int widget_dark_green=0x7f06000b;
        public static final int widget_green=0x7f06000a;
        public static final int yellow=0x7f060003;
    }
    public static final class drawable {
        public static final int blue=0x7f020067;
        public static final int bottom_tab_button_bg_drawable=0x7f020000;
        public static final int bottom_tab_button_bg_txt=0x7f020001;
        public static final int download_tab=0x7f020002;
        public static final int exchange_back=0x7f020003;
        public static final int exchange_back_click=0x7f020004;
        public static final int exchange_ban=0x7f020005;
        public static final int exchange_ban_bottom_reverse=0x7f020006;
        public static final int exchange_ban_top=0x7f020007;
        public static final int exchange_ban_top_reverse=0x7f020008;
        public static final int exchange_banner_grey=0x7f020009;
        public static final int exchange_bottom_switcher_collapsed_background=0x7f02000a;
        public static final int exchange_bottom_switcher_expanded_background=0x7f02000b;
        public static final int exchange_btn_gradient_dark_grey=0x7f02000c;
        public static final int exchange_btn_gradient_grey=0x7f02000d;
        public static final int exchange_button_cancel=0x7f02000e;
        public static final int exchange_button_cancel_click=0x7f02000f;
        public static final int exchange_button_download=0x7f020010;
        public static final int exchange_button_download_click=0x7f020011;
        public static final int exchange_darkbg=0x7f020012;
        public static final int exchange_detail=0x7f020013;
        public static final int exchange_detail365=0x7f020014;
        public static final int exchange_download_gradient_grey=0x7f020015;
        public static final int exchange_gradient_grey=0x7f020016;
        public static final int exchange_gradient_grey1=0x7f020017;
        public static final int exchange_gradient_grey2=0x7f020018;
        public static final int exchange_grid_background=0x7f020019;
        public static final int exchange_grid_background_clicked=0x7f02001a;
        public static final int exchange_grid_background_selector=0x7f02001b;
        public static final int exchange_grid_more=0x7f02001c;
        public static final int exchange_highlight_banner_bg=0x7f02001d;
        public static final int exchange_horizontal_divider=0x7f02001e;
        public static final int exchange_kaijuan_bg=0x7f02001f;
        public static final int exchange_landscape_background=0x7f020020;
        public static final int exchange_landscape_background_clicked=0x7f020021;
        public static final int exchange_landscape_background_selector=0x7f020022;
        public static final int exchange_landscape_icon_background=0x7f020023;
        public static final int exchange_link_radius_shape=0x7f020024;
        public static final int exchange_loading=0x7f020025;
        public static final int exchange_more_bottom=0x7f020026;
        public static final int exchange_more_top=0x7f020027;
        public static final int exchange_progressbar=0x7f020028;
        public static final int exchange_radius_shape=0x7f020029;
        public static final int exchange_recoleft=0x7f02002a;
        public static final int exchange_recoright=0x7f02002b;
        public static final int exchange_selector_back=0x7f02002c;
        public static final int exchange_selector_cancel=0x7f02002d;
        public static final int exchange_selector_download=0x7f02002e;
        public static final int exchange_shape_gradient_blue=0x7f02002f;
        public static final int exchange_shape_gradient_blue_container=0x7f020030;
        public static final int exchange_shape_gradient_grey_0=0x7f020031;
        public static final int exchange_shape_gradient_grey_1=0x7f020032;
        public static final int exchange_shape_gradient_grey_2=0x7f020033;
        public static final int exchange_shape_gradient_grey_3=0x7f020034;
        public static final int exchange_shape_gradient_grey_4=0x7f020035;
        public static final int exchange_shape_gradient_grey_5=0x7f020036;
        public static final int exchange_shape_gradient_grey_list=0x7f020037;
        public static final int exchange_shape_grey=0x7f020038;
        public static final int exchange_strock_bg_1=0x7f020039;
        public static final int exchange_tag_l_2=0x7f02003a;
        public static final int exchange_tag_r_collapsed=0x7f02003b;
        public static final int exchange_tag_r_expanded=0x7f02003c;
        public static final int exchange_tag_top_collapsed=0x7f02003d;
        public static final int exchange_tag_top_expanded=0x7f02003e;
        public static final int exchange_tagarrow=0x7f02003f;
        public static final int exchange_tagl=0x7f020040;
        public static final int exchange_top_switcher_collapsed_background=0x7f020041;
        public static final int exchange_top_switcher_expanded_background=0x7f020042;
        public static final int exchange_vertical_divider=0x7f020043;
        public static final int exchange_zhanwei=0x7f020044;
        public static final int green=0x7f020068;
        public static final int icon=0x7f020045;
        public static final int icon_48=0x7f020046;
        public static final int icon_video=0x7f020047;
        public static final int load_bg=0x7f020048;
        public static final int load_prg=0x7f020049;
        public static final int loading=0x7f02004a;
        public static final int local_tab=0x7f02004b;
        public static final int menu_icon_discuss=0x7f02004c;
        public static final int menu_icon_exit=0x7f02004d;
        public static final int menu_icon_invite=0x7f02004e;
        public static final int menu_icon_moreapp=0x7f02004f;
        public static final int menu_icon_mymusic=0x7f020050;
        public static final int menu_icon_refresh=0x7f020051;
        public static final int menu_icon_sysinfo=0x7f020052;
        public static final int myvideo_bg_list=0x7f020053;
        public static final int myvideo_bg_number=0x7f020054;
        public static final int myvideo_bg_title=0x7f020055;
        public static final int myvideo_head_back=0x7f020056;
        public static final int myvideo_head_back_onclick=0x7f020057;
        public static final int myvideo_head_back_slt=0x7f020058;
        public static final int myvideo_head_bg=0x7f020059;
        public static final int myvideo_icon_arrow=0x7f02005a;
        public static final int myvideo_icon_download=0x7f02005b;
        public static final int myvideo_icon_folder=0x7f02005c;
        public static final int navigation_bar_bk=0x7f02005d;
        public static final int online_tab=0x7f02005e;
        public static final int red=0x7f020066;
        public static final int screen_background_black=0x7f02006a;
        public static final int select_btn_bk=0x7f02005f;
        public static final int tab_bg=0x7f020060;
        public static final int tab_bg_on=0x7f020061;
        public static final int tecent_loading=0x7f020062;
        public static final int translucent_background=0x7f02006b;
        public static final int transparent=0x7f02006c;
        public static final int widget_bg=0x7f020063;
        public static final int widget_icon=0x7f020064;
        public static final int www=0x7f020065;
        public static final int yellow=0x7f020069;
    }
    public static final class id {
        public static final int EntryView=0x7f090049;
        public static final int HorizontalScrollView01=0x7f090041;
        public static final int MainView=0x7f09004a;
        public static final int about_title_container=0x7f090000;
        public static final int about_title_tv=0x7f090001;
        public static final int about_version_tv=0x7f090002;
        public static final int ad=0x7f090059;
        public static final int ad_import=0x7f090058;
        public static final int adview=0x7f090057;
        public static final int arrow=0x7f090048;
        public static final int back=0x7f090052;
        public static final int bottom_tab=0x7f090050;
        public static final int center=0x7f090055;
        public static final int divider=0x7f090021;
        public static final int dlCon=0x7f090028;
        public static final int download_list=0x7f09004e;
        public static final int download_tag=0x7f09000a;
        public static final int duration=0x7f090046;
        public static final int exchange_ScrollView=0x7f090026;
        public static final int exchange_app=0x7f090035;
        public static final int exchange_appIcon=0x7f090036;
        public static final int exchange_appIcon0=0x7f090016;
        public static final int exchange_appname=0x7f090024;
        public static final int exchange_back=0x7f09001f;
        public static final int exchange_background=0x7f09002a;
        public static final int exchange_banner=0x7f090022;
        public static final int exchange_banner_bg=0x7f090015;
        public static final int exchange_bkContainer=0x7f09001c;
        public static final int exchange_bottom=0x7f090012;
        public static final int exchange_cancel=0x7f090034;
        public static final int exchange_content0=0x7f09001b;
        public static final int exchange_des=0x7f09002d;
        public static final int exchange_des0=0x7f090027;
        public static final int exchange_description=0x7f09003a;
        public static final int exchange_detail0=0x7f09001d;
        public static final int exchange_dev=0x7f090025;
        public static final int exchange_display=0x7f090013;
        public static final int exchange_dlCon=0x7f090030;
        public static final int exchange_download=0x7f090023;
        public static final int exchange_download_popup_title=0x7f09002f;
        public static final int exchange_flipper=0x7f090017;
        public static final int exchange_footer=0x7f09003e;
        public static final int exchange_icon=0x7f09002b;
        public static final int exchange_list=0x7f09003d;
        public static final int exchange_message=0x7f09002e;
        public static final int exchange_more=0x7f090020;
        public static final int exchange_name=0x7f09002c;
        public static final int exchange_name0=0x7f090019;
        public static final int exchange_notification=0x7f090038;
        public static final int exchange_ok=0x7f090033;
        public static final int exchange_open_type=0x7f09003f;
        public static final int exchange_panelHeight=0x7f090011;
        public static final int exchange_pb=0x7f090029;
        public static final int exchange_photo=0x7f090031;
        public static final int exchange_progress_bar=0x7f09003b;
        public static final int exchange_progress_text=0x7f090037;
        public static final int exchange_recom=0x7f090040;
        public static final int exchange_rootId=0x7f09003c;
        public static final int exchange_scroll_view_item_id=0x7f090043;
        public static final int exchange_size=0x7f090032;
        public static final int exchange_size0=0x7f09001a;
        public static final int exchange_title=0x7f090039;
        public static final int exchange_titleContainer=0x7f090018;
        public static final int exchange_top_ban=0x7f09001e;
        public static final int exchange_webview=0x7f090044;
        public static final int head=0x7f09004c;
        public static final int head_layout=0x7f09004b;
        public static final int horizontalScrolView_list_id=0x7f090042;
        public static final int icon=0x7f09000c;
        public static final int local_list=0x7f09004d;
        public static final int localvideo_tab=0x7f090006;
        public static final int localvideo_tag=0x7f090007;
        public static final int localvideo_txt=0x7f090008;
        public static final int location=0x7f09005e;
        public static final int modify_time=0x7f090060;
        public static final int mydownload_tab=0x7f090009;
        public static final int mydownload_txt=0x7f09000b;
        public static final int myvideo=0x7f090051;
        public static final int name=0x7f09000d;
        public static final int number=0x7f090047;
        public static final int online_music=0x7f090054;
        public static final int onlinevideo_tab=0x7f090003;
        public static final int onlinevideo_tag=0x7f090004;
        public static final int onlinevideo_txt=0x7f090005;
        public static final int percent=0x7f090010;
        public static final int progress_bar=0x7f09000f;
        public static final int progress_bg=0x7f09005b;
        public static final int progress_cnt=0x7f09005c;
        public static final int progress_indicator=0x7f090063;
        public static final int progressbar_layer=0x7f09005a;
        public static final int resl=0x7f09005f;
        public static final int root=0x7f090061;
        public static final int size=0x7f09000e;
        public static final int sub_title=0x7f090053;
        public static final int surface_view=0x7f090062;
        public static final int tab_layout=0x7f09004f;
        public static final int thrumb=0x7f09005d;
        public static final int thumbnail=0x7f090064;
        public static final int title=0x7f090065;
        public static final int top_ban=0x7f090014;
        public static final int type=0x7f090045;
        public static final int webview=0x7f090056;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int ad_parent=0x7f030001;
        public static final int bottom_tab=0x7f030002;
        public static final int download_list=0x7f030003;
        public static final int download_list_item=0x7f030004;
        public static final int exchange_big_handler_bottom_content=0x7f030005;
        public static final int exchange_big_handler_bottom_handler=0x7f030006;
        public static final int exchange_big_handler_flipper_content=0x7f030007;
        public static final int exchange_big_handler_top_content=0x7f030008;
        public static final int exchange_big_handler_top_handler=0x7f030009;
        public static final int exchange_component_back_bottom=0x7f03000a;
        public static final int exchange_component_back_top=0x7f03000b;
        public static final int exchange_component_focus_banner=0x7f03000c;
        public static final int exchange_component_foucused_app=0x7f03000d;
        public static final int exchange_container_banner=0x7f03000e;
        public static final int exchange_download_dialog=0x7f03000f;
        public static final int exchange_download_dialog_landscape=0x7f030010;
        public static final int exchange_download_notification=0x7f030011;
        public static final int exchange_full_screen_focus=0x7f030012;
        public static final int exchange_full_screen_list=0x7f030013;
        public static final int exchange_highlight_banner=0x7f030014;
        public static final int exchange_normal_banner=0x7f030015;
        public static final int exchange_recom_header=0x7f030016;
        public static final int exchange_scroll_view_list=0x7f030017;
        public static final int exchange_scroll_view_list_item=0x7f030018;
        public static final int exchange_small_handler_bottom_focus=0x7f030019;
        public static final int exchange_small_handler_bottom_list=0x7f03001a;
        public static final int exchange_small_handler_grid=0x7f03001b;
        public static final int exchange_small_handler_grid_item=0x7f03001c;
        public static final int exchange_small_handler_top_focus=0x7f03001d;
        public static final int exchange_small_handler_top_list=0x7f03001e;
        public static final int exchange_webview_landing_page=0x7f03001f;
        public static final int local_list_item=0x7f030020;
        public static final int localdir_list_item=0x7f030021;
        public static final int main=0x7f030022;
        public static final int main_list=0x7f030023;
        public static final int main_list_item=0x7f030024;
        public static final int myvideo_head=0x7f030025;
        public static final int myvideo_sub_head=0x7f030026;
        public static final int online_video=0x7f030027;
        public static final int video_details=0x7f030028;
        public static final int video_player=0x7f030029;
        public static final int video_widget=0x7f03002a;
    }
    public static final class string {
        public static final int Allvideo=0x7f080005;
        public static final int AllvideoByDir=0x7f080006;
        public static final int MyDownload=0x7f080003;
        public static final int Onlinevideo=0x7f080004;
        public static final int about=0x7f08001b;
        public static final int app_name=0x7f080000;
        public static final int cancel_download=0x7f080014;
        public static final int comments=0x7f08001e;
        public static final int connect_failed=0x7f08002b;
        public static final int delete=0x7f080016;
        public static final int delete_download=0x7f080015;
        public static final int delete_video=0x7f080018;
        public static final int details=0x7f080017;
        public static final int details_hms=0x7f08000e;
        public static final int details_ms=0x7f08000d;
        public static final int dialog_confirm_exit=0x7f080008;
        public static final int dialog_loading=0x7f080007;
        public static final int dialog_upgrade_failed=0x7f08000b;
        public static final int dialog_upgrade_msg=0x7f08000a;
        public static final int dialog_upgrade_title=0x7f080009;
        public static final int error_auth_failed=0x7f080026;
        public static final int error_local_exception=0x7f080024;
        public static final int error_register_failed=0x7f080025;
        public static final int error_server_maintaining=0x7f080028;
        public static final int error_server_return_error=0x7f080027;
        public static final int error_server_return_illformed=0x7f080029;
        public static final int exit=0x7f08001f;
        public static final int intro_fee_detail=0x7f080031;
        public static final int intro_fee_title=0x7f080030;
        public static final int intro_title=0x7f08002f;
        public static final int invite=0x7f08001c;
        public static final int language=0x7f08003e;
        public static final int loading_video=0x7f08000c;
        public static final int localvideo=0x7f080002;
        public static final int mobee_version=0x7f08002e;
        public static final int moreapp=0x7f08001d;
        public static final int msg_invite=0x7f080020;
        public static final int my_video=0x7f080001;
        public static final int network_connecting=0x7f08002a;
        public static final int no_notes=0x7f080021;
        public static final int no_online_video=0x7f080022;
        public static final int no_sdcard=0x7f08002d;
        public static final int pause_download=0x7f080010;
        public static final int play=0x7f08000f;
        public static final int reconnect=0x7f08002c;
        public static final int refresh=0x7f080019;
        public static final int restart_download=0x7f080013;
        public static final int resume_download=0x7f080011;
        public static final int start_download=0x7f080012;
        public static final int tecent_app=0x7f08003d;
        public static final int unknown=0x7f08003c;
        public static final int version_contact=0x7f080034;
        public static final int version_delete=0x7f080033;
        public static final int version_read=0x7f080032;
        public static final int versioninfo_newversion_msg=0x7f08001a;
        public static final int video_dens=0x7f08003a;
        public static final int video_len=0x7f080038;
        public static final int video_location=0x7f080036;
        public static final int video_modify_time=0x7f08003b;
        public static final int video_name=0x7f080035;
        public static final int video_size=0x7f080039;
        public static final int video_type=0x7f080037;
        public static final int widget_no_user=0x7f080023;
    }
    public static final class style {
        public static final int exchange_dialog_but=0x7f070003;
        public static final int exchange_dialog_cancel=0x7f070005;
        public static final int exchange_dialog_download=0x7f070004;
        public static final int exchange_download_but=0x7f070001;
        public static final int exchange_grad_but=0x7f070000;
        public static final int exchange_more_but=0x7f070002;
        public static final int exchange_scroll_view_item=0x7f070006;
        public static final int exchange_scroll_view_item_image=0x7f070007;
        public static final int exchange_scroll_view_item_title=0x7f070008;
    }
    public static final class xml {
        public static final int appwidget_provider=0x7f050000;
    }
    public static final class styleable {
        /** 
         AdView parameters.
          
         <p>
         These can be used in XML layouts to control the look and feel of the ad.
         All parameters are optional.
         </p>
         */
        public static final int[] com_admob_android_ads_AdView={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005
        };
        /**  The background color of the ad. 
         */
        public static final int com_admob_android_ads_AdView_backgroundColor=1;
        /**  If the ad view should not be displayed if an ad isn't returned. 
         */
        public static final int com_admob_android_ads_AdView_isGoneWithoutAd=5;
        /**  A comma-separated list of the keywords. 
         */
        public static final int com_admob_android_ads_AdView_keywords=3;
        /**  The refresh interval of the ad in seconds. 
         */
        public static final int com_admob_android_ads_AdView_refreshInterval=4;
        /**  Set to true to have test ads appear. 
         */
        public static final int com_admob_android_ads_AdView_testing=0;
        /**  The text color of the ad. 
         */
        public static final int com_admob_android_ads_AdView_textColor=2;
    }
}
