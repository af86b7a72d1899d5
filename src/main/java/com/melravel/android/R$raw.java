package com.melravel.android;

/**
 * Int ids for the raw resources named files, http and json.
 */
public final class R$raw {
    private R$raw() {}

    public static int files = 0x7f100000;
    public static int http = 0x7f100001;
    public static int json = 0x7f100002;
}
