/*
 * Wraps one shared thread pool in TTL so that TransmittableThreadLocal values, such as the data
 * source key, reach the task threads. The submit methods block until their tasks finish and log
 * failures instead of throwing them. executorBatch waits on a latch for at most 30 minutes.
 * execute is the only fire-and-forget entry.
 */
package com.sybefen.erpdss.dbproxy.utils;

import com.alibaba.ttl.threadpool.TtlExecutors;
import com.sybefen.erpdss.dbproxy.exception.CommonException;
import com.sybefen.erpdss.dbproxy.model.result.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadUtil {

    private final static Logger log = LoggerFactory.getLogger(ThreadUtil.class);


    private static ThreadGroup threadGroup = new ThreadGroup("db-background-group");
    private static AtomicInteger count = new AtomicInteger(1);
    // 使用ttl包装的ExecutorService，使TransmittableThreadLocal的值传递到任务线程
    private static ExecutorService poolExecutor = TtlExecutors.getTtlExecutorService(new ThreadPoolExecutor(
            2,
            9,
            60L,
            TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(60),
            new ThreadFactory() {
                @Override
                public Thread newThread(@Nonnull Runnable r) {
                    Thread thread = new Thread(threadGroup, r);
                    // Threads are named like "db-background-group-1", and being non-daemon they
                    // keep the JVM alive while running.
                    thread.setName(threadGroup.getName() + "-" + count.getAndIncrement());
                    thread.setDaemon(false);
                    return thread;
                }
            },
            new ThreadPoolExecutor.CallerRunsPolicy()));


    public static Result<String> submit(Runnable runnable, Result<String> rs) {
        // Blocks until the task ends and returns the same rs that was passed in. On interruption
        // or task failure it logs and returns null; an interruption stays flagged on the thread.
        Future<Result<String>> submit = poolExecutor.submit(runnable, rs);
        try {
            return submit.get();
        } catch (InterruptedException e) {
            log.error("thread executor InterruptedException error", e);
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            log.error("thread executor ExecutionException error", e);
        }
        return null;
    }

    /**
     * 提交 runnable,但是不关注返回结果
     *
     * @param runnable 任务
     */
    public static void submit(Runnable runnable) {
        Future<?> submit = poolExecutor.submit(runnable);
        try {
            // For a Runnable, a successful get yields null, so the log shows null on success.
            Object o = submit.get();
            log.info("rs：{}", o);
        } catch (InterruptedException e) {
            log.error("thread executor InterruptedException error", e);
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            log.error("thread executor ExecutionException error", e);
        }
    }


    /**
     * 批量执行任务,不关注具体的返回结果
     *
     * @param runnables 任务列表
     */
    public static void submitBatch(List<Runnable> runnables) {
        // All tasks are submitted before any get, so they run concurrently. A failing task is
        // logged and the remaining futures are still awaited.
        List<Future<?>> futures = new ArrayList<>();
        for (Runnable r : runnables) {
            futures.add(poolExecutor.submit(r));
        }
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (InterruptedException e) {
                log.error("thread executor InterruptedException error", e);
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                log.error("thread executor ExecutionException error", e);
            }
        }
    }

    public static void executorBatch(List<ProxyInterFace> proxies) {
        // An empty list gives a zero latch, so await returns at once.
        CountDownLatch countDownLatch = new CountDownLatch(proxies.size());
        for (ProxyInterFace proxy : proxies) {
            poolExecutor.execute(() -> {
                try {
                    proxy.run();
                } catch (CommonException ec) {
                    // A CommonException reaches the caller only if CallerRunsPolicy ran the task
                    // on the calling thread. Otherwise it ends in the pool thread; other
                    // exceptions are only logged.
                    throw ec;
                } catch (Exception ex) {
                    log.error("线程执行异常:{}", ex);
                } finally {
                    // Counting down in finally keeps a failing task from making the caller wait
                    // the full timeout.
                    countDownLatch.countDown();
                }
            });
        }

        try {
            // The boolean result is ignored, so after 30 minutes the method returns even if tasks
            // are still running.
            countDownLatch.await(30, TimeUnit.MINUTES);
        } catch (InterruptedException ex) {
            log.error("线程执行wait异常:", ex);
            Thread.currentThread().interrupt();
        } catch (IllegalMonitorStateException exx) {
            log.warn("current thread：{}", Thread.currentThread().getName(), exx);
        }

    }


    public static void execute(Runnable runnable) {
        // Does not wait, and nothing reports the task's outcome to the caller.
        poolExecutor.execute(runnable);
    }

    /**
     * Task type for executorBatch; run declares no checked exceptions.
     */
    public interface ProxyInterFace {
        void run();
    }

}
