/*
 * Exposes the HttpServer to Lua scripts through LuaJ as a table with start, stop and create
 * functions. start and create report failure by returning false instead of raising a Lua error, so
 * scripts have to check the result. create registers either a fixed string or a Lua function as a
 * route. For a function, LuaRouteHandler turns each HttpRequest into a Lua table, calls the
 * function on a server pool thread, and maps what it returns back into an HttpResponse.
 */
package com.melravel.android;

import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;

public class HttpServerLua {
    private final HttpServer httpServer;
    
    public HttpServerLua(HttpServer httpServer) {
        this.httpServer = httpServer;
    }
    
    /**
     * Each call builds a new table, but every table drives the same HttpServer.
     */
    public LuaValue createHttpTable() {
        LuaValue httpTable = LuaValue.tableOf();
        
        // 启动HTTP服务器：start(端口)
        httpTable.set("start", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue port) {
                try {
                    // checkint raises a LuaError for a non-number, which the catch turns into
                    // false just like a bind failure.
                    int portNum = port.checkint();
                    httpServer.start(portNum);
                    return LuaValue.TRUE;
                } catch (Exception e) {
                    return LuaValue.FALSE;
                }
            }
        });
        
        // 停止HTTP服务器：stop()
        httpTable.set("stop", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                // Returns true even when the server was not running, since stop does nothing then.
                httpServer.stop();
                return LuaValue.TRUE;
            }
        });
        
        // 创建路由：create(路径, 内容或处理函数)
        httpTable.set("create", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                try {
                    String path = args.arg(1).checkjstring();
                    
                    // A function value takes priority; anything else has to be a string or a
                    // number, because checkjstring rejects tables, nil and booleans.
                    if (args.arg(2).isfunction()) {
                        // 处理函数
                        LuaValue handler = args.arg(2);
                        httpServer.addRouteHandler(path, new LuaRouteHandler(handler));
                    } else {
                        // 静态内容
                        String content = args.arg(2).checkjstring();
                        httpServer.addRoute(path, content);
                    }
                    
                    return LuaValue.TRUE;
                } catch (Exception e) {
                    return LuaValue.FALSE;
                }
            }
        });

        return httpTable;
    }
    
    
    /**
     * Lua路由处理器
     */
    public class LuaRouteHandler implements HttpServer.RouteHandler {
        /**
         * Called with one request table per request, and can run on several pool threads at once
         * when requests overlap.
         */
        private final LuaValue handlerFunction;
        
        public LuaRouteHandler(LuaValue handlerFunction) {
            this.handlerFunction = handlerFunction;
        }
        
        @Override
        public HttpServer.HttpResponse handle(HttpServer.HttpRequest request) {
            try {
                // 构建请求表
                LuaValue requestTable = LuaValue.tableOf();
                requestTable.set("method", LuaValue.valueOf(request.method));
                requestTable.set("path", LuaValue.valueOf(request.path));
                // Requests other than POST have a null body, which reaches Lua as an empty string.
                requestTable.set("body", LuaValue.valueOf(request.body != null ? request.body : ""));
                
                // 构建headers表
                LuaValue headersTable = LuaValue.tableOf();
                // Header names keep the case the client sent, so Lua must index headers with that
                // exact case; the Java map's case-insensitive lookup does not carry over.
                for (java.util.Map.Entry<String, String> header : request.headers.entrySet()) {
                    headersTable.set(header.getKey(), LuaValue.valueOf(header.getValue()));
                }
                requestTable.set("headers", headersTable);
                
                // 调用Lua函数
                Varargs result = handlerFunction.invoke(requestTable);
                // Only the first return value is used, and any extra values are ignored.
                LuaValue responseValue = result.arg1();
                
                // 处理返回值
                if (responseValue.istable()) {
                    // 如果返回表，提取body, status, contentType字段
                    LuaValue status = responseValue.get("status");
                    LuaValue contentType = responseValue.get("contentType");
                    LuaValue body = responseValue.get("body");
                    
                    // 如果body是字符串（可能是二进制内容），使用原始bytes
                    if (body instanceof LuaString) {
                        LuaString luaStr = (LuaString) body;
                        byte[] bodyBytes = new byte[luaStr.m_length];
                        luaStr.copyInto(0, bodyBytes, 0, bodyBytes.length);
                        // Without a contentType, a string body is sent as application/octet-stream
                        // rather than text.
                        String ct = (contentType != null && !contentType.isnil()) ? 
                            contentType.tojstring() : "application/octet-stream";
                        HttpServer.HttpResponse response = new HttpServer.HttpResponse(bodyBytes, ct);
                        
                        if (status != null && !status.isnil()) {
                            // toint truncates, so a status of 404.9 is sent as 404.
                            response.statusCode = status.toint();
                        }
                        
                        // 设置状态码文本
                        if (response.statusCode == 200) {
                            response.statusText = "OK";
                        } else {
                            response.statusText = "Found";
                        }
                        
                        return response;
                    } else {
                        // 非字符串body，转为文本
                        String bodyStr = (body != null) ? body.tojstring() : "";
                        HttpServer.HttpResponse response = new HttpServer.HttpResponse(bodyStr);
                        
                        if (status != null && !status.isnil()) {
                            response.statusCode = status.toint();
                        }
                        
                        if (contentType != null && !contentType.isnil()) {
                            response.contentType = contentType.tojstring();
                        }
                        
                        return response;
                    }
                } else {
                    // 如果返回的不是表，转为文本作为body
                    return new HttpServer.HttpResponse(responseValue.tojstring());
                }
                
            } catch (Exception e) {
                // A LuaError is a RuntimeException, so Lua failures become a 500 with the message
                // in the body and never reach the server.
                return new HttpServer.HttpResponse(500, "Internal Server Error", 
                    "Lua handler error: " + e.getMessage());
            }
        }
    }
}
