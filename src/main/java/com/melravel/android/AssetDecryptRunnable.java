/*
 * Runnable wrapper that calls the static AssetEncryptionManager.decryptAssets on whichever thread
 * runs it.
 */
package com.melravel.android;

public final class AssetDecryptRunnable implements Runnable {
    @Override public final void run() {
        AssetEncryptionManager.decryptAssets();
    }
}
