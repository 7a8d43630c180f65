package com.velnovel.benchmarkboot;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * Drives the started service over HTTP. The target database is the relay in front of MariaDB that
 * stubs/start.sh starts on loopback (port from -Drelay.port, default 3307).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = "benchmark-path.data=${user.dir}/target/test-data/")
public abstract class JobTestBase {
    protected static final int RELAY_PORT = Integer.getInteger("relay.port", 3307);

    @Autowired
    protected TestRestTemplate rest;

    protected JSONObject call(HttpMethod method, String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        String json = body == null ? null : JSON.toJSONString(body);
        String answer = rest.exchange(path, method, new HttpEntity<>(json, headers), String.class).getBody();
        return JSON.parseObject(answer);
    }

    protected JSONObject get(String path) {
        return call(HttpMethod.GET, path, null);
    }

    protected JSONObject post(String path, Object body) {
        return call(HttpMethod.POST, path, body);
    }

    protected static int errCode(JSONObject answer) {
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
        JSONObject req = new JSONObject();
        req.put("host", "127.0.0.1");
        req.put("port", RELAY_PORT);
        req.put("user", "root");
        req.put("password", "");
        req.putAll(names);
        return post("/config/database", req);
    }
}
