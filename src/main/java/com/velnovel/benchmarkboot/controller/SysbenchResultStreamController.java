/*
 * Streams live sysbench results over a WebSocket at /result-sysbench. When a connection opens and
 * the sysbench log queue is empty, it sends a text notice and throws. Otherwise it starts a
 * SysbenchResultWorker bound to the session and the shared SysbenchContext, and interrupts that
 * worker when the socket closes.
 */
package com.velnovel.benchmarkboot.controller;

import com.velnovel.benchmarkboot.model.benchmark.SysbenchContext;
import com.velnovel.benchmarkboot.service.worker.SysbenchResultWorker;

import io.swagger.annotations.Api;

import java.io.IOException;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.springframework.web.bind.annotation.RestController;

@Api(tags = "实时qps")
@ServerEndpoint("/result-sysbench")
@RestController
public class SysbenchResultStreamController {

    /**
     * Stays null when onOpen rejected the connection, which is why onClose checks it before
     * interrupting.
     */
    private SysbenchResultWorker thread;

    @OnOpen
    public void onOpen(Session session) {
        // An empty log queue is taken to mean no run is producing output, so nothing is streamed;
        // a failure to send the notice is ignored so the exception below is still thrown.
        if (SysbenchContext.getInstance().getLogQueue().isEmpty()) {
            try {
                session.getBasicRemote().sendText("Sysbench is not running\n");
            } catch (IOException ignored) {
            }
            throw new IllegalStateException("Sysbench is not running");
        }
        thread = new SysbenchResultWorker(SysbenchContext.getInstance(), session);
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
