/*
 * Keeps one lazily created single-thread executor per QueueType, so tasks on DEFAULT never wait
 * behind those on OTHER.
 */
package com.selsaren.library.api;

import com.selsaren.library.api.task.ApiTask;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs api tasks off the main thread, one background thread per queue, so the tasks of a queue
 * run in the order they were given.
 */
public class MainExecutor {

    public enum QueueType {
        DEFAULT,
        OTHER
    }

    private final Map<QueueType, ExecutorService> queues = new EnumMap<>(QueueType.class);

    public void execute(ApiTask task) {
        execute(QueueType.DEFAULT, task);
    }

    public synchronized void execute(QueueType type, ApiTask task) {
        ExecutorService queue = queues.get(type);
        if (queue == null) {
            // Created under the method's lock, so concurrent callers cannot start two executors
            // for one queue type.
            queue = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "Pinch-" + type);
                    // Daemon threads do not keep the JVM alive when the process exits.
                    thread.setDaemon(true);
                    return thread;
                }
            });
            queues.put(type, queue);
        }
        queue.execute(task);
    }

    /**
     * Drops the tasks not yet run and stops the queues; later tasks start new ones.
     */
    public synchronized void clear() {
        for (ExecutorService queue : queues.values()) {
            // shutdownNow also interrupts a task already running; a shut-down executor accepts
            // nothing more, so the map must be cleared as well.
            queue.shutdownNow();
        }
        queues.clear();
    }
}
