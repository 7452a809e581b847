// Stand-in for the host platform: a named thread pool that runs tasks under a request context.
package kd.bos.threads;

import kd.bos.context.RequestContext;

public interface ThreadPool {
    void execute(Runnable command, RequestContext ctx);

    /** Runs the task as execute does, under the caller's request context; the future holds its outcome. */
    default <T> java.util.concurrent.Future<T> submit(java.util.concurrent.Callable<T> task) {
        java.util.concurrent.FutureTask<T> future = new java.util.concurrent.FutureTask<>(task);
        execute(future, RequestContext.get());
        return future;
    }
}
