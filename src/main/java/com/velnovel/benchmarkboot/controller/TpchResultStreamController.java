/*
 * Streams live TPC-H progress over a WebSocket at /result-tpch, treating the shared TpchContext
 * log queue as the sign that a run exists. An empty queue gets a notice and a refusal. Otherwise a
 * TpchResultWorker thread is started for the session and interrupted on close.
 */
package com.velnovel.benchmarkboot.controller;

import com.velnovel.benchmarkboot.model.benchmark.TpchContext;
import com.velnovel.benchmarkboot.service.worker.TpchResultWorker;

import io.swagger.annotations.Api;

import java.io.IOException;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.springframework.web.bind.annotation.RestController;

/**
 * 实时进度
 *
 */
@Api(tags = "实时进度")
@ServerEndpoint(value = "/result-tpch")
@RestController
public class TpchResultStreamController {

    private TpchResultWorker thread;

    @OnOpen
    public void onOpen(Session session) {
        // An empty queue counts as no run or no result yet. The notice is best effort: a send
        // failure is swallowed, and the exception thrown afterward keeps the worker from starting.
        if (TpchContext.getInstance().getLogQueue().isEmpty()) {
            try {
                session.getBasicRemote().sendText("TPC-H is not running or result has not been generated\n");
            } catch (IOException ex) {
                // ignore
            }
            throw new IllegalStateException("TPC-H is not running");
        }

        thread = new TpchResultWorker(TpchContext.getInstance(), session);
        thread.start();
    }

    @OnClose
    public void onClose() {
        if (thread != null) {
            thread.interrupt();
        }
    }

    @OnError
    public void onError(Throwable t) {
        t.printStackTrace();
    }
}
