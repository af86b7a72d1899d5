/*
 * At startup, loads the native library "core" before calling NativeKeyProvider, resets its
 * key-cleared flag, and then runs a DispatchTask on a new background thread; on low memory it
 * clears the key held in memory.
 */
package com.melravel.android;

import android.app.Application;

import dispatch.DispatchTask;

public class MelraVelApplication extends Application {
    
    public static final int DEFAULT_VALUE = 0;

    public AssetEncryptionManager assetEncryptionManager;

    
    @Override
    public final void onCreate() {
        super.onCreate();

        System.loadLibrary("core");

        NativeKeyProvider.Holder.INSTANCE.resetKeyClearedFlag();
        
        new Thread(new DispatchTask(11, this)).start();
    }

    
    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        // 内存不足时清除内存中的密钥
        NativeKeyProvider.Holder.INSTANCE.clearKey();
    }
}
