/*
 * Working replacement of the base library's executor factory: a single-thread pool and a common
 * pool whose work runs with the RequestContext of the thread that handed it in.
 */
package kd.hdtc.hrdbs.common.factory;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;

public class ExecutorFactory {

    private static final ExecutorService SINGLE = new ContextExecutor(Executors.newSingleThreadExecutor(ExecutorFactory::daemon));
    private static final ExecutorService COMMON = new ContextExecutor(Executors.newFixedThreadPool(4, ExecutorFactory::daemon));

    public static ThreadPool getSingleThreadPool() {
        return new ThreadPool(SINGLE);
    }

    public static ExecutorService getCommonExecutor() {
        return COMMON;
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "hrcc-executor");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * 提交时取当前上下文，执行时设到工作线程
     */
    private static class ContextExecutor extends AbstractExecutorService {

        private final ExecutorService target;

        ContextExecutor(ExecutorService target) {
            this.target = target;
        }

        @Override
        public void execute(Runnable command) {
            RequestContext context = RequestContext.get();
            target.execute(() -> {
                RequestContext.set(context);
                command.run();
            });
        }

        @Override
        public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
            RequestContext context = RequestContext.get();
            return target.invokeAll(tasks.stream().map(task -> (Callable<T>) () -> {
                RequestContext.set(context);
                return task.call();
            }).collect(Collectors.toList()));
        }

        @Override
        public void shutdown() {
            target.shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
            return target.shutdownNow();
        }

        @Override
        public boolean isShutdown() {
            return target.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return target.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return target.awaitTermination(timeout, unit);
        }
    }
}
