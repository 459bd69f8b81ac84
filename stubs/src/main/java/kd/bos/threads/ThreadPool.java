// Stand-in for the platform's thread pool (kd.bos.threads): tasks run on daemon threads, each in the request
// context handed with it.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task, RequestContext ctx) {
        executor.execute(() -> {
            RequestContext.set(ctx);
            task.run();
        });
    }
}
