/*
 * Sends each response on a newly created worker that is kept in the shared workers vector. offer
 * accepts everything, and disconnect starts a RegistryFlushThread.
 */
package unnamed;

import java.util.Vector;

public abstract class RequestDispatcher extends Transport {
  public int threadCount;

  public Vector workers = new Vector(3);

  public final boolean offer(Response response) {
    return true;
  }

  public final void disconnect() {
    new RegistryFlushThread(this).start();
  }

  public final void send(Response response) {
    // Holding the vector lock makes creating, recording and starting a worker one step with
    // respect to other senders.
    synchronized (workers) {
      ConnectionWorker worker = createWorker();
      workers.addElement(worker);
      worker.submit(response, false);
      worker.start();
    }
  }

  public abstract ConnectionWorker createWorker();
}
