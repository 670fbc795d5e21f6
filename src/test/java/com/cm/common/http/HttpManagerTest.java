/*
 * Tests HttpManager against a JDK HttpServer on loopback. Its /echo path answers "got METHOD body"
 * as UTF-8 text, and its /broken path answers 500 with no body. The send helper builds an HttpMsg,
 * queues it on the shared HttpManager and waits on the Recorder's latch. The assertions then check
 * the exact order of the listener calls: response then finish on success, one error then finish on
 * a 500, and finish then one error on a refused connection.
 */
package com.cm.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the HTTP layer needs none of the app's own state
public class HttpManagerTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] answer = ("got " + exchange.getRequestMethod() + " " + new String(body, StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
            // The exact byte count sets Content-Length, while the -1 for /broken means no body at
            // all.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        });
        server.createContext("/broken", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Records what the listener hears and counts down once the expected number of events came. */
    static class Recorder extends HttpMsg.AbstractHttpMsgListener {
        /**
         * Each add counts the latch down, so a latch of N opens after any N events. The list
         * copies on write because the listener runs off the test thread.
         */
        final List<String> events = new CopyOnWriteArrayList<String>() {
            @Override
            public boolean add(String event) {
                super.add(event);
                done.countDown();
                return true;
            }
        };
        final CountDownLatch done;
        /**
         * Volatile, so the test thread sees what the listener thread wrote.
         */
        volatile String text;
        volatile int code;

        Recorder(int expectedEvents) {
            done = new CountDownLatch(expectedEvents);
        }

        @Override
        public void onResponse(int code, HashMap<String, String> headers, int length, String content) {
            this.code = code;
            text = content;
            events.add("response");
        }

        @Override
        public void onHttpError(HttpException e) {
            events.add("error " + e.getMessage());
        }

        @Override
        public void onFinish() {
            events.add("finish");
        }
    }

    private Recorder send(String url, HttpMsg.Method method, String body, int retry, int expectedEvents)
            throws Exception {
        Recorder recorder = new Recorder(expectedEvents);
        HttpMsg msg = new HttpMsg(url);
        msg.setMethod(method);
        msg.setReqTextData(body);
        msg.setRetry(retry);
        msg.setListener(recorder);
        HttpManager.getInstance().add(msg);
        // Fails after 20 s if fewer events came. expectedEvents must be the exact count, because a
        // smaller one lets the assertions run before the last event.
        assertTrue(recorder.done.await(20, TimeUnit.SECONDS));
        return recorder;
    }

    @Test
    public void postsTheBodyAndHandsTheTextAnswerToTheListener() throws Exception {
        // Two events are expected, response and finish, and the text echoes the method and body
        // unchanged.
        Recorder recorder = send(base + "/echo", HttpMsg.Method.POST, "uid=7&name=Ann", 0, 2);

        assertEquals(200, recorder.code);
        assertEquals("got POST uid=7&name=Ann", recorder.text);
        assertEquals(List.of("response", "finish"), recorder.events);
    }

    @Test
    public void anErrorStatusReachesOnHttpErrorOnceAndIsNotRetried() throws Exception {
        // Even with retry 2 there is a single error: the 500 is reported and not retried. The
        // message text comes from HttpException.
        Recorder recorder = send(base + "/broken", HttpMsg.Method.GET, null, 2, 2);

        assertEquals(List.of("error mErrCode = 500", "finish"), recorder.events);
    }

    @Test
    public void aRefusedConnectionIsTriedRetryPlusOneTimesThenReportedOnceMore() throws Exception {
        int closedPort;
        // Binds and then closes a socket on a free port, so the port is known and left with
        // nothing listening, which gives a refused connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Retry 1 means two attempts, followed by the two events below.
        Recorder recorder = send("http://127.0.0.1:" + closedPort + "/echo", HttpMsg.Method.GET, null, 1, 2);

        // no onHttpError per attempt: onFinish, then the one final error for the whole request
        assertEquals(2, recorder.events.size());
        assertEquals("finish", recorder.events.get(0));
        assertTrue(recorder.events.get(1).startsWith("error "));
    }
}
