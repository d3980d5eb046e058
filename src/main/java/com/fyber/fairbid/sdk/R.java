package com.fyber.fairbid.sdk;

public final class R {
	private R() { }
	

	public static final class bool {
		private bool() { }
		public static final int fb_is_tablet = 0x7f040003;
		public static final int fb_is_translucent = 0x7f040004;
	}

	public static final class color {
		private color() { }
		public static final int fb_fyber = 0x7f050065;
		public static final int fb_ts_black_overlay = 0x7f050066;
		public static final int fb_ts_button_bg_default = 0x7f050067;
		public static final int fb_ts_button_bg_disabled = 0x7f050068;
		public static final int fb_ts_divider = 0x7f050069;
		public static final int fb_ts_happy = 0x7f05006a;
		public static final int fb_ts_list_primary = 0x7f05006b;
		public static final int fb_ts_list_secondary = 0x7f05006c;
		public static final int fb_ts_sad = 0x7f05006d;
		public static final int fb_ts_toolbar_background = 0x7f05006e;
		public static final int ia_endcard_background = 0x7f0500a1;
		public static final int ia_endcard_gray = 0x7f0500a2;
		public static final int ia_fullscreen_background = 0x7f0500a3;
		public static final int ia_mraid_expanded_dimmed_bk = 0x7f0500a4;
		public static final int ia_overlay_bg_color = 0x7f0500a5;
		public static final int ia_overlay_stroke_color = 0x7f0500a6;
		public static final int ia_video_background_color = 0x7f0500a7;
		public static final int ia_video_overlay_stroke = 0x7f0500a8;
		public static final int ia_video_overlay_text = 0x7f0500a9;
		public static final int ia_video_overlay_text_background = 0x7f0500aa;
		public static final int ia_video_overlay_text_background_pressed = 0x7f0500ab;
		public static final int ia_video_overlay_text_shadow = 0x7f0500ac;
		public static final int ia_video_progressbar = 0x7f0500ad;
		public static final int ia_video_progressbar_background = 0x7f0500ae;
		public static final int ia_video_progressbar_green = 0x7f0500af;
		public static final int ia_video_transparent_overlay = 0x7f0500b0;
	}

	public static final class dimen {
		private dimen() { }
		public static final int fb_ts_mediation_padding_top = 0x7f0600a6;
		public static final int ia_bg_corner_radius = 0x7f0600cb;
		public static final int ia_button_padding_lateral = 0x7f0600cc;
		public static final int ia_endcard_button_margin_bottom = 0x7f0600cd;
		public static final int ia_endcard_button_padding_vertical = 0x7f0600ce;
		public static final int ia_endcard_overlay_button_height_large = 0x7f0600cf;
		public static final int ia_endcard_overlay_button_height_medium = 0x7f0600d0;
		public static final int ia_endcard_overlay_button_width_large = 0x7f0600d1;
		public static final int ia_endcard_overlay_button_width_medium = 0x7f0600d2;
		public static final int ia_image_control_padding = 0x7f0600d3;
		public static final int ia_image_control_size = 0x7f0600d4;
		public static final int ia_inner_drawable_padding = 0x7f0600d5;
		public static final int ia_overlay_control_margin = 0x7f0600d6;
		public static final int ia_overlay_stroke_width = 0x7f0600d7;
		public static final int ia_play_button_size = 0x7f0600d8;
		public static final int ia_progress_bar_height = 0x7f0600d9;
		public static final int ia_round_control_padding = 0x7f0600da;
		public static final int ia_round_control_size = 0x7f0600db;
		public static final int ia_round_overlay_radius = 0x7f0600dc;
		public static final int ia_video_control_margin = 0x7f0600dd;
		public static final int ia_video_overlay_button_width = 0x7f0600de;
		public static final int ia_video_overlay_text_large = 0x7f0600df;
		public static final int ia_video_overlay_text_large_plus = 0x7f0600e0;
		public static final int ia_video_overlay_text_small = 0x7f0600e1;
		public static final int ia_video_text_padding = 0x7f0600e2;
	}

