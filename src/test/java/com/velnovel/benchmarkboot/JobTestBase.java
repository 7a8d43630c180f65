/*
 * Base for tests that start the whole application on a random port and use it as a client would.
 * JSON requests go through TestRestTemplate, and answers are parsed with fastjson and read through
 * the status envelope. Live output is read over WebSocket, and direct SQL goes to the relay. The
 * test properties put benchmark data under target/test-data and set the login password that
 * ServiceJobsTest logs in with.
 */
package com.velnovel.benchmarkboot;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * Drives the started service over HTTP. The target database is the relay in front of MariaDB that
 * stubs/start.sh starts on loopback (port from -Drelay.port, default 3307).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = {"benchmark-path.data=${user.dir}/target/test-data/", "login.password=rotated"})
public abstract class JobTestBase {
    // Read once when the class loads; the service's target settings and every direct SQL
    // connection use this port.
    protected static final int RELAY_PORT = Integer.getInteger("relay.port", 3307);

    @Autowired
    protected TestRestTemplate rest;

    @LocalServerPort
    protected int port;

    protected JSONObject call(HttpMethod method, String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The body is read as a String and parsed here. TestRestTemplate does not throw on 4xx or
        // 5xx statuses, so error answers also reach the envelope helpers.
        String answer = rest.exchange(path, method, new HttpEntity<>(body, headers), String.class).getBody();
        return JSON.parseObject(answer);
    }

    protected JSONObject get(String path) {
        // A GET with a null body still carries the JSON content type header.
        return call(HttpMethod.GET, path, null);
    }

    protected JSONObject post(String path, Object body) {
        return call(HttpMethod.POST, path, body);
    }

    protected static int errCode(JSONObject answer) {
        // getIntValue gives 0 when errCode is absent, so an answer without it fails equality
        // checks against 200.
        return answer.getJSONObject("status").getIntValue("errCode");
    }

    protected static String message(JSONObject answer) {
        return answer.getJSONObject("status").getString("message");
    }

    /**
     * Saves the relay as the target with the given database names and modes, e.g.
     * "tpchDbName", "tpch_t", "tpchMode", "AUTO".
     */
    protected JSONObject configureTarget(Map<String, Object> names) {
        // The fixed relay connection fields are set first so that entries in names can override
        // them, for example a different host.
        JSONObject req = new JSONObject();
        req.put("host", "127.0.0.1");
        req.put("port", RELAY_PORT);
        req.put("user", "root");
        req.put("password", "");
        req.putAll(names);
        return post("/config/database", req);
    }

    /**
     * Reads the messages of a live-output WebSocket until the server closes it or the time is up.
     */
    protected List<String> streamLines(String path, long seconds) throws Exception {
        // A thread-safe list, because the container's thread adds messages while the test thread
        // returns the list.
        List<String> lines = new CopyOnWriteArrayList<>();
        CountDownLatch closed = new CountDownLatch(1);
        Endpoint endpoint = new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig config) {
                // The handler is registered on open, so every text message after connecting is
                // collected.
                session.addMessageHandler(String.class, (MessageHandler.Whole<String>) lines::add);
            }

            @Override
            public void onClose(Session session, CloseReason closeReason) {
                closed.countDown();
            }
        };
        ContainerProvider.getWebSocketContainer().connectToServer(endpoint,
            ClientEndpointConfig.Builder.create().build(), URI.create("ws://127.0.0.1:" + port + path));
        // After the timeout the lines collected so far are returned even if the socket is still
        // open, so callers must check the contents themselves.
        closed.await(seconds, TimeUnit.SECONDS);
        return lines;
    }

    /**
     * Runs one statement on the target through the relay, e.g. to drop a database left by an earlier run.
     */
    protected static void executeOnTarget(String sql) throws SQLException {
        // Each call opens a fresh connection with no default database, so the SQL must name any
        // database it touches.
        try (Connection conn = DriverManager.getConnection(
            "jdbc:mysql://127.0.0.1:" + RELAY_PORT + "/?useSSL=false", "root", "");
             Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }
}
