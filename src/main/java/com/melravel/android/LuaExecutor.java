/*
 * Runs Lua scripts in one luaj Globals environment that has http, files, print and json bindings,
 * and reports results to a listener. The constructor builds the environment once. executeCode
 * starts a new thread for each script, and runCodeOnThread runs a script on the caller's thread.
 * Both paths go through the synchronized runLuaCode, which loads the chunk, calls it and then
 * fires at most one of onComplete or onError. Script values cross into Java through
 * luaValueToJavaObject and back through javaObjectToLuaValue, which json.encode and json.decode
 * use. destroy interrupts the last thread and drops the globals and the listener, so later runs do
 * nothing.
 */
package com.melravel.android;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

// 核心功能：Lua代码执行引擎，处理JSON转换和Lua环境管理  

public class LuaExecutor {  
    
    /**
     * Callbacks run on the thread that runs the script, which is not the caller's thread when
     * executeCode is used. Each print call produces one onOutput call.
     */
    public interface LuaExecuteListener {  
        void onOutput(String output);  
        void onError(String error);  
        void onComplete();  
    }  
    
    /**
     * Held strongly, so the globals live as long as the executor; destroy() drops them.
     */
    private Globals luaGlobals;  
    
    /**
     * Weak, so the executor never keeps the listener alive. If the listener has been collected, or
     * none was set, every callback is dropped without notice.
     */
    private WeakReference<LuaExecuteListener> listenerRef;
    
    /**
     * The thread last started by executeCode. It is kept only so that the next executeCode or
     * destroy can interrupt it.
     */
    private Thread executionThread;
    
    private Context context;
    
    /**
     * This is the instance scripts reach as the files global.
     */
    private final FilesApi filesApi;  

    /**
     * The environment is built right away, so HttpServer.getInstance is called with this context
     * during construction.
     */
    public LuaExecutor(Context context) {    
        this.context = context;
        this.filesApi = new FilesApi();  
        initializeLuaEnvironment();    
    }   
    
    // 静态入口：在当前线程中执行Lua代码
    public static void runCodeOnThread(LuaExecutor executor, String code) {
        // Runs synchronously on the caller's thread once any earlier run has ended, bypassing
        // executeCode's empty-code check and the interruption of that run.
        executor.runLuaCode(code);
    }

    // 格式化Lua错误信息  
    private String formatLuaError(String error) {    
        // A LuaError can carry no message; a fixed text is used then.
        if (error == null) return "Unknown Lua error";    
            
        // 尝试提取行号信息    
        Pattern pattern = Pattern.compile(":(\\d+):?\\s*(.*)");    
        // Only the first ":digits" match is used, so "script:3: boom" (a syntax error) and
        // "=script:3 boom" (luaj's runtime form) become "Line 3: boom"; a traceback's later line
        // numbers are ignored.
        Matcher matcher = pattern.matcher(error);    
            
        // Group 2 holds only the rest of the matched line, because "." does not cross a newline.
        if (matcher.find()) {    
            String lineNum = matcher.group(1);    
            String message = matcher.group(2);    
            return "Line " + lineNum + ": " + message;    
        }    
            
        // 如果找不到行号，返回最后一行错误信息    
        String[] lines = error.split("\n");    
        // When there is no line number, the last non-blank line is used, trimmed. For example,
        // "bad\n  detail  \n\n" gives "detail".
        for (int i = lines.length - 1; i >= 0; i--) {    
            if (!lines[i].trim().isEmpty()) {    
                return lines[i].trim();    
            }    
        }    
            
        // This is reached only when every line is blank, such as an empty message, which comes
        // back unchanged.
        return error;    
    }   
    
