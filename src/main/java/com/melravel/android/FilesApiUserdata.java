/*
 * Exposes a FilesApi object to Lua scripts as userdata whose fields are functions. Reading a field
 * maps its name to a LuaFileFunction with a kind code that fixes which Java signature it calls.
 * The built function is cached per name, so later lookups of that field reuse the same object.
 */
package com.melravel.android;

import java.util.HashMap;

import org.luaj.vm2.LuaUserdata;
import org.luaj.vm2.LuaValue;

public final class FilesApiUserdata extends LuaUserdata {
    public final FilesApi api;
    public final HashMap<String, LuaValue> cache = new HashMap<>();

    public FilesApiUserdata(FilesApi api) {
        super(api);
        this.api = api;
    }

    @Override
    public LuaValue get(LuaValue key) {
        String name = key.tojstring();
        if (cache.containsKey(name)) {
            return cache.get(name);
        }

        // Kinds by signature: 1 is path to boolean, 2 path to name list, 3 path to bytes, 4 path
        // to size, 5 path to text, and 0 takes no arguments.
        LuaValue result;
        switch (name) {
            case "exists":
            case "isFile":
            case "isDir":
            case "delete":
            case "deleteDir":
            case "createDir":
            case "create":
                result = new LuaFileFunction(name, api, 1);
                break;
            case "write":
            case "append":
            case "copy":
            case "move":
                // These take two strings (a path and text, or two paths) and return a boolean.
                result = new LuaFileFunction(name, api, 6);
                break;
            case "list":
                result = new LuaFileFunction(name, api, 2);
                break;
            case "readBytes":
                result = new LuaFileFunction(name, api, 3);
                break;
            case "getSize":
                result = new LuaFileFunction(name, api, 4);
                break;
            case "getExternalStorageDir":
                result = new LuaFileFunction(name, api, 0);
                break;
            case "read":
                result = new LuaFileFunction(name, api, 5);
                break;
            default:
                result = null;
        }

        // Unknown names are not cached, so each lookup of one reruns the switch and yields NIL.
        if (result != null) {
            cache.put(name, result);
        }

        return result != null ? result : LuaValue.NIL;
    }
}
