/*
 * Process-wide singleton holding the current BenchmarkDbInfo and a read-write lock that callers
 * take around access to it. Lombok @Data supplies the instance accessors; the static INSTANCE is
 * not treated as a property.
 */
package com.velnovel.benchmarkboot.model.benchmark;

import com.velnovel.benchmarkboot.entity.BenchmarkDbInfo;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.Data;
import lombok.Setter;

@Data
public class BenchmarkContext {

    @Setter
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    private static final BenchmarkContext INSTANCE = new BenchmarkContext();

    @Setter
    private BenchmarkDbInfo benchmarkDbInfo;

    /**
     * Private so that getInstance is the only way to reach the shared instance.
     */
    private BenchmarkContext() {
    }

    public static BenchmarkContext getInstance() {
        return INSTANCE;
    }

    public Lock readLock() {
        return lock.readLock();
    }

    public Lock writeLock() {
        return lock.writeLock();
    }

    public ReadWriteLock getLock() {
        return lock;
    }
}
