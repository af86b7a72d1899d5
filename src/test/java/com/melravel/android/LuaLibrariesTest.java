/*
 * Runs Lua snippets through LuaExecutor on the test thread and compares what they print with the
 * expected text of each global library. files works on a JUnit temporary folder, json encodes and
 * decodes values, and http serves a real server on a free local port, reached through
 * HttpURLConnection and a raw socket. The http test also checks that starting the server asks for
 * HttpForegroundService with the port, and that stop() stops the service and closes the port.
 * runLua puts output and errors into one string, so a Lua error appears in the compared text.
 */
package com.melravel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The libraries that scripts get as globals: files (job 7), json (job 8) and http (job 9).
 */
@RunWith(RobolectricTestRunner.class)
public class LuaLibrariesTest {
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Runs code on this thread through LuaExecutor; answers what it printed and its error. */
    static String runLua(String code) {
        // A plain StringBuilder is enough here because runCodeOnThread calls the listener on this
        // thread.
        StringBuilder out = new StringBuilder();
        LuaExecutor.LuaExecuteListener listener = new LuaExecutor.LuaExecuteListener() {
            @Override public void onOutput(String output) { out.append(output); }
            @Override public void onError(String error) { out.append("Error: ").append(error); }
            @Override public void onComplete() { }
        };
        LuaExecutor executor = new LuaExecutor(RuntimeEnvironment.getApplication());
        executor.setListener(listener);
        // The code runs synchronously, so out is complete by the time this returns, unlike with
        // executeCode.
        LuaExecutor.runCodeOnThread(executor, code);
        return out.toString();
    }

    @Test
    public void filesDoesItsWorkOnRealFiles() throws Exception {
        // The work folder does not exist yet, so createDir is what makes it.
        String dir = temp.getRoot().getPath() + "/work";
        String out = runLua("local d = '" + dir + "'\n"
                + "print(files.createDir(d), files.isDir(d), files.create(d .. '/empty'))\n"
                + "print(files.write(d .. '/a.txt', 'héllo'), files.append(d .. '/a.txt', ' world'))\n"
                + "print(files.read(d .. '/a.txt'), files.getSize(d .. '/a.txt'), #files.readBytes(d .. '/a.txt'))\n"
                + "print(files.copy(d .. '/a.txt', d .. '/b.txt'), files.move(d .. '/b.txt', d .. '/c.txt'))\n"
                + "print(files.exists(d .. '/b.txt'), files.isFile(d .. '/c.txt'), files.delete(d .. '/empty'))\n"
                + "local names = files.list(d) table.sort(names) print(table.concat(names, ','))\n"
                + "print(files.getExternalStorageDir())\n");
        // 'héllo' is 6 bytes and ' world' is 6 more, so getSize and #readBytes both give 12. After
        // the move b.txt is gone, and after 'empty' is deleted the sorted list is a.txt,c.txt. The
        // sort is needed because File.list has no fixed order.
        assertEquals("true\ttrue\ttrue\n"
                + "true\ttrue\n"
                + "héllo world\t12\t12\n"
                + "true\ttrue\n"
                + "false\ttrue\ttrue\n"
                + "a.txt,c.txt\n"
                + Environment.getExternalStorageDirectory().getAbsolutePath() + "\n", out);
        assertEquals("héllo world", new String(Files.readAllBytes(new File(dir, "c.txt").toPath()),
                StandardCharsets.UTF_8));

        // deleteDir removes the folder together with the c.txt and a.txt inside it, so exists
        // answers false afterwards.
        assertEquals("true\tfalse\n", runLua("print(files.deleteDir('" + dir + "'), files.exists('" + dir + "'))"));
        assertFalse(new File(dir).exists());
    }

    @Test
    public void filesFailuresReadAsNilOrFalse() {
        String missing = temp.getRoot().getPath() + "/missing.txt";
        // An unknown member reads as nil rather than raising an error. A missing file gives nil
        // from read and from list, and false from delete.
        assertEquals("nil\tnil\tfalse\tnil\n", runLua("print(files.noSuchCall, files.read('" + missing
                + "'), files.delete('" + missing + "'), files.list('" + missing + "'))"));
    }

