package com.melravel.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the app in the foreground while the Lua HTTP server runs, with a notification that names
 * the port; HttpServer starts it with the extra "port" and stops it with the server.
 */
public class HttpForegroundService extends Service {
    public static final String CHANNEL_ID = "http_server";
    public static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or extra shows port 0.
        int port = intent != null ? intent.getIntExtra("port", 0) : 0;
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists with the same values does nothing, so every start
        // may call this.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "HTTP server",
                NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R$mipmap.ic_launcher)
                .setContentTitle("HTTP server")
                .setContentText("Running on port " + port)
                .setOngoing(true)
                .build();
        // Each start replaces the notification with the same id, so it names the latest port.
        startForeground(NOTIFICATION_ID, notification);
        // If the system kills the process, the service is not recreated.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