	public static final class drawable {
		private drawable() { }
		public static final int bg_circle_overlay = 0x7f07006b;
		public static final int bg_gray = 0x7f07006c;
		public static final int bg_green = 0x7f07006d;
		public static final int bg_green_medium = 0x7f07006e;
		public static final int bg_text_overlay = 0x7f07006f;
		public static final int fb_ic_activities_failure = 0x7f0700a8;
		public static final int fb_ic_activities_success = 0x7f0700a9;
		public static final int fb_ic_arrow_back = 0x7f0700aa;
		public static final int fb_ic_banner = 0x7f0700ab;
		public static final int fb_ic_close_black = 0x7f0700ac;
		public static final int fb_ic_close_white = 0x7f0700ad;
		public static final int fb_ic_configured_failure = 0x7f0700ae;
		public static final int fb_ic_configured_success = 0x7f0700af;
		public static final int fb_ic_credentials_failure = 0x7f0700b0;
		public static final int fb_ic_credentials_success = 0x7f0700b1;
		public static final int fb_ic_interstitial = 0x7f0700b2;
		public static final int fb_ic_network_adcolony = 0x7f0700b3;
		public static final int fb_ic_network_admob = 0x7f0700b4;
		public static final int fb_ic_network_applovin = 0x7f0700b5;
		public static final int fb_ic_network_chartboost = 0x7f0700b6;
		public static final int fb_ic_network_default = 0x7f0700b7;
		public static final int fb_ic_network_facebook = 0x7f0700b8;
		public static final int fb_ic_network_hyprmx = 0x7f0700b9;
		public static final int fb_ic_network_inmobi = 0x7f0700ba;
		public static final int fb_ic_network_ironsource = 0x7f0700bb;
		public static final int fb_ic_network_mintegral = 0x7f0700bc;
		public static final int fb_ic_network_tapjoy = 0x7f0700bd;
		public static final int fb_ic_network_unityads = 0x7f0700be;
		public static final int fb_ic_network_vungle = 0x7f0700bf;
		public static final int fb_ic_permissions_failure = 0x7f0700c0;
		public static final int fb_ic_permissions_success = 0x7f0700c1;
		public static final int fb_ic_rewarded = 0x7f0700c2;
		public static final int fb_ic_sdk_integrated_failure = 0x7f0700c3;
		public static final int fb_ic_sdk_integrated_success = 0x7f0700c4;
		public static final int fb_ic_smiley_happy = 0x7f0700c5;
		public static final int fb_ic_smiley_sad = 0x7f0700c6;
		public static final int fb_ic_warning = 0x7f0700c7;
		public static final int fb_ts_button_background_default = 0x7f0700c8;
		public static final int fb_ts_button_background_disabled = 0x7f0700c9;
		public static final int fyber_logo = 0x7f0700ca;
		public static final int ia_close = 0x7f0700fa;
		public static final int ia_collapse = 0x7f0700fb;
		public static final int ia_expand = 0x7f0700fc;
		public static final int ia_heart = 0x7f0700fd;
		public static final int ia_ib_background = 0x7f0700fe;
		public static final int ia_ib_close = 0x7f0700ff;
		public static final int ia_ib_left_arrow = 0x7f070100;
		public static final int ia_ib_refresh = 0x7f070101;
		public static final int ia_ib_right_arrow = 0x7f070102;
		public static final int ia_ib_unleft_arrow = 0x7f070103;
		public static final int ia_ib_unright_arrow = 0x7f070104;
		public static final int ia_ic_error = 0x7f070105;
		public static final int ia_mute = 0x7f070106;
		public static final int ia_play = 0x7f070107;
		public static final int ia_progress_bar_drawable = 0x7f070108;
		public static final int ia_round_overlay_bg = 0x7f070109;
		public static final int ia_sel_expand_collapse = 0x7f07010a;
		public static final int ia_sel_mute = 0x7f07010b;
		public static final int ia_unmute = 0x7f07010c;
	}

