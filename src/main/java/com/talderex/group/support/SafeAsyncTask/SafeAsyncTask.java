package com.talderex.group.support.SafeAsyncTask;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A background task whose hooks run on the main thread. execute() runs onPreExecute() at once on
 * the calling (main) thread, then call() on a shared thread pool; its outcome comes back through
 * the main looper as onSuccess(result) or onException(e), always followed by onFinally().
 * A task cancelled before its outcome is delivered gets neither onSuccess nor onException; if call()
 * had already started, onFinally() still follows. A failing onPreExecute() goes to onException(),
 * then onFinally(), and call() is not run.
 */
public abstract class SafeAsyncTask<ResultT> implements Callable<ResultT> {
    private static final String TAG = SafeAsyncTask.class.getSimpleName();

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "SafeAsyncTask #" + mCount.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    });

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private volatile boolean mCancelled;
    private Future<?> mFuture;

    public void execute() {
        mCancelled = false;
        try {
            onPreExecute();
        } catch (final Exception e) {
            deliverException(e);
            deliverFinally();
            return;
        }
        synchronized (this) {
            mFuture = EXECUTOR.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        final ResultT result = call();
                        HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!mCancelled) {
                                    try {
                                        onSuccess(result);
                                    } catch (Exception e) {
                                        deliverException(e);
                                    }
                                }
                                deliverFinally();
                            }
                        });
                    } catch (final Exception e) {
                        HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!mCancelled) {
                                    deliverException(e);
                                }
                                deliverFinally();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Stops delivery of the outcome; with mayInterruptIfRunning a running call() is interrupted.
     * Returns false when the task was not started or has already run.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled = true;
        synchronized (this) {
            return mFuture != null && mFuture.cancel(mayInterruptIfRunning);
        }
    }

    private void deliverException(Exception e) {
        try {
            onException(e);
        } catch (RuntimeException re) {
            Log.e(TAG, "onException() threw", re);
        }
    }

    private void deliverFinally() {
        try {
            onFinally();
        } catch (RuntimeException re) {
            Log.e(TAG, "onFinally() threw", re);
        }
    }

    /** Runs on the thread that calls execute(), before call(). */
    protected void onPreExecute() throws Exception {
    }

    /** Runs on the main thread with the result of call(). */
    protected void onSuccess(ResultT t) throws Exception {
    }

    /** Runs on the main thread when call(), onPreExecute() or onSuccess() threw. Logs it. */
    protected void onException(Exception e) throws RuntimeException {
        Log.e(TAG, "Exception caught during background processing", e);
    }

    /** Runs on the main thread after onSuccess or onException, also when cancelled while running. */
    protected void onFinally() throws RuntimeException {
    }
}
