/*
 * Runs update on its own thread, passing the milliseconds since the previous pass, until another
 * thread sets stopped, and then calls onFinished. Because lastTime starts at 0, the first delta
 * equals the whole clock value.
 */
package unnamed;

public class SnapBase implements Runnable {
    private long now;
    private long lastTime;
    public Thread thread;
    public volatile boolean stopped = false;

    public void onFinished() {
    }

    public void update(int elapsed) {
    }

    public final void start() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    public void run() {
        while (!this.stopped) {
            this.now = System.currentTimeMillis();
            update((int) (this.now - this.lastTime));
            this.lastTime = this.now;
        }
        onFinished();
    }

}
