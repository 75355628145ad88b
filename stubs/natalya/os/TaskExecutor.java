/*
 * Stand-in for natalya.os.TaskExecutor of the maker's utility library natalya (not served by any
 * registry). Only the members the app calls are here.
 *
 * Runs Callables on a shared thread pool and reports each outcome to its TaskCallback on the main
 * thread. Every task gets a tag (returned by execute) and belongs to the caller object passed in,
 * so tasks can be cancelled one by one, per caller, or all together; a cancelled task reports
 * nothing.
 */
package natalya.os;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class TaskExecutor {

    private static final String TAG = TaskExecutor.class.getSimpleName();

    /**
     * Receives a task's outcome on the main thread.
     */
    public interface TaskCallback<Result> {
        void onTaskSuccess(Result result, Bundle extras, Object caller);

        void onTaskFailure(Throwable ex, Bundle extras);
    }

    /**
     * A TaskCallback whose methods do nothing, for callers that override only what they need.
     */
    public static class SimpleTaskCallback<Result> implements TaskCallback<Result> {
        @Override
        public void onTaskSuccess(Result result, Bundle extras, Object caller) {
        }

        @Override
        public void onTaskFailure(Throwable ex, Bundle extras) {
        }
    }

    /**
     * A SimpleTaskCallback for tasks that report a Boolean.
     */
    public static class BooleanTaskCallback extends SimpleTaskCallback<Boolean> {
    }

    private static final class SingletonHolder {
        static final TaskExecutor INSTANCE = new TaskExecutor();
    }

    public static TaskExecutor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static final class TaskInfo {
        final Object caller;
        Future<?> future;
        volatile boolean cancelled;

        TaskInfo(Object caller) {
            this.caller = caller;
        }
    }

    private final Object mLock = new Object();
    private final Map<String, TaskInfo> mTasks = new LinkedHashMap<String, TaskInfo>();
    private final AtomicInteger mSequence = new AtomicInteger();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ExecutorService mExecutor;
    private boolean mDebug;

    private TaskExecutor() {
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    /**
     * Runs callable on the pool. On the main thread afterwards, callback (if not null) gets
     * onTaskSuccess(result, extras, caller) or onTaskFailure(exception, extras), unless the task
     * was cancelled first. Returns the task's tag.
     */
    public <Result> String execute(final Callable<Result> callable,
                                   final TaskCallback<Result> callback, final Object caller) {
        final String tag = (caller == null ? "task" : caller.getClass().getSimpleName())
                + "-" + mSequence.incrementAndGet();
        final TaskInfo info = new TaskInfo(caller);
        final Bundle extras = new Bundle();
        if (mDebug) {
            Log.d(TAG, "execute() tag=" + tag);
        }
        synchronized (mLock) {
            if (mExecutor == null) {
                mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
                    private final AtomicInteger mCount = new AtomicInteger(1);

                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "TaskExecutor #" + mCount.getAndIncrement());
                        thread.setDaemon(true);
                        return thread;
                    }
                });
            }
            mTasks.put(tag, info);
            info.future = mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    Result result = null;
                    Throwable error = null;
                    try {
                        result = callable.call();
                    } catch (Throwable t) {
                        error = t;
                    }
                    final Result finalResult = result;
                    final Throwable finalError = error;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mLock) {
                                mTasks.remove(tag);
                            }
                            if (info.cancelled) {
                                if (mDebug) {
                                    Log.d(TAG, "cancelled, not reported: tag=" + tag);
                                }
                                return;
                            }
                            if (mDebug) {
                                Log.d(TAG, "done tag=" + tag + " error=" + finalError);
                            }
                            if (callback == null) {
                                return;
                            }
                            if (finalError == null) {
                                callback.onTaskSuccess(finalResult, extras, caller);
                            } else {
                                callback.onTaskFailure(finalError, extras);
                            }
                        }
                    });
                }
            });
        }
        return tag;
    }

    public void cancelByTag(String tag) {
        synchronized (mLock) {
            TaskInfo info = mTasks.remove(tag);
            if (info != null) {
                cancel(info);
            }
        }
    }

    public void cancelByCaller(Object caller) {
        synchronized (mLock) {
            Iterator<TaskInfo> it = mTasks.values().iterator();
            while (it.hasNext()) {
                TaskInfo info = it.next();
                if (info.caller == caller) {
                    it.remove();
                    cancel(info);
                }
            }
        }
    }

    public void cancelAll() {
        synchronized (mLock) {
            List<TaskInfo> all = new ArrayList<TaskInfo>(mTasks.values());
            mTasks.clear();
            for (TaskInfo info : all) {
                cancel(info);
            }
        }
    }

    /**
     * Cancels every task and stops the pool; a later execute starts a new pool.
     */
    public void destroy() {
        synchronized (mLock) {
            cancelAll();
            if (mExecutor != null) {
                mExecutor.shutdownNow();
                mExecutor = null;
            }
        }
    }

    private void cancel(TaskInfo info) {
        info.cancelled = true;
        if (info.future != null) {
            info.future.cancel(true);
        }
        if (mDebug) {
            Log.d(TAG, "cancel caller=" + info.caller);
        }
    }
}
