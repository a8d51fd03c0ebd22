/*
 * Stops every worker in a dispatcher's workers collection in two passes while holding that
 * collection's lock: first it clears each worker's running flag, then it calls shutdown on each
 * worker.
 */
package unnamed;

import java.util.Enumeration;

/** This thread stops all workers of a dispatcher */
public final class RegistryFlushThread extends Thread {

    private final RequestDispatcher dispatcher;    

    public RegistryFlushThread(RequestDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public final void run() {
        // shutdown all threads in dispatcher
        synchronized(dispatcher.workers) {
            Enumeration workers = dispatcher.workers.elements();
            while(workers.hasMoreElements()) {
                ((ConnectionWorker)workers.nextElement()).running = false;
            }
            // The first enumeration is used up, so a new one is taken. By the first shutdown call,
            // every running flag is already false.
            workers = dispatcher.workers.elements();
            while(workers.hasMoreElements()) {
                ((ConnectionWorker)workers.nextElement()).shutdown();
            }
        }
    }
}
