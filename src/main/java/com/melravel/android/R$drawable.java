package com.melravel.android;

/**
 * Int ids for drawable resources, such as the run and clear button selectors and the launcher
 * icons. The fields are static and non-final.
 */
public final class R$drawable {
    private R$drawable() {}

    public static int btn_clear_selector = 0x7f07007e;
    public static int btn_run_selector = 0x7f070083;
    public static int edit_text_background = 0x7f070089;
    public static int ic_delete = 0x7f07008d;
    public static int ic_keyboard = 0x7f07008e;
    public static int ic_launcher = 0x7f070090;
    public static int ic_launcher_background = 0x7f070091;
    public static int ic_launcher_foreground = 0x7f070092;
    public static int ic_play_arrow = 0x7f07009a;
    public static int ic_settings = 0x7f07009c;
    public static int ic_sidebar = 0x7f07009d;
}
