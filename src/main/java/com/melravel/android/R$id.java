package com.melravel.android;

/**
 * Int ids for views and menu items. MainActivity finds its toolbar, its WebView and its five
 * buttons by these ids, and it uses each char_ id as a key in charInsertMap. The fields are not
 * final, so they are read at run time and cannot serve as switch case labels.
 */
public final class R$id {
    private R$id() {}

    public static int action_about_update = 0x7f080033;
    public static int action_documents = 0x7f08003e;
    public static int btn_clear = 0x7f080064;
    public static int btn_quick_chars = 0x7f080065;
    public static int btn_run = 0x7f080066;
    public static int btn_settings = 0x7f080067;
    public static int btn_toggle_sidebar = 0x7f080068;
    public static int button_layout = 0x7f08006a;
    /**
     * These char_ ids are the keys of charInsertMap, where char_concat, for example, pairs with
     * "..".
     */
    public static int char_ampersand = 0x7f080077;
    public static int char_braces = 0x7f080078;
    public static int char_brackets = 0x7f080079;
    public static int char_caret = 0x7f08007a;
    public static int char_colon = 0x7f08007b;
    public static int char_comma = 0x7f08007c;
    public static int char_comment = 0x7f08007d;
    public static int char_comparison = 0x7f08007e;
    public static int char_concat = 0x7f08007f;
    public static int char_divide = 0x7f080080;
    public static int char_dot = 0x7f080081;
    public static int char_equals = 0x7f080082;
    public static int char_exclamation = 0x7f080083;
    public static int char_length = 0x7f080084;
    public static int char_minus = 0x7f080085;
    public static int char_multiply = 0x7f080086;
    public static int char_parentheses = 0x7f080087;
    public static int char_percent = 0x7f080088;
    public static int char_plus = 0x7f080089;
    public static int char_question = 0x7f08008a;
    public static int char_quotes = 0x7f08008b;
    public static int char_semicolon = 0x7f08008c;
    public static int char_slash = 0x7f08008d;
    public static int char_tilde = 0x7f08008e;
    public static int char_vertical_bar = 0x7f08008f;
    public static int editor_container = 0x7f0800cd;
    public static int listViewDocs = 0x7f08010f;
    public static int toolbar = 0x7f0801f1;
    public static int tvDocContent = 0x7f0801fd;
    public static int tv_output = 0x7f0801fe;
    /**
     * initializeUI loads the editor page into this WebView.
     */
    public static int webview_editor = 0x7f08020d;
}
