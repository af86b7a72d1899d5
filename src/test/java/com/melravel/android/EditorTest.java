/*
 * Drives the main screen the way the page and the user reach it. run() clicks Run, plays the page
 * by answering the captured getCode() callback with a JSON value, and builds LogActivity from the
 * intent MainActivity started. awaitEnd() then pumps the main looper until the end mark or an
 * error appears, because the script runs off the main thread and posts what it prints. Other tests
 * check the JavaScript sent for Clear and for the quick-character menu, the executor's shared
 * globals and its one-at-a-time order, and the Documents list and viewer. AppStart reuses run,
 * awaitEnd, openDocList and tapDoc.
 */
package com.melravel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The main screen's buttons as the page and the user reach them: jobs 2, 3, 4 and 5.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /** Clicks Run, answers the page's getCode() with pageAnswer and opens the log screen. */
    static ActivityController<LogActivity> run(MainActivity main, String pageAnswer) {
        main.btnRun.performClick();
        // Run must ask the page for its code by evaluating exactly getCode(). The callback
        // recorded with it is the one answered next.
        assertEquals("getCode()", shadowOf(main.webView).getLastEvaluatedJavascript());
        shadowOf(main.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Robolectric only records the started intent, so the log screen is built from that intent
        // here.
        return Robolectric.buildActivity(LogActivity.class, intent).setup();
    }

    /** The log screen's text once the run has ended (with its end mark or an error). */
    static String awaitEnd(LogActivity log) throws InterruptedException {
        // The wait has a 10-second ceiling; on timeout the text so far is returned, so the failing
        // assertion shows what did arrive.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Output is posted to the main looper from the worker thread, and idling runs those
            // posts, including the end mark from DispatchTask job 10.
            shadowOf(Looper.getMainLooper()).idle();
            String text = log.outputView.getText().toString();
            // Either mark ends the wait, since the faulty-script test expects no end mark after
            // its error.
            if (text.contains("[Finished]") || text.contains("Error: ")) {
                return text;
            }
            Thread.sleep(10);
        }
        return log.outputView.getText().toString();
    }

    @Test
    public void runShowsTheOutputThenTheEndMarkAndTheUpArrowGoesBack() throws Exception {
        ActivityController<LogActivity> log = run(AppTest.launch(),
                JsonHolder.GSON.toJson("print(1, 'a')\nprint('two')"));
        // print joins its arguments with a tab and ends with a newline, so print(1, 'a') gives
        // "1\ta\n".
        assertEquals("1\ta\ntwo\n[Finished]\n", awaitEnd(log.get()));

        // The up arrow, android.R.id.home, must finish the log screen.
        shadowOf(log.get()).clickMenuItem(android.R.id.home);
        assertTrue(log.get().isFinishing());
    }

    @Test
    public void runOfAFaultyScriptShowsTheErrorWithItsLine() throws Exception {
        ActivityController<LogActivity> log = run(AppTest.launch(),
                JsonHolder.GSON.toJson("print('10:30')\nerror('boom')"));
        assertEquals("10:30\nError: Line 2: boom", awaitEnd(log.get()));
    }

    @Test
    public void theExecutorKeepsItsGlobalsAndRunsOneScriptAtATime() throws Exception {
        // StringBuffer is used because the listener is called on the executor's thread while the
        // test thread reads the result.
        StringBuffer out = new StringBuffer();
        CountDownLatch busy = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        LuaExecutor.LuaExecuteListener listener = new LuaExecutor.LuaExecuteListener() {
            @Override public void onOutput(String output) { out.append(output); busy.countDown(); }
            @Override public void onError(String error) { out.append("Error: ").append(error); }
            @Override public void onComplete() { done.countDown(); }
        };
        LuaExecutor executor = new LuaExecutor(RuntimeEnvironment.getApplication());
        executor.setListener(listener);
        System.gc();
        // The first script prints, which releases busy, then spins for about 0.3 s of CPU time
        // before setting step = 2.
        executor.executeCode("step = 1 print('busy') local t = os.clock() while os.clock() - t < 0.3 do end step = 2");
        assertTrue(busy.await(10, TimeUnit.SECONDS));
        // This is submitted while the first script is still spinning. It must wait for that script
        // and see its global, so it prints 2 and not 1 or nil.
        executor.executeCode("print(step)");
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("busy\n2\n", out.toString());
    }

    @Test
    public void blankCodeRunsNothing() throws Exception {
        // Code that is only whitespace must produce nothing, not even the end mark, after 100 ms
        // and an idle looper.
        ActivityController<LogActivity> log = run(AppTest.launch(), JsonHolder.GSON.toJson("  \n "));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", log.get().outputView.getText().toString());
    }

    @Test
    public void clearSendsClearCode() {
        MainActivity main = AppTest.launch();
        main.btnClear.performClick();
        // Clear sends clearCode as a javascript: URL string.
        assertEquals("javascript:clearCode()", shadowOf(main.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void quickCharacterItemsInsertTheirEscapedText() {
        MainActivity main = AppTest.launch();
        assertTrue(AppTest.clickPopupItem(main.btnQuickChars, R$id.char_quotes));
        // The menu title is the two quote characters themselves, while the JavaScript gets them
        // backslash-escaped inside a single-quoted literal, which is insert('\"\"').
        assertEquals("\"\"", ShadowPopupMenu.getLatestPopupMenu().getMenu()
                .findItem(R$id.char_quotes).getTitle().toString());
        assertEquals("insert('\\\"\\\"')", shadowOf(main.webView).getLastEvaluatedJavascript());
        assertTrue(AppTest.clickPopupItem(main.btnQuickChars, R$id.char_concat));
        assertEquals("insert('..')", shadowOf(main.webView).getLastEvaluatedJavascript());
    }

    /** Opens the sidebar's Documents item from the main screen. */
    static DocListActivity openDocList(MainActivity main) {
        // Documents is an item in the popup menu of the sidebar toggle button.
        assertTrue(AppTest.clickPopupItem(main.btnToggleSidebar, R$id.action_documents));
        return Robolectric.buildActivity(DocListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Taps the doc at position in the list and answers the viewer's text. */
    static String tapDoc(DocListActivity list, int position) {
        ListView docs = list.findViewById(R$id.listViewDocs);
        // The click is made without a view, and the position is passed again as the id. The list's
        // listener uses only the position.
        docs.performItemClick(null, position, position);
        DocViewerActivity viewer = Robolectric.buildActivity(DocViewerActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        return ((TextView) viewer.findViewById(R$id.tvDocContent)).getText().toString();
    }

    @Test
    public void documentsItemListsTheDocsAndOpensOne() {
        DocListActivity list = openDocList(AppTest.launch());
        assertEquals("Lua Documents", list.getTitle().toString());
        ListView docs = list.findViewById(R$id.listViewDocs);
        // Three rows, one for each entry of DOC_NAMES.
        assertEquals(3, docs.getAdapter().getCount());
        assertEquals("http", docs.getAdapter().getItem(1));
        // Position 1 is "http", so the viewer shows the text of R$raw.http.
        assertTrue(tapDoc(list, 1).startsWith("http - a small HTTP server"));
    }
}
