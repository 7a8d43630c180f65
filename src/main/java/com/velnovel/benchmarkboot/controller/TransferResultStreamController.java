/*
 * WebSocket endpoint that streams transfer results: on connect it starts a TransferResultWorker
 * over the shared TransferContext and this session, rejects the connection when the context's log
 * queue is empty, and interrupts the worker on close.
 */
package com.velnovel.benchmarkboot.controller;

import com.velnovel.benchmarkboot.model.benchmark.TransferContext;
import com.velnovel.benchmarkboot.service.worker.TransferResultWorker;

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
@ServerEndpoint(value = "/result-transfer")
@RestController
public class TransferResultStreamController {

    private TransferResultWorker thread;

    @OnOpen
    public void onOpen(Session session) {
        if (TransferContext.getInstance().getLogQueue().isEmpty()) {
            try {
                session.getBasicRemote().sendText("Transfer is not running\n");
            } catch (IOException ex) {
                // ignore
            }
            // Throwing after the notice ends onOpen before a worker is created, so thread stays
            // null.
            throw new IllegalStateException("Transfer is not running");
        }

        thread = new TransferResultWorker(TransferContext.getInstance(), session);
        thread.start();
    }

    @OnClose
    public void onClose() {
        // The null check covers sessions whose onOpen threw before starting a worker.
        if (thread != null) {
            thread.interrupt();
        }
    }

    @OnError
    public void onError(Throwable t) {
        t.printStackTrace();
    }
}