	public static final class id {
		private id() { }
		public static final int back = 0x7f08005c;
		public static final int background_frame = 0x7f08005d;
		public static final int banner_placeholder = 0x7f08005e;
		public static final int close = 0x7f080078;
		public static final int fb_ts_traditional_placement_holder_key = 0x7f0800b2;
		public static final int fragment_frame = 0x7f0800bc;
		public static final int ia_ad_content = 0x7f0800ef;
		public static final int ia_b_end_card_call_to_action = 0x7f0800f0;
		public static final int ia_buffering_overlay = 0x7f0800f1;
		public static final int ia_default_endcard_video_overlay = 0x7f0800f2;
		public static final int ia_endcard_video_overlay = 0x7f0800f3;
		public static final int ia_error_overlay = 0x7f0800f4;
		public static final int ia_iv_close_button = 0x7f0800f5;
		public static final int ia_iv_expand_collapse_button = 0x7f0800f6;
		public static final int ia_iv_last_frame = 0x7f0800f7;
		public static final int ia_iv_mute_button = 0x7f0800f8;
		public static final int ia_iv_play_button = 0x7f0800f9;
		public static final int ia_paused_video_overlay = 0x7f0800fa;
		public static final int ia_texture_view_host = 0x7f0800fb;
		public static final int ia_tv_call_to_action = 0x7f0800fc;
		public static final int ia_tv_remaining_time = 0x7f0800fd;
		public static final int ia_tv_skip = 0x7f0800fe;
		public static final int ia_video_progressbar = 0x7f0800ff;
		public static final int imageView = 0x7f080105;
		public static final int inn_texture_view = 0x7f08010a;
		public static final int inneractive_vast_endcard_gif = 0x7f08010b;
		public static final int inneractive_vast_endcard_html = 0x7f08010c;
		public static final int inneractive_vast_endcard_iframe = 0x7f08010d;
		public static final int inneractive_vast_endcard_static = 0x7f08010e;
		public static final int inneractive_webview_internal_browser = 0x7f08010f;
		public static final int inneractive_webview_mraid = 0x7f080110;
		public static final int inneractive_webview_vast_endcard = 0x7f080111;
		public static final int inneractive_webview_vast_vpaid = 0x7f080112;
		public static final int network_name = 0x7f080135;
		public static final int network_status_info_list = 0x7f080136;
		public static final int networks_list = 0x7f080137;
		public static final int placement_actions = 0x7f08014f;
		public static final int placement_data = 0x7f080150;
		public static final int placement_icon = 0x7f080151;
		public static final int placement_name = 0x7f080152;
		public static final int placement_type = 0x7f080153;
		public static final int primary_icon = 0x7f080154;
		public static final int progressBar2 = 0x7f080156;
		public static final int progress_group = 0x7f08015a;
		public static final int progress_message = 0x7f08015c;
		public static final int request = 0x7f080168;
		public static final int request_label = 0x7f080169;
		public static final int request_progress = 0x7f08016a;
		public static final int row_content = 0x7f080175;
		public static final int sdk_version = 0x7f080184;
		public static final int secondary_icon = 0x7f080194;
		public static final int show = 0x7f08019f;
		public static final int status_display = 0x7f0801b4;
		public static final int status_frame = 0x7f0801b5;
		public static final int status_icon = 0x7f0801b6;
		public static final int status_mediation_header = 0x7f0801b7;
		public static final int status_mediation_summary = 0x7f0801b8;
		public static final int text_first_line = 0x7f0801d0;
		public static final int text_second_line = 0x7f0801d2;
		public static final int view = 0x7f0801f5;
	}

	public static final class integer {
		private integer() { }
		public static final int fb_splash_screen_extended_duration = 0x7f090008;
		public static final int fb_splash_screen_min_duration = 0x7f090009;
		public static final int fb_splash_screen_slide_in_duration = 0x7f09000a;
		public static final int ia_ib_button_size_dp = 0x7f090013;
		public static final int ia_ib_toolbar_height_dp = 0x7f090014;
	}

	public static final class layout {
		private layout() { }
		public static final int fb_activity_test_suite = 0x7f0b0032;
		public static final int fb_error_toast = 0x7f0b0033;
		public static final int fb_fragment_network_status = 0x7f0b0034;
		public static final int fb_fragment_networks_list = 0x7f0b0035;
		public static final int fb_fragment_splash_screen = 0x7f0b0036;
		public static final int fb_row_banner_placement = 0x7f0b0037;
		public static final int fb_row_full_screen_placement = 0x7f0b0038;
		public static final int fb_row_info_two_lines = 0x7f0b0039;
		public static final int fb_row_section_footer = 0x7f0b003a;
		public static final int fb_row_section_header = 0x7f0b003b;
		public static final int ia_buffering_overlay = 0x7f0b0077;
		public static final int ia_default_video_end_card = 0x7f0b0078;
		public static final int ia_error_overlay = 0x7f0b0079;
		public static final int ia_fullscreen_activity = 0x7f0b007a;
		public static final int ia_video_view = 0x7f0b007b;
	}

