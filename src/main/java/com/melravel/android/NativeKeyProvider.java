/*
 * Loads the native library core when the class is initialized and exposes two native methods, one
 * that returns the key and one that clears it. clearKey calls the native clear and then sets
 * keyCleared, and resetKeyClearedFlag unsets that flag, both under the same lock. Holder.INSTANCE
 * creates a single provider when Holder is first used.
 */
package com.melravel.android;

import java.util.concurrent.atomic.AtomicBoolean;

public class NativeKeyProvider {  
    public static final int DEFAULT_STATUS = 0;

    static {  
        // If the library cannot be found, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("core");  
    }  

    // JNI 方法 - 从本地代码获取解密密钥
    public native String getEncryptionKey();  

    // JNI 方法 - 清除本地内存中的密钥数据  
    public native void clearKeyFromMemory();  

    // 用于跟踪密钥是否已被清除的标志
    public final AtomicBoolean keyCleared = new AtomicBoolean(false);
    
    // 同步对象，用于确保线程安全
    public final Object lock = new Object();
    
    // 单例持有者
    public static class Holder {
        static final NativeKeyProvider INSTANCE = new NativeKeyProvider();

        private Holder() {}
    }
    
    // 清除内存中的密钥并标记为已清除
    public final void clearKey() {
        synchronized (lock) {
            clearKeyFromMemory();
            keyCleared.set(true);
        }
    }
    
    // 重置密钥清除标志
    public final void resetKeyClearedFlag() {
        synchronized (lock) {
            keyCleared.set(false);
        }
    }
    
}
