/*
 * Holds int ids for string resources as public static final fields. Every field is set by a
 * constant initializer except Connecting_Please_wait, which a static block sets when the class is
 * initialized. Other classes read these ids; the classes shown here use none of them.
 */
package app.resources;

public final class AppStrings {

    /**
     * A blank final cannot be a switch case label, and each use reads the field at run time
     * instead of having the value compiled into the calling class.
     */
    public static final int Connecting_Please_wait;

    /**
     * These fields have constant initializers, so javac copies each value into the classes that
     * use it; after a value changes here, those classes must be recompiled.
     */
    public static final int abc_action_bar_home_description = 0x7f10004b;
    public static final int abc_action_bar_up_description = 0x7f10004c;
    public static final int abc_action_menu_overflow_description = 0x7f10004d;
    public static final int abc_action_mode_done = 0x7f10004e;
    public static final int abc_activity_chooser_view_see_all = 0x7f10004f;
    public static final int abc_activitychooserview_choose_application = 0x7f100050;
    public static final int abc_capital_off = 0x7f100051;
    public static final int abc_capital_on = 0x7f100052;
    public static final int abc_font_family_body_1_material = 0x7f100053;
    public static final int abc_font_family_body_2_material = 0x7f100054;
    public static final int abc_font_family_button_material = 0x7f100055;
    public static final int abc_font_family_caption_material = 0x7f100056;
    public static final int abc_font_family_display_1_material = 0x7f100057;
    public static final int abc_font_family_display_2_material = 0x7f100058;
    public static final int abc_font_family_display_3_material = 0x7f100059;
    public static final int abc_font_family_display_4_material = 0x7f10005a;
    public static final int abc_font_family_headline_material = 0x7f10005b;
    public static final int abc_font_family_menu_material = 0x7f10005c;
    public static final int abc_font_family_subhead_material = 0x7f10005d;
    public static final int abc_font_family_title_material = 0x7f10005e;
    public static final int abc_menu_alt_shortcut_label = 0x7f10005f;
    public static final int abc_menu_ctrl_shortcut_label = 0x7f100060;
    public static final int abc_menu_delete_shortcut_label = 0x7f100061;
    public static final int abc_menu_enter_shortcut_label = 0x7f100062;
    public static final int abc_menu_function_shortcut_label = 0x7f100063;
    public static final int abc_menu_meta_shortcut_label = 0x7f100064;
    public static final int abc_menu_shift_shortcut_label = 0x7f100065;
    public static final int abc_menu_space_shortcut_label = 0x7f100066;
    public static final int abc_menu_sym_shortcut_label = 0x7f100067;
    public static final int abc_prepend_shortcut_label = 0x7f100068;
    public static final int abc_search_hint = 0x7f100069;
    public static final int abc_searchview_description_clear = 0x7f10006a;
    public static final int abc_searchview_description_query = 0x7f10006b;
    public static final int abc_searchview_description_search = 0x7f10006c;
    public static final int abc_searchview_description_submit = 0x7f10006d;
    public static final int abc_searchview_description_voice = 0x7f10006e;
    public static final int abc_shareactionprovider_share_with = 0x7f10006f;
    public static final int abc_shareactionprovider_share_with_application = 0x7f100070;
    public static final int abc_toolbar_collapse_description = 0x7f100071;
    public static final int search_menu_title = 0x7f1000ed;
    public static final int status_bar_notification_info_overflow = 0x7f1000fa;

    // Assigned at class initialization, so the value is not a compile-time constant
    static {
        // A blank final must be assigned exactly once; this block is the only place, and it runs
        // when the class is initialized.
        Connecting_Please_wait = 0x7f10000d;
    }
}
