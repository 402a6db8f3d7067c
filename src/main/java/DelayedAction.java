/**
 * A thread, started by the constructor, that waits and then hands target to handler unless
 * cancelled.
 */
final class DelayedAction extends Thread {
    private int delayMillis;
    private TaggedValue target;
    private Resolver handler;
    /**
     * Read only after the delay, so setting it any time before then suppresses the resolve.
     */
    volatile boolean cancelled;
    /**
     * Construct a delayed action.
     *
     * @param waitMillis The delay to wait, in milliseconds.
     * @param value The value to resolve after the delay.
     * @param handler The resolver that receives the value after the delay.
     */
    protected DelayedAction(int waitMillis, TaggedValue value,
                            Resolver handler) {
        this.delayMillis = waitMillis;
        this.target = value;
        this.handler = handler;
        // Starts last, so the thread sees all fields assigned.
        start();
    }

    public final void run() {
        // For codes 13 and 22, the thread first polls every 50 ms until ImageLoader.pending is 0.
        // Only then does the full delay begin.
        if (target != null
                && (target.code == 13
                || target.code == 22)
                && ImageLoader.pending > 0) {
            // Wait for blocking TaggedValue until the image loader
            // finished processing data.
            for (;;) {
                if (ImageLoader.pending == 0) {
                    break;
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
        // delay for specified duration
        try {
            Thread.sleep(delayMillis);
        } catch (Throwable ignored) {
        }
        // resolve the value
        if (cancelled == false
            && handler != null
            && this.target != null) {
            // Anything thrown by resolve is swallowed and the thread ends.
            try {
                handler.resolve(target);
            } catch (Throwable r) {
            }
        }
    }
}
