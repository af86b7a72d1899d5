package com.melravel.android;

/**
 * Int ids for the app theme and its base theme.
 */
public final class R$style {
    private R$style() {}

    public static int Base_Theme_IDELua = 0x7f120059;
    public static int Theme_IDELua = 0x7f120228;
}
