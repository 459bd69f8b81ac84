// Stand-in for the platform's thread pools (kd.bos.threads): a task handed to executeOnce runs at once in the
// caller's thread (and request context), so its work is done when the call returns; a cached pool runs its tasks on
// daemon threads of its own.
package kd.bos.threads;

import java.util.concurrent.Executors;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        task.run();
    }

    public static ThreadPool newCachedThreadPool(String name) {
        return new ThreadPool(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        }));
    }
}
