// Stand-in for the maker's thread library: runs tasks on their own threads and waits for them.
package org.xerial.util.thread;

import java.util.ArrayList;
import java.util.List;

public class ThreadManager
{
    private final List<Thread> threads = new ArrayList<Thread>();

    /**
     * Starts the task on a thread of its own.
     */
    public synchronized void addTask(Runnable task) throws InterruptedException {
        Thread thread = new Thread(task);
        threads.add(thread);
        thread.start();
    }

    /**
     * Waits until every task added so far has ended.
     */
    public void joinAll() throws InterruptedException {
        List<Thread> added;
        synchronized (this) {
            added = new ArrayList<Thread>(threads);
        }
        for (Thread thread : added)
            thread.join();
    }
}
