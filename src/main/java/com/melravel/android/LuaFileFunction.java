/*
 * Wraps one FilesApi method as a Lua function, found by reflection from its name and a kind code.
 * The constructor picks the parameter list from the kind. Invoke uses the same kind to turn Lua
 * arguments into Java strings and the Java result back into a Lua value. Each call catches any
 * failure, prints its stack trace and returns a fallback value instead of raising a Lua error.
 */
package com.melravel.android;

import java.lang.reflect.Method;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public final class LuaFileFunction extends VarArgFunction {
    public final Method method;
    public final FilesApi api;
    public final int kind;

    public LuaFileFunction(String name, FilesApi api, int kind) {
        this.api = api;
        this.kind = kind;
        // A name with no public FilesApi method of the matching parameters fails here with a
        // RuntimeException, so the error shows up when the function is built, not when Lua calls
        // it.
        try {
            switch (kind) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    this.method = FilesApi.class.getMethod(name, String.class);
                    break;
                case 6:
                    // Kind 6 takes two strings, matching FilesApi(String, String).
                    this.method = FilesApi.class.getMethod(name, String.class, String.class);
                    break;
                case 0:
                default:
                    this.method = FilesApi.class.getMethod(name);
            }
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Method not found: " + name, e);
        }
    }

    @Override
    public Varargs invoke(Varargs args) {
        switch (kind) {
            case 0:
                // getExternalStorageDir
                try {
                    String result = (String) method.invoke(api);
                    return result != null ? LuaValue.valueOf(result) : LuaValue.NIL;
                } catch (Exception e) {
                    e.printStackTrace();
                    return LuaValue.NIL;
                }
            case 1:
                // path:string -> bool
                try {
                    // Each argument goes through tojstring, so a Lua number such as 5 is passed as
                    // the string "5". The cast unboxes the Boolean returned by reflection.
                    boolean result = (boolean) method.invoke(api, args.arg(1).tojstring());
                    return LuaValue.valueOf(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    return LuaValue.FALSE;
                }

            case 2:
                // list(path) -> {name1, name2, ...}
            {
                try {
                    // A null array from the API becomes nil rather than an empty table.
                    String[] result = (String[]) method.invoke(api, args.arg(1).tojstring());
                    if (result == null) return LuaValue.NIL;
                    LuaValue[] values = new LuaValue[result.length];
                    for (int i = 0; i < result.length; i++) {
                        values[i] = LuaValue.valueOf(result[i]);
                    }
                    // listOf builds a table with 1-based indices, so the names {"a", "b"} become
                    // t[1] = "a" and t[2] = "b".
                    return LuaValue.listOf(values);
                } catch (Exception e) {
                    e.printStackTrace();
                    return LuaValue.NIL;
                }
            }
            case 3:
                // readBytes(path) -> string (binary)
                try {
                    byte[] result = (byte[]) method.invoke(api, args.arg(1).tojstring());
                    return result != null ? LuaValue.valueOf(result) : LuaValue.NIL;
                } catch (Exception e) {
                    e.printStackTrace();
                    return LuaValue.NIL;
                }
            case 4:
                // getSize(path) -> number
                try {
                    // Reflection returns a boxed Long, which the cast unboxes; on failure the call
                    // returns 0 instead of nil.
                    long result = (long) method.invoke(api, args.arg(1).tojstring());
                    return LuaValue.valueOf(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    return LuaValue.valueOf(0.0);
                }
            case 6:
                // (path or from, text or to):string, string -> bool
                try {
                    // Only the first two arguments are read, and any extra Lua arguments are
                    // ignored.
                    boolean result = (boolean) method.invoke(api, args.arg(1).tojstring(),
                            args.arg(2).tojstring());
                    return LuaValue.valueOf(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    return LuaValue.FALSE;
                }
            // Kind 5 lands here; any other unmapped kind above 6 would also be treated as a
            // String-returning read.
            default:
                // read(path) -> string
                try {
                    String result = (String) method.invoke(api, args.arg(1).tojstring());
                    return result != null ? LuaValue.valueOf(result) : LuaValue.NIL;
                } catch (Exception e) {
                    e.printStackTrace();
                    return LuaValue.NIL;
                }
        }
    }
}
