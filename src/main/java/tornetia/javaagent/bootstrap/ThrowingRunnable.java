package tornetia.javaagent.bootstrap;

/**
 * Same as {@link Runnable} except that the {@link Runnable#run} method is
 * allowed to throw a checked exception.
 */
@FunctionalInterface
public interface ThrowingRunnable {
    /**
     * Any exception thrown here, checked or not, reaches the caller.
     */
    void run() throws Exception;
}
