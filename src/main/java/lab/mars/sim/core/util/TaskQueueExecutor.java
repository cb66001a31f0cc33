/*
 * Runs submitted tasks one at a time, in queue order, on a shared worker pool. Any thread may
 * enqueue through execute. A CAS-guarded on_duty flag ensures at most one doWork drains the queue
 * at any moment. With reschedule set, the drainer runs one task and then resubmits itself, letting
 * other work on the pool run in between. Otherwise it keeps draining in the same pool thread until
 * the queue is empty.
 */
package lab.mars.sim.core.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import lab.mars.sim.core.util.queue.InternalMPSCLinkedQueue;

public class TaskQueueExecutor implements Executor {

    protected final ExecutorService workers;
    protected final InternalMPSCLinkedQueue<Runnable> work_queue;
    protected final boolean reschedule;

    /**
     * Holds 1 while some doWork has the right to drain the queue, and 0 otherwise; it is set
     * through an Unsafe CAS at on_duty_OFFSET.
     */
    private volatile int on_duty = 0;

    private static final long on_duty_OFFSET;

    static {
        try {
            on_duty_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset
                    (TaskQueueExecutor.class.getDeclaredField("on_duty"));
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    public TaskQueueExecutor(ExecutorService workers) {
        this(workers, false);
    }

    public TaskQueueExecutor(ExecutorService workers, boolean reschedule) {
        this.workers = workers;
        this.work_queue = new InternalMPSCLinkedQueue<>();
        this.reschedule = reschedule;
    }

    /**
     * Instances built this way share Constant's single thread, so their tasks never run in
     * parallel with each other.
     */
    public TaskQueueExecutor() {
        this(Constant.SingleThreadExecutorContext);
    }


    @Override
    public void execute(Runnable work) {
        this.work_queue.addLast(work);
        // Enqueuing before the lock attempt ensures that a drainer which is just finishing sees
        // this task in its re-check.
        this.ensure_on_duty();
    }

    private void ensure_on_duty() {
        if (acquire_duty_lock()) {
            this.schedule_duty();
        }
    }

    private void schedule_duty() {
        workers.submit(this::doWork);
    }

    private void doWork() {
        do {
            Runnable w = work_queue.removeFirst();
            if (w != null) {
                // a failing task is printed and skipped, so the duty lock is still released
                try {
                    w.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (work_queue.isEmpty()) {
                this.release_duty_lock();
                // work may have arrived after the lock was released; take it back if nobody else did
                if (!work_queue.isEmpty()) {
                    if (acquire_duty_lock()) {
                        continue;
                    }
                }
                return;
            }
        } while (!this.reschedule);
        this.schedule_duty();
    }

    protected final void release_duty_lock() {
        this.on_duty = 0;
    }

    protected final boolean acquire_duty_lock() {
        // Reading the volatile first skips the CAS when the lock is visibly held; the CAS lets
        // exactly one of several racing callers win.
        return this.on_duty == 0 && UnsafeAccess.UNSAFE.compareAndSwapInt(this, on_duty_OFFSET, 0, 1);
    }


}
