/*
 * STAND-IN. The packaged editor page is an encrypted asset whose key the native library "core"
 * hides; this project writes no editor page, no key and no decryption. This stand-in keeps the
 * members that the app calls: no decrypted file is ever ready, so MainActivity loads no page.
 */
package com.melravel.android;

import android.content.Context;

import java.io.File;

public class AssetEncryptionManager {
    /**
     * The folder that decrypted assets would be written to; cleanup() empties it.
     */
    public final File decryptedDir;

    public AssetEncryptionManager(Context context) {
        // The folder sits in the app's private files folder, so it needs no storage permission.
        this.decryptedDir = new File(context.getFilesDir(), "decrypted_assets");
    }

    /**
     * Decrypts nothing: the stand-in has no key.
     */
    public static void decryptAssets() {
    }

    public void ensureAssetsDecrypted() {
        decryptAssets();
    }

    /**
     * Always false, for every name, so no caller ever finds a decrypted file ready.
     */
    public boolean isDecryptedFileReady(String name) {
        return false;
    }

    public String getDecryptedAssetPath(String name) {
        return "file://" + new File(decryptedDir, name).getAbsolutePath();
    }

    public void cleanup() {
        // listFiles answers null when the folder is missing, so nothing is done then. Only direct
        // entries are deleted, and failed deletes are not reported.
        File[] files = decryptedDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
