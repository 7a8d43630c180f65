package com.velnovel.benchmarkboot.service.worker;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sums the qps reported by several parallel runs, pulling each value from a blocking queue per run.
 */
class ParallelResultCollector {

    /**
     * NaN marks the end of a run. poll compares it with Objects.equals, because Float.equals
     * treats NaN as equal to itself while == does not.
     */
    static final Float QPS_END_MARK = Float.NaN;

    static final int TIMEOUT_SEC = 5;

    static final int MAX_POLL_RETRY = 3;

    final List<BlockingQueue<Float>> qpsQueueList;

    final List<AtomicBoolean> finishedList;

    final List<AtomicInteger> retryCountList;

    ParallelResultCollector(final int count) {
        this.qpsQueueList = new ArrayList<>(count);
        this.finishedList = new ArrayList<>(count);
        this.retryCountList = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            qpsQueueList.add(new LinkedTransferQueue<>());
            finishedList.add(new AtomicBoolean(false));
            retryCountList.add(new AtomicInteger(0));
        }
    }

    /**
     * Null values are rejected and return false. LinkedTransferQueue is unbounded, so offer
     * otherwise succeeds.
     */
    boolean enqueue(int queueIdx, Float f) {
        if (f == null) {
            return false;
        }
        return qpsQueueList.get(queueIdx).offer(f);
    }

    /**
     * Takes at most one value from each unfinished queue and returns their sum, or NaN once every
     * queue is finished. Each empty queue adds up to 5 s of waiting. A queue is dropped on its
     * fourth timeout, because getAndIncrement returns the old count, and the count never resets.
     * Finished or interrupted queues contribute 0 to the sum, and an interrupt stays set for the
     * caller.
     */
    Float poll() {
        boolean allFinished = finishedList.stream().allMatch(AtomicBoolean::get);
        if (allFinished) {
            return QPS_END_MARK;
        }
        float sum = 0;
        for (int i = 0; i < qpsQueueList.size(); i++) {
            AtomicBoolean finished = finishedList.get(i);
            if (!finished.get()) {
                BlockingQueue<Float> qpsQueue = qpsQueueList.get(i);
                try {
                    Float qps = qpsQueue.poll(TIMEOUT_SEC, TimeUnit.SECONDS);
                    if (qps == null) {
                        if (retryCountList.get(i).getAndIncrement() == MAX_POLL_RETRY) {
                            finished.set(true);
                        }
                    } else if (Objects.equals(qps, QPS_END_MARK)) {
                        finished.set(true);
                    } else {
                        sum += qps;
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return sum;
    }

}
