package com.melravel.android;

import android.content.Intent;
import android.webkit.ValueCallback;

/**
 * Gets the page's answer to getCode(), a JSON value (a quoted string, or null), and opens the log
 * screen with the decoded code.
 */
public final class CodeResultCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public CodeResultCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(String value) {
        // A JSON null gives a null code. A quoted string is unescaped, so "\"a\\nb\"" becomes a, a
        // newline, then b.
        String code = JsonHolder.GSON.fromJson(value, String.class);
        Intent intent = new Intent(activity, LogActivity.class);
        // LogActivity has to read the code under this same key.
        intent.putExtra("com.melravel.android.EXTRA_LUA_CODE", code);
        activity.startActivity(intent);
    }
}
