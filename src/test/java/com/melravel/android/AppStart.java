package com.melravel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start, not a test (the normal test command leaves it out): starts the app under
 * Robolectric through its launcher intent and prints what the main screen shows.
 * -Dlua=FILE plays the editor page's part for the Run button with the file's text and prints the
 * log screen; -Ddoc=NAME opens that doc from the sidebar's Documents item; -Dstay=SECONDS keeps the app (and a server the script started) running that long.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // launch prepares storage, uid and all-files access as on a fresh install, so the printed
        // screen matches one.
        MainActivity main = AppTest.launch();
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("toolbar: " + main.getSupportActionBar().getTitle());
        for (View button : new View[] {main.btnRun, main.btnClear, main.btnQuickChars,
                main.btnToggleSidebar, main.btnSettings}) {
            System.out.println("button: " + button.getContentDescription());
        }
        String url = shadowOf(main.webView).getLastLoadedUrl();
        System.out.println("editor page: " + (url != null ? url : "none loaded (encrypted asset, see README)"));
        // On a fresh install the main screen asks for all-files access, and that intent's action
        // is printed.
        Intent asked = shadowOf(main).getNextStartedActivity();
        if (asked != null) {
            System.out.println("asks for: " + asked.getAction());
        }

        String lua = System.getProperty("lua");
        if (lua != null) {
            String code = new String(Files.readAllBytes(Paths.get(lua)), StandardCharsets.UTF_8);
            // The page answers getCode() with a JSON value, so the file's text is JSON-quoted
            // first, as CodeResultCallback decodes it.
            ActivityController<LogActivity> log = EditorTest.run(main, JsonHolder.GSON.toJson(code));
            System.out.println("log screen (" + log.get().getClass().getSimpleName() + "):");
            // Waits up to 10 s for the end mark or an error.
            System.out.println(EditorTest.awaitEnd(log.get()));
        }

        String doc = System.getProperty("doc");
        if (doc != null) {
            DocListActivity list = EditorTest.openDocList(main);
            System.out.println(list.getTitle() + ": " + String.join(", ", DocListActivity.DOC_NAMES));
            // doc must be one of DOC_NAMES; its index is the list position to tap.
            System.out.println(EditorTest.tapDoc(list, Arrays.asList(DocListActivity.DOC_NAMES).indexOf(doc)));
        }

        // Integer.getInteger answers 0 when the property is unset or not a number.
        int stay = Integer.getInteger("stay", 0);
        if (stay > 0) {
            // Only the first recorded service start is used.
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                // Android would start the service that the app asked for; Robolectric only records it.
                HttpForegroundService started = Robolectric.buildService(HttpForegroundService.class, service)
                        .create().startCommand(0, 1).get();
                Notification notification = shadowOf(started).getLastForegroundNotification();
                System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            System.out.println("staying " + stay + " s");
            // stay * 1000L keeps the product in long arithmetic.
            long deadline = System.currentTimeMillis() + stay * 1000L;
            while (System.currentTimeMillis() < deadline) {
                // Robolectric's main looper runs nothing on its own; idle() runs the posted work
                // so the app keeps answering.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
        }
    }
}
