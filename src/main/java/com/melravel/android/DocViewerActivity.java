package com.melravel.android;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Shows the text of one raw doc resource, named by its id in EXTRA_DOC.
 */
public class DocViewerActivity extends AppCompatActivity {
    public static final String EXTRA_DOC = "com.melravel.android.EXTRA_DOC";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R$layout.activity_doc_viewer);

        TextView content = findViewById(R$id.tvDocContent);
        // Without the extra, the files doc is shown.
        InputStream in = getResources().openRawResource(getIntent().getIntExtra(EXTRA_DOC, R$raw.files));
        // "\\A" matches only at the start, so next() returns the whole stream.
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // An empty resource has no token, so next() would throw; hasNext() turns that case
            // into an empty text.
            content.setText(scanner.hasNext() ? scanner.next() : "");
        }
    }
}
