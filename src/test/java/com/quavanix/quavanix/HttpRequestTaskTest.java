/*
 * Runs HttpRequestTask against a loopback HTTP server that is started before each test and stopped
 * after it. The fetch helper returns whatever the listener received on the main thread.
 */
package com.quavanix.quavanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTaskTest {
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "linha um\nlinha dois\n".getBytes(StandardCharsets.UTF_8);
            // Only the /ok path answers 200; every other path gets 500 with the same body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String[] fetch(String url) throws Exception {
        // The one-slot array lets the lambda store the result, and its starting text tells a
        // listener that never ran apart from one handed null.
        String[] got = {"not delivered"};
        new HttpRequestTask(result -> {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            got[0] = result;
        }).execute(url).get(10, TimeUnit.SECONDS);
        // The listener runs on the main looper, so it has not run until the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        return got;
    }

    @Test
    public void bodyReachesTheListenerOnTheMainThread() throws Exception {
        // The two body lines arrive joined, with their line breaks dropped.
        assertEquals("linha umlinha dois", fetch(base + "/ok")[0]);
    }

    @Test
    public void errorStatusOrBadUrlGivesNull() throws Exception {
        assertNull(fetch(base + "/erro")[0]);
        assertNull(fetch("não é uma url")[0]);
    }
}