    // 初始化Lua环境  
    private void initializeLuaEnvironment() {    
        // standardGlobals loads the full standard libraries. The sets below add http, files and
        // json and replace print.
        Globals globals = JsePlatform.standardGlobals();    
        luaGlobals = globals;    
    
        // 获取HTTP服务器实例    
        HttpServer httpServer = HttpServer.getInstance(this.context);    
            
        // 注册HTTP库    
        LuaValue httpTable = new HttpServerLua(httpServer).createHttpTable();    
        // Scripts reach the shared server through a table built by HttpServerLua.
        globals.set("http", httpTable);    
            
        // 注册Files库    
        globals.set("files", new FilesApiUserdata(filesApi));  
    
        // 替换print函数    
        globals.set("print", new VarArgFunction() {    
            @Override    
            public Varargs invoke(Varargs args) {    
                // The listener is looked up at each call, so one set after the script started
                // still receives output. With no listener, the arguments are not even converted.
                LuaExecuteListener l = listenerRef != null ? listenerRef.get() : null;    
                if (l != null) {    
                    StringBuilder sb = new StringBuilder();    
                    int n = args.narg();    
                    for (int i = 1; i <= n; i++) {    
                        if (i > 1) sb.append("\t");    
                        // Arguments are joined with tabs, so print(1, "a") sends "1\ta\n".
                        sb.append(args.arg(i).tojstring());    
                    }    
                    sb.append("\n");    
                    l.onOutput(sb.toString());    
                }    
                // Returns no values, as Lua's own print does.
                return NIL;    
            }    
        });    
    
        // 添加JSON序列化和反序列化函数    
        LuaTable jsonTable = new LuaTable();    
            
        // json.encode(value) -> string    
        jsonTable.set("encode", new VarArgFunction() {    
            @Override    
            public Varargs invoke(Varargs args) {    
                // Only the first argument is encoded; any others are ignored.
                LuaValue value = args.arg1();    
                // nil, functions and userdata convert to null. encode then returns nil instead of
                // a JSON text.
                Object obj = luaValueToJavaObject(value);    
                if (obj != null) {    
                    try {    
                        String json = JsonHolder.GSON.toJson(obj);    
                        return valueOf(json);    
                    } catch (Exception e) {    
                        // A serialization failure is only printed to the stack trace, and the
                        // script gets nil.
                        e.printStackTrace();    
                    }    
                }    
                return NIL;    
            }    
        });    
            
        // json.decode(jsonString) -> table    
        jsonTable.set("decode", new VarArgFunction() {    
            @Override    
            public Varargs invoke(Varargs args) {    
                // The text is parsed into a Map, so its top level is expected to be a JSON object.
                String jsonString = args.arg1().tojstring();    
                // A blank string returns nil without parsing.
                if (jsonString != null && !jsonString.trim().isEmpty()) {    
                    try {    
                        Map<String, Object> map = JsonHolder.GSON.fromJson(jsonString, Map.class);    
                        return javaObjectToLuaValue(map);    
                    } catch (JsonSyntaxException e) {    
                        // Only syntax errors are caught here; they are printed and the script gets
                        // nil.
                        e.printStackTrace();    
                    }    
                }    
                return NIL;    
            }    
        });    
            
        globals.set("json", jsonTable);    
    }

    // Java 对象转 Lua 值  
    private LuaValue javaObjectToLuaValue(Object value) {    
        // Null becomes NIL. Setting NIL in a Lua table leaves no entry, so a JSON null member
        // disappears from the decoded table.
        if (value == null) return LuaValue.NIL;    
            
        // Maps are checked before arrays and Iterables. Only String keys are copied; entries with
        // other keys are skipped.
        if (value instanceof Map) {    
            LuaTable table = new LuaTable();    
            @SuppressWarnings("unchecked")    
            Map<String, Object> map = (Map<String, Object>) value;    
            for (Map.Entry<String, Object> entry : map.entrySet()) {    
                if (entry.getKey() instanceof String) {    
                    table.set((String) entry.getKey(), javaObjectToLuaValue(entry.getValue()));    
                }    
            }    
            return table;    
        } else if (value.getClass().isArray()) {    
            LuaTable table = new LuaTable();    
            Object[] array = (Object[]) value;    
            for (int i = 0; i < array.length; i++) {    
                // Java index 0 goes to Lua index 1, so the result is a proper Lua sequence.
                table.set(i + 1, javaObjectToLuaValue(array[i]));    
            }    
            return table;    
        } else if (value instanceof Iterable) {    
            LuaTable table = new LuaTable();    
            int i = 1;    
            for (Object obj : (Iterable<?>) value) {    
                // Any Iterable, such as a list from decoded JSON, becomes a sequence numbered from
                // 1 in iteration order.
                table.set(i++, javaObjectToLuaValue(obj));    
            }    
            return table;    
        } else if (value instanceof Boolean) {    
            return LuaValue.valueOf((Boolean) value);    
        } else if (value instanceof Number) {    
            // Every Number goes through double, so a long above 2^53 loses precision.
            return LuaValue.valueOf(((Number) value).doubleValue());    
        } else if (value instanceof String) {    
            return LuaValue.valueOf((String) value);    
        } else {    
            // 其他类型转换为字符串    
            return LuaValue.valueOf(value.toString());    
        }    
    } 
    
    // 执行Lua代码  
    // Synchronized, so a run waits for the one before it to end instead of sharing the globals
    // with it.
    private synchronized void runLuaCode(String code) {    
        try {    
            // 1. 检查线程中断    
            if (Thread.currentThread().isInterrupted()) {    
                // A thread that executeCode started and then interrupted before it got the lock
                // stops here without running anything or calling the listener.
                return;    
            }    
                
            // 2. 加载执行前检查    
            Globals globals = luaGlobals;    
            // After destroy the globals are null. Reading them into a local keeps one run on the
            // same environment even if destroy happens meanwhile.
            if (globals == null) return;    
                
            // 3. 加载并执行代码    
            // Named, so an error message starts with "script:N" and not with the code's own text.
            LuaValue chunk = globals.load(code, "=script");   
            // The whole script runs on this thread while holding the lock, so a later run waits
            // until this call returns.
            chunk.call();    
                
            // 4. 执行后再次检查    
            if (Thread.currentThread().isInterrupted()) {    
                // The script finished, but it was replaced or destroyed meanwhile, so onComplete
                // is skipped. Output it printed has already been delivered.
                return;    
            }    
                
            notifyComplete();    
        } catch (LuaError e) {    
            if (Thread.currentThread().isInterrupted()) {    
                return;    
            }    
            // LuaError covers both syntax errors from load and runtime errors from call. Both go
            // through formatLuaError.
            notifyError(formatLuaError(e.getMessage()));    
        } catch (Exception e) {    
            if (Thread.currentThread().isInterrupted()) {    
                return;    
            }    
            // Any other exception is reported with its raw message, which may be null, giving
            // "System execution exception: null".
            notifyError("System execution exception: " + e.getMessage());    
        }    
    } 

