/*
 * Each call hands a path string straight to java.io.File or java.nio.file, so a relative path
 * resolves against the process's working directory. write and append share writeText, which
 * creates the file when needed and then truncates it or appends to it. read decodes what readBytes
 * returns. IOExceptions are caught where the library throws them, and the File-based calls pass on
 * the library's own boolean or null.
 */
package com.melravel.android;

import android.os.Environment;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * File access for Lua scripts (through FilesApiUserdata) and for the editor page (as the
 * JavaScript interface "files"). Failures answer false, null or 0 instead of throwing.
 */
public class FilesApi {

    @JavascriptInterface
    public boolean exists(String path) {
        return new File(path).exists();
    }

    @JavascriptInterface
    public boolean isFile(String path) {
        return new File(path).isFile();
    }

    @JavascriptInterface
    public boolean isDir(String path) {
        return new File(path).isDirectory();
    }

    @JavascriptInterface
    public boolean delete(String path) {
        return new File(path).delete();
    }

    // Deletes the folder with everything it holds; a link inside is removed, not followed.
    @JavascriptInterface
    public boolean deleteDir(String path) {
        // listFiles gives null for a plain file or an unreadable folder, so in that case only
        // dir.delete() runs, which deletes a plain file too.
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                boolean folder = child.isDirectory() && !Files.isSymbolicLink(child.toPath());
                // Children go first because File.delete fails on a folder that is not empty. The
                // first failure stops the walk with false, and whatever was deleted before it
                // stays deleted.
                if (folder ? !deleteDir(child.getPath()) : !child.delete()) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    @JavascriptInterface
    public boolean createDir(String path) {
        // mkdirs also makes any missing parent folders, and it answers false when the folder
        // already exists.
        return new File(path).mkdirs();
    }

    // Creates an empty file; false when it exists already.
    @JavascriptInterface
    public boolean create(String path) {
        try {
            return new File(path).createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    @JavascriptInterface
    public boolean write(String path, String text) {
        // Together with CREATE and WRITE, TRUNCATE_EXISTING replaces the old content. An empty
        // text leaves an empty file.
        return writeText(path, text, StandardOpenOption.TRUNCATE_EXISTING);
    }

    @JavascriptInterface
    public boolean append(String path, String text) {
        // Because of CREATE, appending to a missing file makes the file. Nothing is put between
        // the old text and the new.
        return writeText(path, text, StandardOpenOption.APPEND);
    }

    private boolean writeText(String path, String text, StandardOpenOption mode) {
        try {
            // The text is stored as UTF-8, so sizes count bytes, not characters: 'héllo world' has
            // 11 characters but 12 bytes.
            Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE, mode);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @JavascriptInterface
    public boolean copy(String from, String to) {
        try {
            // REPLACE_EXISTING lets the copy overwrite a file that already exists at the target.
            // Copying a folder makes only an empty folder, without its contents.
            Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @JavascriptInterface
    public boolean move(String from, String to) {
        try {
            // REPLACE_EXISTING lets the move overwrite a file that already exists at the target.
            Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // The names in the folder, or null when it is no folder.
    @JavascriptInterface
    public String[] list(String path) {
        return new File(path).list();
    }

    @JavascriptInterface
    public byte[] readBytes(String path) {
        try {
            // The whole file is loaded into memory at once.
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            return null;
        }
    }

    // 0 for a missing file.
    @JavascriptInterface
    public long getSize(String path) {
        return new File(path).length();
    }

    @JavascriptInterface
    public String getExternalStorageDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @JavascriptInterface
    public String read(String path) {
        byte[] bytes = readBytes(path);
        // Invalid UTF-8 bytes are replaced rather than causing a failure, and a missing file
        // passes on null.
        return bytes != null ? new String(bytes, StandardCharsets.UTF_8) : null;
    }
}
