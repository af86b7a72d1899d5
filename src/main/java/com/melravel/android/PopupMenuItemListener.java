/*
 * Handles popup menu item clicks for the main activity, branching on the action code passed in by
 * the button that opened the menu. Code 1 inserts a mapped text snippet into the WebView editor,
 * and code 0 shows a long toast for the about/update item. Any other code opens the document list
 * for the documents item. Items that none of these branches handle return false.
 */
package com.melravel.android;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

public final class PopupMenuItemListener implements PopupMenu.OnMenuItemClickListener {
	public final int action;
	public final MainActivity activity;

	public PopupMenuItemListener(MainActivity activity, int action) {
	   this.action = action;
       this.activity = activity;
	}

    @Override
    public boolean onMenuItemClick(MenuItem item){
		switch(action) {
			case 1:
				String text = activity.charInsertMap.get(item.getItemId());
				if (text != null) {
					// Escape the text for a single-quoted JavaScript string literal
					String code = text
							.replace("\\", "\\\\")
							.replace("\"", "\\\"")
							.replace("'", "\\'")
							.replace("\n", "\\n")
							.replace("\r", "\\r")
							.replace("\t", "\\t");
					activity.webView.evaluateJavascript(
							"insert('" + code + "')",
							null);
					return true;
				}
				return false;
			default:
				if (item.getItemId() == R$id.action_documents) {
					Intent intent = new Intent(activity, DocListActivity.class);
					activity.startActivity(intent);
					return true;
				}
				break;
			case 0:
				if (item.getItemId() == R$id.action_about_update) {
					Toast.makeText(activity,
							"更新软件、交流反馈请加QQ群：100000000", Toast.LENGTH_LONG).show();
					return true;
				}
				break;
		}
		return false;
	}
}