    // Lua 值转 Java 对象  
    private Object luaValueToJavaObject(LuaValue value) {    
        if (value.istable()) {    
            LuaTable table = (LuaTable) value;    
            // length() is the table's border. A table with any sequence part is treated as an
            // array, and its string keys are dropped: {1, 2, x = 3} becomes [1, 2].
            int len = table.length();    
            if (len > 0) {    
                // 数组    
                Object[] array = new Object[len];    
                for (int i = 1; i <= len; i++) {    
                    LuaValue val = table.get(i);    
                    array[i - 1] = luaValueToJavaObject(val);    
                }    
                return array;    
            } else {    
                // 对象/Map    
                Map<String, Object> map = new HashMap<>();    
                LuaValue k = LuaValue.NIL;    
                while (true) {    
                    // next(NIL) starts the walk, and a nil key ends it.
                    Varargs n = table.next(k);    
                    if ((k = n.arg1()).isnil()) break;    
                    LuaValue key = k;    
                    LuaValue val = n.arg(2);    
                    // Non-string keys, such as {[5] = 1}, are skipped.
                    if (key.isstring()) {    
                        map.put(key.tojstring(), luaValueToJavaObject(val));    
                    }    
                }    
                return map;    
            }    
        } else if (value.isboolean()) {    
            // A Lua boolean becomes a Java Boolean.
            return value.toboolean();    
        } else if (value.type() == LuaValue.TNUMBER) {    
            // Only real numbers; a numeric string such as "12" stays a string.
            return value.todouble();    
        } else if (value.isstring()) {    
            return value.tojstring();    
        } else {    
            // 其他类型返回 null (JSON null)    
            return null;    
        }    
    }  
    
    // 通知监听器  
    private void notifyComplete() {    
        // Each notify helper reads the listener at call time and does nothing if it is unset or
        // collected.
        LuaExecuteListener l = listenerRef != null ? listenerRef.get() : null;    
        if (l != null) l.onComplete();    
    }    
    
    private void notifyError(String error) {    
        LuaExecuteListener l = listenerRef != null ? listenerRef.get() : null;    
        if (l != null) l.onError(error);    
    }    
    
    private void notifyOutput(String output) {    
        LuaExecuteListener l = listenerRef != null ? listenerRef.get() : null;    
        if (l != null) l.onOutput(output);    
    }   
    
    // 释放资源  
    public void destroy() {    
        // 中断执行线程    
        if (executionThread != null && executionThread.isAlive()) {    
            // Interrupting does not stop luaj mid-script. The running script ends, and then
            // runLuaCode's interrupt checks skip its callbacks.
            executionThread.interrupt();    
        }    
        executionThread = null;    
    
        // 清理Lua环境    
        // After destroy, runLuaCode returns without running anything; the executor cannot be
        // reused.
        luaGlobals = null;    
            
        // 清理监听器    
        if (listenerRef != null) {    
            // The listener is dropped after the interrupt, so a late callback from the interrupted
            // run finds no listener.
            listenerRef.clear();    
        }    
        listenerRef = null;    
        
    }  
    
    // 在新线程中执行Lua代码  
    public void executeCode(final String code) {  
        // 基本验证  
        if (code == null || code.trim().isEmpty()) {  
            // Empty or blank code is rejected at once on the caller's thread, and no thread is
            // started.
            notifyError("Lua code is empty");  
            return;  
        }  
        // 停止当前执行  
        if (executionThread != null && executionThread.isAlive()) {  
            // The old script runs on to its end, but the new thread waits for it in runLuaCode,
            // so two scripts never run at once on the shared globals.
            executionThread.interrupt();  
        }  
        // 在新线程中执行  
        executionThread = new Thread(() -> runLuaCode(code), "LuaExecutor-Thread");  
          
        // start returns at once; the result arrives later on the new thread.
        executionThread.start();  
    }  
    
    // 设置监听器  
    public void setListener(LuaExecuteListener listener) {  
        // The caller must keep its own strong reference to the listener for as long as it wants
        // callbacks.
        this.listenerRef = new WeakReference<>(listener);  
    }
}
