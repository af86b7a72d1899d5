/*
 * Runs a small blocking HTTP/1.1 server for the app as a process-wide singleton. start binds a
 * ServerSocket, and one pool task loops on accept while each accepted connection is handed to its
 * own pool task. handleRequest parses the request line, the headers and, for POST, a body sized by
 * Content-Length. It then looks up a RouteHandler by the exact decoded path and writes its
 * HttpResponse through sendResponse, closing the socket after each request. Routes live in a
 * concurrent map that can be filled before or after start and survive stop; only destroy clears
 * them. start and stop also start and stop a foreground service, passing it the port.
 */
package com.melravel.android;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpServer {
    private static final String TAG = "HttpServer";
    
    private final Context context;
    private ServerSocket serverSocket;
    private ExecutorService threadPool;
    /**
     * Written by start and stop and read by the accept loop on a pool thread, hence volatile;
     * clearing it lets the loop end the next time accept returns or throws.
     */
    private volatile boolean isRunning = false;
    
    /**
     * Keyed by a path with a leading slash; request threads read it while routes may be added
     * concurrently, and adding an existing path replaces its handler.
     */
    private final ConcurrentHashMap<String, RouteHandler> routes = new ConcurrentHashMap<>();
    
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed server
     * to other threads.
     */
    private static volatile HttpServer instance;
    private static final Object lock = new Object();
    
    /**
     * Called on a pool thread for each request whose decoded path matches; the returned response
     * needs body or bodyBytes set, since sendResponse encodes body whenever bodyBytes is null.
     */
    public interface RouteHandler {
        HttpResponse handle(HttpRequest request);
    }
    
    public static class HttpRequest {
        public String method;
        public String path;
        public Map<String, String> headers;
        public String body;
        
        public HttpRequest(String method, String path) {
            this.method = method;
            this.path = path;
            // A TreeMap with case-insensitive order iterates headers sorted by name, not in
            // arrival order.
            this.headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        }
    }
    
    public static class HttpResponse {
        public int statusCode;
        public String statusText;
        public String body;
        /**
         * When set, these bytes are sent as they are and body is not used; otherwise body is
         * encoded as UTF-8.
         */
        public byte[] bodyBytes;
        public String contentType = "text/plain; charset=utf-8";
        
        public HttpResponse(String body) {
            this.statusCode = 200;
            this.statusText = "OK";
            this.body = body;
        }
        
        public HttpResponse(int statusCode, String statusText, String body) {
            this.statusCode = statusCode;
            this.statusText = statusText;
            this.body = body;
        }
        
        /**
         * The raw-bytes form replaces the default text content type with the one given.
         */
        public HttpResponse(byte[] bodyBytes, String contentType) {
            this.statusCode = 200;
            this.statusText = "OK";
            this.bodyBytes = bodyBytes;
            this.contentType = contentType;
        }
    }
    
    private HttpServer(Context context) {
        // Keeping the application context means the singleton does not hold on to an Activity that
        // was passed in.
        this.context = context.getApplicationContext();
    }
    
    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static HttpServer getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new HttpServer(context);
                }
            }
        }
        return instance;
    }
    
    /**
     * Any exception from starting the service is swallowed, so the server still binds its socket
     * without it.
     */
    private void startForegroundService(int port) {
        try {
            Intent intent = new Intent(context, HttpForegroundService.class);
            intent.putExtra("port", port);
            context.startForegroundService(intent);
        } catch (Exception e) {
            // ignore
        }
    }
    
    private void stopForegroundService() {
        try {
            Intent intent = new Intent(context, HttpForegroundService.class);
            context.stopService(intent);
        } catch (Exception e) {
            // ignore
        }
    }
    
    /**
     * A path without a leading slash gets one, so "index" and "/index" name the same route; the
     * content is served with status 200 and the default text type for every method.
     */
    public void addRoute(String path, String content) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        routes.put(path, new StaticRouteHandler(content));
    }
    
    public void addRouteHandler(String path, RouteHandler handler) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        routes.put(path, handler);
    }
    
    /**
     * Unlike stop, this also drops every route, so a later start answers 404 until routes are
     * added again.
     */
    public void destroy() {
        stop();
        routes.clear();
    }
    
    public void start(int port) throws IOException {
        // A second start while running does nothing, even with a different port.
        if (isRunning) {
            return;
        }

        startForegroundService(port);

        // stop shuts the pool down and nulls it, so a restart needs a fresh cached pool, which
        // grows one thread per concurrent connection plus one for the accept loop.
        if (threadPool == null || threadPool.isShutdown()) {
            threadPool = Executors.newCachedThreadPool();
        }

        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            serverSocket = new ServerSocket();
            // setReuseAddress must come before bind to take effect; it lets a restart bind the
            // port while connections from the previous socket linger.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port));
            // Set before the accept task is queued so that its first while check sees true.
            isRunning = true;
            threadPool.execute(() -> {
                while (isRunning) {
                    try {
                        Socket clientSocket = serverSocket.accept();
                        try {
                            threadPool.execute(() -> handleRequest(clientSocket));
                        } catch (RuntimeException e) {
                            // A connection can still be accepted while stop() closes the socket;
                            // with the pool gone it is closed unanswered.
                            clientSocket.close();
                        }
                    } catch (IOException e) {
                        // 忽略，继续检查运行状态
                    }
                }
            });
        } catch (IOException e) {
            // 启动失败时清理状态
            isRunning = false;
            stopForegroundService();
            if (serverSocket != null) {
                try { serverSocket.close(); } catch (IOException ignored) {}
            }
            throw e;
        }
    }
    
    public void stop() {
        if (!isRunning) {
            return;
        }
        // Cleared before the socket is closed, so the exception accept then throws is followed by
        // a false check and the loop ends.
        isRunning = false;

        stopForegroundService();

        if (serverSocket != null) {
            try {
                if (!serverSocket.isClosed()) {
                    serverSocket.close();
                }
            } catch (IOException e) {
                // ignore
            } finally {
                serverSocket = null;
            }
        }

        if (threadPool != null && !threadPool.isShutdown()) {
            // shutdown lets in-flight requests finish but rejects new tasks; the field is nulled
            // so that start builds a new pool.
            threadPool.shutdown();
            threadPool = null;
        }
    }
    
    /**
     * Serves exactly one request per connection with no keep-alive; the finally block closes the
     * socket on every path.
     */
    private void handleRequest(Socket clientSocket) {
        try {
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(clientSocket.getInputStream(), StandardCharsets.UTF_8));

            // A client that closes before sending a line gets no reply.
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }

            // Splits on single spaces, so "GET /x HTTP/1.1" gives method GET and path /x; the
            // protocol version is ignored.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                sendResponse(clientSocket, new HttpResponse(400, "Bad Request", "Invalid request"));
                return;
            }

            String method = parts[0];
            String rawPath = parts[1];
            // The path is decoded before route lookup, so "/a%20b" matches a route added as "/a
            // b"; a query string stays part of the path and stops any match. A malformed escape
            // such as "%zz" is answered 400.
            String path;
            try {
                // URLDecoder also turns '+' into a space, so "/a+b" looks up the route "/a b".
                path = java.net.URLDecoder.decode(rawPath, StandardCharsets.UTF_8.name());
            } catch (IllegalArgumentException e) {
                sendResponse(clientSocket, new HttpResponse(400, "Bad Request", "Invalid request"));
                return;
            }

            // 创建请求对象
            HttpRequest request = new HttpRequest(method, path);

            // 读取请求头
            String line;
            // Headers end at the first empty line; a repeated header keeps only its last value,
            // and names keep their case, but lookups such as "Content-Length" below ignore it.
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                int colonIndex = line.indexOf(':');
                // A line with no colon, or one that starts with a colon, is skipped; name and
                // value are trimmed, so "Host:  x " stores Host -> x.
                if (colonIndex > 0) {
                    String headerName = line.substring(0, colonIndex).trim();
                    String headerValue = line.substring(colonIndex + 1).trim();
                    request.headers.put(headerName, headerValue);
                }
            }

            // 读取请求体（POST），长度取自 Content-Length，分块读取
            if ("POST".equalsIgnoreCase(method)) {
                StringBuilder body = new StringBuilder();
                // A missing or non-numeric Content-Length leaves 0, so the body stays empty.
                int contentLength = 0;
                try {
                    contentLength = Integer.parseInt(request.headers.getOrDefault("Content-Length", "0"));
                } catch (NumberFormatException ignored) {}
                if (contentLength > 0) {
                    // Content-Length counts bytes while this reads chars, so each char read takes
                    // its UTF-8 length off what remains (each half of a surrogate pair takes two).
                    char[] buf = new char[Math.min(contentLength, 8192)];
                    int remaining = contentLength;
                    int r;
                    // Stops early if the stream ends before the counted bytes arrive, leaving a
                    // shorter body.
                    while (remaining > 0
                            && (r = reader.read(buf, 0, Math.min(buf.length, remaining))) > 0) {
                        body.append(buf, 0, r);
                        for (int i = 0; i < r; i++) {
                            char c = buf[i];
                            // For example "é" (U+00E9) counts 2 and "€" (U+20AC) counts 3, while
                            // an emoji is two surrogate chars counted 2 each, matching its 4 UTF-8
                            // bytes.
                            remaining -= c < 0x80 ? 1 : c < 0x800 || Character.isSurrogate(c) ? 2 : 3;
                        }
                    }
                }
                // Requests other than POST leave body null.
                request.body = body.toString();
            }

            // 查找路由
            RouteHandler handler = routes.get(path);
            HttpResponse response;

            if (handler != null) {
                // Only IOException is caught below; a RuntimeException from a handler ends the
                // task with no response written, though finally still closes the socket.
                response = handler.handle(request);
            } else {
                response = new HttpResponse(404, "Not Found",
                    "404 - Page not found for path: " + path);
            }

            sendResponse(clientSocket, response);

        } catch (IOException e) {
            try {
                // Reports the read error as a 500; if the socket is already broken this write
                // fails too and is dropped.
                sendResponse(clientSocket, new HttpResponse(500, "Internal Server Error",
                    "Server error: " + e.getMessage()));
            } catch (IOException ex) {
                // ignore
            }
        } finally {
            try {
                clientSocket.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
    
    /**
     * Content-Length counts bytes, not chars: a body "é" is one char but is sent with
     * Content-Length: 2.
     */
    private void sendResponse(Socket clientSocket, HttpResponse response) throws IOException {
        byte[] bodyBytes;
        if (response.bodyBytes != null) {
            bodyBytes = response.bodyBytes;
        } else {
            bodyBytes = response.body.getBytes("UTF-8");
        }

        // Connection: close tells the client that the socket ends after this one response, which
        // matches handleRequest closing it.
        String headers = "HTTP/1.1 " + response.statusCode + " " + response.statusText + "\r\n" +
                        "Content-Type: " + response.contentType + "\r\n" +
                        "Content-Length: " + bodyBytes.length + "\r\n" +
                        "Connection: close\r\n" +
                        "\r\n";

        clientSocket.getOutputStream().write(headers.getBytes("UTF-8"));
        clientSocket.getOutputStream().write(bodyBytes);
        clientSocket.getOutputStream().flush();
    }
    
    
    /**
     * Returns a fresh 200 text response with the same content for each request, whatever its
     * method or body.
     */
    public static class StaticRouteHandler implements RouteHandler {
        private final String content;
        
        public StaticRouteHandler(String content) {
            this.content = content;
        }
        
        @Override
        public HttpResponse handle(HttpRequest request) {
            return new HttpResponse(content);
        }
    }
    
}
