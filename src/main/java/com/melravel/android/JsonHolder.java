/*
 * Holds one shared, statically created Gson instance for JSON conversion.
 */
package com.melravel.android;

import com.google.gson.Gson;

public abstract class JsonHolder {
    public static final Gson GSON = new Gson();

}
