package com.melravel.android;

/**
 * Int ids for the launcher icons, square and round.
 */
public final class R$mipmap {
    private R$mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_round = 0x7f0e0001;
}
