/*
 * Starts the app under Robolectric and checks what the main screen registers and answers. launch()
 * prepares the emulated device and starts MainActivity through the manifest's launcher intent; the
 * other tests, EditorTest and AppStart reuse launch() and clickPopupItem(). The tests read back
 * WebView interfaces, button listeners, started intents and toasts from Robolectric's shadows. The
 * first test waits for the encryption manager that the application builds on another thread, and
 * the last one checks the native key flag after onLowMemory.
 */
package com.melravel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * Start-up and the main screen's own answers: jobs 1, 6, 10 and 11.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** Starts MainActivity the way a launcher does, through the manifest's launcher intent. */
    static MainActivity launch() {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // A device has shared storage, knows the app's own uid and, on a new install, has not
        // granted all-files access; Robolectric is told all three.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(packageManager).setPackagesForUid(Process.myUid(), "com.melravel.android");
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        // MODE_DEFAULT means all-files access has not been granted, so MainActivity asks for the
        // settings screen, which the first test then expects.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                "com.melravel.android", AppOpsManager.MODE_DEFAULT);
        Intent launcher = packageManager.getLaunchIntentForPackage("com.melravel.android");
        // Fails at once if the manifest's launcher names any activity other than MainActivity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so the buttons and the
        // WebView are wired before any test looks at them.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Clicks item itemId of the popup menu that the click on button opened. */
    static boolean clickPopupItem(android.view.View button, int itemId) {
        // The click has to build and show the popup before getLatestPopupMenu can find it. The
        // result is the listener's own answer for the item.
        button.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        return shadowOf(popup).getOnMenuItemClickListener()
                .onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    @Test
    public void launcherStartsTheApplicationAndTheWiredMainScreen() throws Exception {
        MelraVelApplication app = (MelraVelApplication) RuntimeEnvironment.getApplication();
        MainActivity main = launch();

        // Start-up alone must leave the native key in place; only onLowMemory sets this flag.
        assertFalse(NativeKeyProvider.Holder.INSTANCE.keyCleared.get());
        // The manager is built on its own thread by DispatchTask job 11, so the test polls every
        // 10 ms for up to 5 seconds instead of expecting it right after launch.
        long deadline = System.currentTimeMillis() + 5000;
        while (app.assetEncryptionManager == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertNotNull(app.assetEncryptionManager);

        assertEquals("MelraVel Lua IDE", main.getSupportActionBar().getTitle());
        // assertSame requires that the very FilesApi held in main.filesApi is registered as
        // "files".
        assertSame(main.filesApi, shadowOf(main.webView).getJavascriptInterface("files"));
        assertTrue(shadowOf(main.webView).getJavascriptInterface("android") instanceof MainActivity.WebAppInterface);
        // The editor page is the hidden asset, so no page is loaded.
        assertNull(shadowOf(main.webView).getLastLoadedUrl());
        for (android.view.View button : new android.view.View[] {main.btnRun, main.btnClear,
                main.btnQuickChars, main.btnToggleSidebar, main.btnSettings}) {
            assertTrue(button.hasOnClickListeners());
        }
        // On a device without all-files access, start-up queues this settings screen and starts it
        // for a result.
        assertEquals("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION",
                shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aboutItemShowsItsToast() {
        MainActivity main = launch();
        assertTrue(clickPopupItem(main.btnSettings, R$id.action_about_update));
        // Only the start of the toast text is compared.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("更新软件"));
    }

    @Test
    public void storagePermissionAnswerShowsGrantedOrRefusedToast() {
        MainActivity main = launch();
        String[] permissions = {android.Manifest.permission.READ_EXTERNAL_STORAGE};
        // The same request code is answered once with granted and once with denied, and each
        // answer must bring its own toast.
        main.onRequestPermissionsResult(1001, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("存储权限已获得", ShadowToast.getTextOfLatestToast());
        main.onRequestPermissionsResult(1001, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("需要存储权限才能使用文件功能", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lowMemoryClearsTheKeyThroughTheNativeLibrary() {
        // The application's onLowMemory, not the activity's, is the call that leads to the native
        // library clearing the key.
        RuntimeEnvironment.getApplication().onLowMemory();
        assertTrue(NativeKeyProvider.Holder.INSTANCE.keyCleared.get());
    }
}
