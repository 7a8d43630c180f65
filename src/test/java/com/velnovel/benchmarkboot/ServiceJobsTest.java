/*
 * Checks service endpoints that need no benchmark tools: the monitor's CPU and disk figures, login
 * against the password set in JobTestBase's properties, and the idle state of sysbench.
 */
package com.velnovel.benchmarkboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ServiceJobsTest extends JobTestBase {

    @Test
    void monitorReportsCpuAndDisk() {
        JSONObject cpu = get("/monitor/cpu");
        assertEquals(200, errCode(cpu));
        assertTrue(cpu.getJSONObject("data").containsKey("cpu"));
        // Free disk space comes back as a plain string ending in " GB".
        assertTrue(get("/monitor/freeDiskSpace").getString("data").endsWith(" GB"));
    }

    @Test
    void loginChecksThePassword() {
        assertEquals(200, errCode(get("/api/currentUser")));
        JSONObject wrong = post("/api/login/account", Map.of("username", "admin", "password", "wrong"));
        // A wrong password is reported in the envelope as code 500 with the message "login
        // failed".
        assertEquals(500, errCode(wrong));
        assertEquals("login failed", message(wrong));
        // The correct password is the login.password value "rotated" from JobTestBase's test
        // properties.
        assertEquals(200, errCode(post("/api/login/account", Map.of("username", "admin", "password", "rotated"))));
        assertEquals(200, errCode(post("/api/login/outLogin", null)));
    }

    @Test
    void sysbenchStartsIdle() {
        assertEquals("IDLE", get("/sysbench/status").getString("data"));
    }
}
