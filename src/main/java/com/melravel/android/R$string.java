package com.melravel.android;

/**
 * Int ids for string resources: the app name and two titles.
 */
public final class R$string {
    private R$string() {}

    public static int app_name = 0x7f11001c;
    public static int doc_list_title = 0x7f110028;
    public static int doc_viewer_title = 0x7f110029;
}
