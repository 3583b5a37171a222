/*
 * Contract for the reflectively created starter that initialize starts after construction.
 */
package tornetia.javaagent.bootstrap;

public interface AgentStarter {
    void start();
}
