// Stand-in for the platform's thread pools (kd.bos.threads): a task handed to executeOnce runs at once in the
// caller's thread (and request context), so its work is done when the call returns.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}
