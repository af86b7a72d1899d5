package com.melravel.android;

/**
 * Int ids for layouts. MainActivity uses activity_main as its content view.
 */
public final class R$layout {
    private R$layout() {}

    public static int activity_doc_list = 0x7f0b001c;
    public static int activity_doc_viewer = 0x7f0b001d;
    public static int activity_lua_executor = 0x7f0b001e;
    public static int activity_main = 0x7f0b001f;
}
