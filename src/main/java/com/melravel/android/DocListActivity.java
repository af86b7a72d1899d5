/*
 * Shows the doc names in a plain list, and a tap starts DocViewerActivity with the raw resource id
 * found at the tapped position. The names and ids are matched only by their index.
 */
package com.melravel.android;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lists the Lua library docs; a tap opens the chosen one in DocViewerActivity.
 */
public class DocListActivity extends AppCompatActivity {
    /**
     * DOC_NAMES and DOC_IDS must keep the same length and order, because a tap at position 1 shows
     * "http" and opens R$raw.http. An extra name without an id would throw on its tap.
     */
    public static final String[] DOC_NAMES = {"files", "http", "json"};
    public static final int[] DOC_IDS = {R$raw.files, R$raw.http, R$raw.json};

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R$layout.activity_doc_list);

        ListView listView = findViewById(R$id.listViewDocs);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, DOC_NAMES));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, DocViewerActivity.class);
            intent.putExtra(DocViewerActivity.EXTRA_DOC, DOC_IDS[position]);
            startActivity(intent);
        });
    }
}
