/*
 * Streams live TPC-C results over a WebSocket at /result-tpcc. On open it refuses the connection
 * when the shared TpccContext log queue is empty. Otherwise it starts a TpccResultWorker thread
 * bound to the session, and it interrupts that worker when the socket closes. Errors are only
 * printed.
 */
package com.velnovel.benchmarkboot.controller;

import com.velnovel.benchmarkboot.model.benchmark.TpccContext;
import com.velnovel.benchmarkboot.service.worker.TpccResultWorker;

import io.swagger.annotations.Api;

import java.io.IOException;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.springframework.web.bind.annotation.RestController;

/**
 * 实时tpmc
 *
 */
@Api(tags = "实时tpmC")
@ServerEndpoint(value = "/result-tpcc")
@RestController
public class TpccResultStreamController {

    /**
     * Worker started in onOpen. It stays null when onOpen refuses the connection, and onClose
     * checks for that before interrupting.
     */
    private TpccResultWorker thread;

    @OnOpen
    public void onOpen(Session session) {
        if (TpccContext.getInstance().getLogQueue().isEmpty()) {
            try {
                session.getBasicRemote().sendText("TPC-C is not running\n");
            } catch (IOException ex) {
                // ignore
            }
            throw new IllegalStateException("TPC-C is not running");
        }

        thread = new TpccResultWorker(TpccContext.getInstance(), session);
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
