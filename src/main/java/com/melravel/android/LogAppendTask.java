package com.melravel.android;

public final class LogAppendTask implements Runnable {
    public final int mode;
    public final LogActivity activity;
    public final String text;

    /**
     * mode 0 appends text as-is; every other mode is shown as an error.
     */
    public LogAppendTask(LogActivity activity, String text, int mode) {
       this.mode = mode;
       this.activity = activity;
       this.text = text;
    }

    @Override
    public final void run() {
        // Runs as a Runnable so the caller can post it to the thread that owns outputView.
        switch(mode) {
            case 0:
                activity.outputView.append(text);
                break;
            default:
                // The prefix is the only mark an error line gets in the log view.
                activity.outputView.append("Error: " + text);
                break;
        }
    }
}