    @Test
    public void jsonEncodesAndDecodesTables() {
        // The Lua number 1 encodes as 1.0, the string '12' stays a quoted string, a nested object
        // decodes to a nested table, and text that is not JSON decodes to nil.
        assertEquals("{\"name\":\"lua\",\"list\":[1.0,\"two\"]}\n{\"id\":\"12\"}\nlua\t2\tx\nnil\n",
                runLua("print(json.encode({name = 'lua', list = {1, 'two'}}))\n"
                        + "print(json.encode({id = '12'}))\n"
                        + "local t = json.decode('{\"name\":\"lua\",\"n\":2,\"inner\":{\"k\":\"x\"}}')\n"
                        + "print(t.name, t.n, t.inner.k)\n"
                        + "print(json.decode('not json'))"));
    }

    /** Sends a request to 127.0.0.1; answers "status|content type|body". */
    static String request(int port, String method, String path, String body) throws Exception {
        // With 5-second timeouts, a server that hangs fails the test instead of blocking it.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for a status of 400 or more, so the body is
        // read from the error stream instead.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return status + "|" + connection.getContentType() + "|"
                    + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void httpServesRoutesToRealClientsWithItsForegroundService() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed again so the script can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The 'echo' route is registered without a leading slash but is requested below as /echo.
        // '/hello' answers with a plain string, and http.start must print true.
        assertEquals("true\n", runLua("http.create('/hello', 'Hello, Lua')\n"
                + "http.create('echo', function(req)\n"
                + "  return {status = 201, contentType = 'text/plain; charset=utf-8', body = req.method .. ':' .. req.body}\n"
                + "end)\n"
                + "http.create('/bad', function(req) error('broken') end)\n"
                + "print(http.start(" + port + "))"));
        try {
            assertEquals("200|text/plain; charset=utf-8|Hello, Lua", request(port, "GET", "/hello", null));
            // Content-Length counts bytes: 3 for each of 你好, 2 for é, 4 for the emoji (which luaj's
            // strings do not keep whole, so only the text before it is compared).
            assertTrue(request(port, "POST", "/echo", "你好 é 😀").startsWith("201|text/plain; charset=utf-8|POST:你好 é "));
            try (Socket client = new Socket("127.0.0.1", port)) {
                // A hand-written request with a lower-case content-length header must still have
                // its 2-byte body read. readAllBytes returns only once the server closes the
                // connection.
                client.getOutputStream().write("POST /echo HTTP/1.1\r\ncontent-length: 2\r\n\r\nhi".getBytes(StandardCharsets.UTF_8));
                assertTrue(new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8).endsWith("POST:hi"));
            }
            // An unknown path gives 404, an undecodable percent escape gives 400, and a handler
            // that raises an error gives 500.
            assertTrue(request(port, "GET", "/nowhere", null).startsWith("404|"));
            assertTrue(request(port, "GET", "/%zz", null).startsWith("400|"));
            assertTrue(request(port, "GET", "/bad", null).startsWith("500|"));

            Application app = RuntimeEnvironment.getApplication();
            // Robolectric only records the service request, so it is read back and checked here.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(HttpForegroundService.class.getName(), started.getComponent().getClassName());
            assertEquals(port, started.getIntExtra("port", 0));
            // The service is built by hand from the recorded intent so that its foreground
            // notification can be checked.
            HttpForegroundService service = Robolectric.buildService(HttpForegroundService.class, started)
                    .create().startCommand(0, 1).get();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertEquals("Running on port " + port,
                    notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        } finally {
            // Kept in finally so the server is stopped and the port freed even when an assertion
            // above fails.
            assertEquals("true\n", runLua("print(http.stop())"));
        }
        // http.stop() must also ask for the foreground service to stop.
        assertEquals(HttpForegroundService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        try {
            request(port, "GET", "/hello", null);
            fail("the stopped server still answers");
        } catch (SocketException expected) {
            // Refused, or taken as stop() closed the socket and closed unanswered; not left hanging.
        }
    }
}
