// Stand-in for the host platform: thread pools; each task runs at once in the caller's thread, under the
// request context it was given, so a run sees its effects before it ends.
package kd.bos.threads;

import kd.bos.context.RequestContext;

public class ThreadPools {
    public static ThreadPool newCachedThreadPool(String poolName) {
        return newCachedThreadPool(poolName, 0, 0);
    }

    public static ThreadPool newCachedThreadPool(String poolName, int coreSize, int maxSize) {
        return (command, ctx) -> {
            RequestContext caller = RequestContext.get();
            RequestContext.set(ctx == null ? caller : ctx);
            try {
                command.run();
            } finally {
                RequestContext.set(caller);
            }
        };
    }

    /** Runs a one-off task at once in the caller's thread, under the caller's request context. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext caller = RequestContext.get();
        try {
            task.run();
        } finally {
            RequestContext.set(caller);
        }
    }

    /** An executor that runs each task at once in the caller's thread. */
    public static java.util.concurrent.ExecutorService newCachedExecutorService(String poolName, int coreSize, int maxSize) {
        return new java.util.concurrent.AbstractExecutorService() {
            private boolean shutdown;

            @Override
            public void execute(Runnable command) {
                executeOnceIncludeRequestContext(poolName, command);
            }

            @Override
            public void shutdown() {
                shutdown = true;
            }

            @Override
            public java.util.List<Runnable> shutdownNow() {
                shutdown = true;
                return new java.util.ArrayList<>();
            }

            @Override
            public boolean isShutdown() {
                return shutdown;
            }

            @Override
            public boolean isTerminated() {
                return shutdown;
            }

            @Override
            public boolean awaitTermination(long timeout, java.util.concurrent.TimeUnit unit) {
                return true;
            }
        };
    }

    /** Runs a one-off task at once in the caller's thread. */
    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}
