package com.melravel.android;

/**
 * Int ids for menu resources: quick chars, settings and sidebar popups.
 */
public final class R$menu {
    private R$menu() {}

    public static int quick_chars_menu = 0x7f0d0000;
    public static int settings_popup_menu = 0x7f0d0001;
    public static int sidebar_popup_menu = 0x7f0d0002;
}
