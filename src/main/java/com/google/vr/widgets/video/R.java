package com.google.vr.widgets.video;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int alignment_marker_color = 2131034139;
        public static final int white_transparent = 2131034280;

        private color() {
        }
    }

    public static final class dimen {
        public static final int alignment_marker_height = 2131099732;
        public static final int alignment_marker_thickness = 2131099733;
        public static final int button_padding = 2131099738;
        public static final int transition_bottom_bar_height = 2131099863;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int quantum_ic_cardboard_white_24 = 2131165622;
        public static final int quantum_ic_close_white_24 = 2131165626;
        public static final int quantum_ic_fullscreen_white_24 = 2131165633;
        public static final int quantum_ic_info_white_24 = 2131165634;
        public static final int quantum_ic_settings_white_24 = 2131165652;
        public static final int rippleable = 2131165666;
        public static final int transition = 2131165678;

        private drawable() {
        }
    }

    public static final class id {
        public static final int back_button = 2131230804;
        public static final int control_layout = 2131230855;
        public static final int divider = 2131230867;
        public static final int fullscreen_back_button = 2131230911;
        public static final int fullscreen_button = 2131230912;
        public static final int info_button = 2131230924;
        public static final int transition_bottom_frame = 2131231121;
        public static final int transition_frame = 2131231122;
        public static final int transition_icon = 2131231123;
        public static final int transition_question_text = 2131231124;
        public static final int transition_switch_action = 2131231125;
        public static final int transition_text = 2131231126;
        public static final int transition_top_frame = 2131231127;
        public static final int ui_alignment_marker = 2131231128;
        public static final int ui_back_button = 2131231129;
        public static final int ui_settings_button = 2131231130;
        public static final int vr_mode_button = 2131231139;
        public static final int vrwidget_inner_view = 2131231140;

        private id() {
        }
    }

    public static final class layout {
        public static final int back_button = 2131427359;
        public static final int settings_button = 2131427416;
        public static final int transition_view = 2131427420;
        public static final int ui_layer = 2131427421;
        public static final int ui_layer_with_portrait_support = 2131427422;
        public static final int ui_view_embed = 2131427423;

        private layout() {
        }
    }

    public static final class string {
        public static final int back_button_content_description = 2131689509;
        public static final int cancel_button = 2131689512;
        public static final int dialog_button_got_it = 2131689577;
        public static final int dialog_button_open_help_center = 2131689579;
        public static final int dialog_message_incompatible_phone = 2131689581;
        public static final int dialog_message_no_cardboard = 2131689582;
        public static final int dialog_title = 2131689583;
        public static final int dialog_title_incompatible_phone = 2131689584;
        public static final int dialog_title_vr_core_not_enabled = 2131689585;
        public static final int dialog_title_vr_core_not_installed = 2131689586;
        public static final int dialog_title_warning = 2131689587;
        public static final int dialog_vr_core_not_enabled = 2131689588;
        public static final int dialog_vr_core_not_installed = 2131689589;
        public static final int go_to_playstore_button = 2131689640;
        public static final int go_to_vr_listeners_settings_button = 2131689641;
        public static final int gvr_vr_mode_component = 2131689642;
        public static final int no_browser_text = 2131689691;
        public static final int place_your_phone_into_cardboard = 2131689695;
        public static final int place_your_viewer_into_viewer_format = 2131689696;
        public static final int settings_button_content_description = 2131689736;
        public static final int setup_button = 2131689737;
        public static final int switch_viewer_action = 2131689758;
        public static final int switch_viewer_prompt = 2131689759;

        private string() {
        }
    }

    public static final class style {
        public static final int ControlButton = 2131755172;
        public static final int GvrDialogTheme = 2131755189;
        public static final int NoSystemUI = 2131755190;
        public static final int UiButton = 2131755334;
        public static final int VrActivityTheme = 2131755345;

        private style() {
        }
    }
}
