/*
 * Routes clicks on main-screen buttons by the action code given at construction. Codes 0 and 1 run
 * JavaScript in the activity's WebView, and 0 hands the result of getCode() to a
 * CodeResultCallback. Codes 2 and 3 and every other value open a popup menu anchored to the
 * clicked view, wired to a PopupMenuItemListener whose own action code decides how its items are
 * handled.
 */
package com.melravel.android;

import android.view.View;
import android.widget.PopupMenu;

public final class ButtonClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ButtonClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch(action) {
            case 0:
                activity.webView.evaluateJavascript("getCode()", new CodeResultCallback(activity));
                break;
            case 1:
                activity.webView.evaluateJavascript("javascript:clearCode()", null);
                break;
            case 2:
            {
                PopupMenu menu = new PopupMenu(activity, view);
                menu.getMenuInflater().inflate(R$menu.quick_chars_menu, menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenuItemListener(activity, 1));
                menu.show();
                break;
            }
            // Placing default before case 3 does not change matching, since 3 still reaches its
            // own case. Only unlisted codes land here and open the settings menu with listener
            // action 0.
            default:
            {
                PopupMenu menu = new PopupMenu(activity, view);
                menu.getMenuInflater().inflate(R$menu.settings_popup_menu, menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenuItemListener(activity, 0));
                menu.show();
                break;
            }
            case 3:
            {
                PopupMenu menu = new PopupMenu(activity, view);
                menu.getMenuInflater().inflate(R$menu.sidebar_popup_menu, menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenuItemListener(activity, 2));
                menu.show();
                break;
            }
        }
    }
}
