import tornetia.javaagent.TornetiaAgent;
import tornetia.javaagent.bootstrap.config.AppConfig;
import tornetia.javaagent.bootstrap.util.UnmockedContext;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveTask;

/**
 * Starts the SDK, then submits tasks to a thread pool and a fork-join pool, inside
 * executeUnmocked and outside it, and prints whether each task saw the unmocked context.
 * Run: HT_MODE=RECORD java -cp sdk/target/tornetia-java-sdk-0.1.13-alpha.47.jar example/Example.java
 */
public class Example {
    static class Probe implements Runnable {
        volatile boolean unmocked;

        public void run() {
            unmocked = UnmockedContext.isUnmockedContext();
        }
    }

    /** Forks a chain of subtasks; the last one reports what it sees. */
    static class Chain extends RecursiveTask<Boolean> {
        private final int depth;

        Chain(int depth) {
            this.depth = depth;
        }

        protected Boolean compute() {
            if (depth == 0) {
                return UnmockedContext.isUnmockedContext();
            }
            Chain next = new Chain(depth - 1);
            next.fork();
            return next.join();
        }
    }

    static String submitTasks(ExecutorService pool, ForkJoinPool forkJoinPool) throws Exception {
        Probe probe = new Probe();
        pool.execute(probe);
        pool.submit(() -> { }).get(); // the single worker has run the probe by now
        return "execute=" + probe.unmocked
                + " submit=" + pool.submit(() -> UnmockedContext.isUnmockedContext()).get()
                + " invokeAll=" + pool.invokeAll(List.of(() -> UnmockedContext.isUnmockedContext())).get(0).get()
                + " forkJoin=" + forkJoinPool.invoke(new Chain(3));
    }

    public static void main(String[] args) throws Exception {
        TornetiaAgent.start("123e4567-e89b-12d3-a456-426614174000", "orders", "demo-key", "http://localhost:4318");
        System.out.println("AppConfig: serviceId=" + AppConfig.getServiceId() + " serviceName=" + AppConfig.getServiceName()
                + " apiKey=" + AppConfig.getApiKey() + " exporterUrl=" + AppConfig.getExporterUrl());

        ExecutorService pool = Executors.newSingleThreadExecutor();
        ForkJoinPool forkJoinPool = new ForkJoinPool(2);
        String[] inside = new String[1];
        TornetiaAgent.executeUnmocked(() -> inside[0] = submitTasks(pool, forkJoinPool));
        System.out.println("inside executeUnmocked:  " + inside[0]);
        System.out.println("outside executeUnmocked: " + submitTasks(pool, forkJoinPool));
        pool.shutdown();
        forkJoinPool.shutdown();
    }
}