	public static final class string {
		private string() { }
		public static final int fb_title_activity_test_suite = 0x7f0f0058;
		public static final int fb_ts_action_back_description = 0x7f0f0059;
		public static final int fb_ts_action_close_description = 0x7f0f005a;
		public static final int fb_ts_configuration_fetching = 0x7f0f005b;
		public static final int fb_ts_configuration_fetching_extended = 0x7f0f005c;
		public static final int fb_ts_mediation = 0x7f0f005d;
		public static final int fb_ts_mediation_network_list_footer = 0x7f0f005e;
		public static final int fb_ts_mediation_network_status_missing_activities = 0x7f0f005f;
		public static final int fb_ts_mediation_network_status_missing_credentials = 0x7f0f0060;
		public static final int fb_ts_mediation_network_status_missing_permissions = 0x7f0f0061;
		public static final int fb_ts_mediation_network_status_missing_sdk = 0x7f0f0062;
		public static final int fb_ts_mediation_network_status_no_dashboard_config = 0x7f0f0063;
		public static final int fb_ts_mediation_network_status_success = 0x7f0f0064;
		public static final int fb_ts_mediation_status_happy = 0x7f0f0065;
		public static final int fb_ts_mediation_status_sad = 0x7f0f0066;
		public static final int fb_ts_mediation_summary_happy = 0x7f0f0067;
		public static final int fb_ts_mediation_summary_sad = 0x7f0f0068;
		public static final int fb_ts_network_all_activities_present = 0x7f0f0069;
		public static final int fb_ts_network_all_permissions_present = 0x7f0f006a;
		public static final int fb_ts_network_configuration_failed_first_line = 0x7f0f006b;
		public static final int fb_ts_network_configuration_ok_first_line = 0x7f0f006c;
		public static final int fb_ts_network_configuration_second_line = 0x7f0f006d;
		public static final int fb_ts_network_credentials_found = 0x7f0f006e;
		public static final int fb_ts_network_credentials_not_found = 0x7f0f006f;
		public static final int fb_ts_network_integration_status_header = 0x7f0f0070;
		public static final int fb_ts_network_mediation_placements_footer = 0x7f0f0071;
		public static final int fb_ts_network_mediation_placements_header = 0x7f0f0072;
		public static final int fb_ts_network_missing_activities = 0x7f0f0073;
		public static final int fb_ts_network_missing_permissions = 0x7f0f0074;
		public static final int fb_ts_network_placement_destroy = 0x7f0f0075;
		public static final int fb_ts_network_placement_request = 0x7f0f0076;
		public static final int fb_ts_network_placement_show = 0x7f0f0077;
		public static final int fb_ts_network_placement_type_banner = 0x7f0f0078;
		public static final int fb_ts_network_placement_type_interstitial = 0x7f0f0079;
		public static final int fb_ts_network_placement_type_offerwall = 0x7f0f007a;
		public static final int fb_ts_network_placement_type_rewarded = 0x7f0f007b;
		public static final int fb_ts_network_programmatic_placements_header = 0x7f0f007c;
		public static final int fb_ts_network_programmatic_testing_disabled = 0x7f0f007d;
		public static final int fb_ts_network_sdk_integrated = 0x7f0f007e;
		public static final int fb_ts_network_sdk_not_integrated = 0x7f0f007f;
		public static final int fb_ts_sdk_version = 0x7f0f0080;
		public static final int ia_default_video_cta_text = 0x7f0f011a;
		public static final int ia_str_video_error = 0x7f0f011b;
		public static final int ia_video_before_skip_format = 0x7f0f011c;
		public static final int ia_video_download_text = 0x7f0f011d;
		public static final int ia_video_skip_text = 0x7f0f011e;
	}

	public static final class style {
		private style() { }
		public static final int FB_AppTheme = 0x7f1000c6;
		public static final int FB_FullscreenActionBarStyle = 0x7f1000c7;
		public static final int FB_FullscreenTheme = 0x7f1000c8;
		public static final int FB_FullscreenTheme_Content = 0x7f1000c9;
		public static final int FB_ListView_TextAppearance = 0x7f1000ca;
		public static final int FB_ListView_TextAppearance_Error = 0x7f1000cb;
		public static final int FB_ListView_TextAppearance_Footer = 0x7f1000cc;
		public static final int FB_ListView_TextAppearance_Header = 0x7f1000cd;
		public static final int FB_ListView_TextAppearance_Primary = 0x7f1000ce;
		public static final int FB_MediationStatus = 0x7f1000cf;
		public static final int FB_MediationStatus_TextAppearance = 0x7f1000d0;
		public static final int FB_MediationStatus_TextAppearance_Display = 0x7f1000d1;
		public static final int InneractiveAppTheme_Home = 0x7f1000f1;
		public static final int ia_bottom_left_overlay = 0x7f10023e;
		public static final int ia_bottom_right_overlay = 0x7f10023f;
		public static final int ia_expand_collapse_button_style = 0x7f100240;
		public static final int ia_mute_button_style = 0x7f100241;
		public static final int ia_play_button_style = 0x7f100242;
		public static final int ia_top_left_overlay = 0x7f100243;
		public static final int ia_top_right_overlay = 0x7f100244;
		public static final int ia_tv_call_to_action_style = 0x7f100245;
		public static final int ia_tv_remaining_time_style = 0x7f100246;
		public static final int ia_tv_skip_style = 0x7f100247;
		public static final int ia_video_overlay_text_view = 0x7f100248;
		public static final int ia_video_progressbar_style = 0x7f100249;
	}
}
