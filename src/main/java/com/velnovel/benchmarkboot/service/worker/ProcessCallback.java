/*
 * Completion hooks for a child process's output reader, with EMPTY as the no-op default.
 */
package com.velnovel.benchmarkboot.service.worker;

interface ProcessCallback {

    void onFinished();

    void onFailed();

    ProcessCallback EMPTY = new ProcessCallback() {
        @Override
        public void onFinished() {
        }

        @Override
        public void onFailed() {
        }
    };

}
