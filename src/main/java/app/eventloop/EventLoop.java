package app.eventloop;

import app.remote.ScheduledTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * The app's own event thread. It starts with the first queued task and stops once none is pending
 * (ScheduledTask case 9 counts them down).
 */
public abstract class EventLoop {
    public static final Logger logger = Logger.getLogger(EventLoop.class.getName());
    public static int counter;
    public static ExecutorService executor;
    public static Thread thread;

    /** Runs the task at once on the event thread, otherwise queues it. */
    public static void exec(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else nextTick(task);
    }

    public static void nextTick(Runnable task) {
        ExecutorService current;
        synchronized (EventLoop.class) {
            counter++;
            if (executor == null) executor = Executors.newSingleThreadExecutor(runnable -> {
                thread = new Thread(runnable, "EventLoop");
                thread.setDaemon(true);
                return thread;
            });
            current = executor;
        }
        current.execute(new ScheduledTask(task, 9));
    }
}
