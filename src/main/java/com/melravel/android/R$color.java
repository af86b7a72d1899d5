/*
 * Int ids for color resources. The fields are static but not final, so code reads them at run time
 * instead of inlining them.
 */
package com.melravel.android;

public final class R$color {
    private R$color() {}

    public static int black = 0x7f050021;
    public static int vs_blue_dark = 0x7f0502e6;
    public static int vs_blue_primary = 0x7f0502e7;
    public static int vs_dark_background = 0x7f0502e8;
    public static int vs_dark_bottom_bar = 0x7f0502e9;
    public static int vs_dark_sidebar = 0x7f0502ea;
    public static int vs_dark_status_bar = 0x7f0502eb;
    public static int vs_dark_toolbar = 0x7f0502ec;
    public static int vs_gray_dark = 0x7f0502ed;
    public static int vs_gray_light = 0x7f0502ee;
    public static int white = 0x7f0502ef;
}
