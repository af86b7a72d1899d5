package dispatch;

import com.melravel.android.AssetEncryptionManager;
import com.melravel.android.LogActivity;
import com.melravel.android.MelraVelApplication;

/**
 * One Runnable class serves several posted tasks; id picks the work and target is what it works
 * on.
 */
public final class DispatchTask implements Runnable {
    public final int id;
    public final Object target;

    public DispatchTask(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override
    public final void run() {
        // An id with no case does nothing.
        switch (id) {
            case 10:
                // Posted to the UI thread when a run completes; the mark gets a line of its own.
                ((LogActivity) target).outputView.append("[Finished]\n");
                break;
            case 11:
            {
                // Started on its own thread, so the manager is built off the main thread.
                MelraVelApplication application = (MelraVelApplication) target;
                // Written from another thread; readers poll the field until it is no longer null.
                application.assetEncryptionManager = new AssetEncryptionManager(application);
                break;
            }
        }
    }
}
