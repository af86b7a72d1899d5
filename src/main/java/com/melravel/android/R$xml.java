package com.melravel.android;

/**
 * Int ids for the XML resources for backup and data extraction rules.
 */
public final class R$xml {
    private R$xml() {}

    public static int backup_rules = 0x7f140000;
    public static int data_extraction_rules = 0x7f140001;
}
