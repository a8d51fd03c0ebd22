/*
 * Sends Response objects through one of several Transport connectors, with timed retries bounded
 * by a shared deadline. The public instance is the scheduler. submit sends on the chosen
 * connector, queues the request while a connector is being chosen, or starts that choice by
 * running this object on a new thread with state 0. Retries and failures are private instances of
 * the same class, put on the timer with state 1 or 2, which call back into their parent. Results
 * return through handle, which cancels the pending timer task, reschedules unfinished responses
 * and passes finished ones to the listener once.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class TaskScheduler extends TimerTask implements Callback {

    /**
     * 0 chooses a connector and sends; 1 resubmits currentRequest through parent; 2 fails it with
     * a timeout message.
     */
    private int state;
    private Response currentRequest;
    private TaskScheduler parent;
    private static Settings settings = Settings.getInstance();
    private Callback listener;
    private TaskScheduler self;
    private Timer timer;
    /**
     * Maps each Response to its one scheduled TimerTask; cancelPending cancels and removes it
     * before scheduleRetry stores the next one.
     */
    public Hashtable pendingTasks;
    /**
     * Stays -1 until the first submit. After that, scheduleRetry fails requests past this time and
     * shortens delays so they end by it.
     */
    private long deadline;
    private final Object deadlineLock;
    public Transport[] connectors;
    /**
     * Static, so the chosen index is shared by every instance and is tried first on the next
     * choice.
     */
    public static int activeConnector = -1;
    public final Object connectorsLock;
    /**
     * busy is true from the moment submit starts a choice until run finishes it; connected records
     * whether run found a connector.
     */
    private volatile boolean busy;
    private Vector queuedRequests;
    public volatile boolean connected;

    /**
     * Task instance: holds the request, the state run should take and the scheduler to call back,
     * with no listener, connectors or timer thread of its own.
     */
    private TaskScheduler(Response response, int action, TaskScheduler parent) {
        timer = parent.timer;
        pendingTasks = new Hashtable();
        deadline = -1;
        deadlineLock = new Object();
        connectorsLock = new Object();
        queuedRequests = new Vector();
        this.currentRequest = response;
        this.state = action;
        this.parent = parent;
    }

    public TaskScheduler(Callback listener) {
        timer = new Timer();
        pendingTasks = new Hashtable();
        deadline = -1;
        deadlineLock = new Object();
        connectorsLock = new Object();
        queuedRequests = new Vector();

        this.listener = listener;
        this.self = this;
        try {
            // The setting is a comma-separated list of entries, each a family or family:port.
            String media = settings.get("SNAP-Mobile-Connectors");
            if (media == null) {
                // without a connector list, build one from the protocol and port settings
                String protocol = settings.get("SNAP-Mobile-Protocol");
                String port = settings.get("SNAP-Mobile-Port");
                if (protocol != null) {
                    protocol = protocol.toLowerCase();
                    StringBuffer buffer = new StringBuffer(protocol);
                    if (port != null) {
                        buffer.append(":");
                        buffer.append(port);
                    }

                    // tcp gets http as a fallback connector
                    if (protocol.equals("tcp")) {
                        buffer.append(",http");
                    }

                    // Example: protocol 'TCP' with port '5000' gives 'tcp:5000,http'.
                    media = buffer.toString();
                } else {
                    media = "tcp,http";
                }
            }

            // parse the list of connectors from the settings string
            int count = 0;
            Tokenizer connectorsTokenizer = new Tokenizer(media, ",");
            // Holds one adapter per entry (an entry is at least one character long); connectors is
            // then cut to the number actually parsed.
            Transport[] adapters = new Transport[media.length()];
            while (connectorsTokenizer.hasMoreTokens()) {
                String adapterString = connectorsTokenizer.nextToken();
                Tokenizer adapterTokenizer = new Tokenizer(adapterString, ":");
                Transport adapter = null;
                String family = null;
                if (adapterTokenizer.hasMoreTokens()) {
                    family = adapterTokenizer.nextToken().trim();
                    String port = null;
                    if (adapterTokenizer.hasMoreTokens()) {
                        port = adapterTokenizer.nextToken().trim();
                    }
                    // A missing port is passed as null.
                    adapter = Transport.create(this, family, port);
                    adapters[count++] = adapter;
                }
            }

            connectors = new Transport[count];
            System.arraycopy(adapters, 0, connectors, 0, count);
        } catch (Exception error) {
            // A malformed setting (a port that is not a number) ends construction.
            throw new RuntimeException(error.toString());
        }
    }

    private void cancelPending(Response response) {
        if (this.pendingTasks.containsKey(response)) {
            ((TimerTask) this.pendingTasks.get(response)).cancel();
            this.pendingTasks.remove(response);
        }
    }

    public final void run() {
        Transport item;
        switch (this.state) {
            case 0:

                // Tries the last working connector first. If it refuses, every connector is
                // scanned in order, stopping at the first that accepts or at the first that
                // refuses while reporting itself connected.
                if (activeConnector == -1 || !this.connectors[activeConnector].offer(this.currentRequest)) {
                    activeConnector = -1;
                    for (int i = 0; i < this.connectors.length; ++i) {
                        item = this.connectors[i];
                        if (item.offer(this.currentRequest)) {
                            activeConnector = i;
                            i = this.connectors.length;
                            continue;
                        }
                        if (item.isConnected()) {
                            break;
                        }
                    }
                }

                // Uses the same lock as submit, so no request can be queued between sending the
                // queue and clearing it. With no connector found, queued requests leave the queue
                // unsent but keep the retry task submit scheduled for each.
                synchronized (connectorsLock) {
                    int count = this.queuedRequests.size();
                    this.busy = false;
                    if (activeConnector == -1) {
                        this.connected = false;
                    } else {
                        this.connected = true;
                        this.connectors[activeConnector].send(this.currentRequest);
                        for (int i = 0; i < count; ++i) {
                            this.connectors[activeConnector].send((Response) this.queuedRequests.elementAt(i));
                        }
                    }
                    this.queuedRequests.removeAllElements();
                }
                break;
            case 1:
                // parent.self is the parent scheduler itself, set in its public constructor, so a
                // retry goes through submit again.
                this.parent.self.submit(this.currentRequest);
                break;
            case 2:
                this.parent.failRequest(this.currentRequest, "Token timed out without retry.");
                break;
        }
    }

    /**
     * Moves the slot's items into response.ackIds and empties the slot, so they travel with this
     * request only; the retry window opens rtry seconds from now.
     */
    public final void submit(Response response) {
        CacheSlot slot = MonitorRegistry.getSlot(response.payload, response.id);
        response.done = false;
        response.ackIds = slot.items;
        slot.items = null;
        response.timestamp = System.currentTimeMillis() + (long) (settings.getInt("rtry") * 1000);

        // initialize the deadline time only if it is the first request submitted
        synchronized (this.deadlineLock) {
            if (this.deadline == -1) {
                this.deadline = response.timestamp;
            }
        }

        // schedule the retry actions
        this.scheduleRetry(response);

        // send directly, queue while a connector is being chosen, or start choosing one
        synchronized (this.connectorsLock) {
            if (this.connected) {
                this.connectors[activeConnector].send(response);
            } else if (this.busy) {
                // Skips duplicates and the request the selection thread is already sending.
                if (!this.queuedRequests.contains(response) && response != this.currentRequest) {
                    this.queuedRequests.addElement(response);
                }
            } else {
                // This object becomes the selection thread; state and currentRequest are set
                // before start so that run reads them.
                this.busy = true;
                this.currentRequest = response;
                this.state = 0;
                new Thread(this).start();
            }
        }
    }

    /**
     * A SecurityException is passed on at once and copied to every queued request. Other results
     * are ignored while a connector is being chosen, leaving each request's retry task in place;
     * a request failed by failRequest (999) has no retry task left and is passed on.
     */
    public final void handle(Response response) {
        Exception error = null;
        if ((error = response.error) != null && error instanceof SecurityException) {
            this.cancelPending(response);
            this.listener.handle(response);
            if (this.busy) {
                for (int i = 0; i < this.queuedRequests.size(); ++i) {
                    Response queued = (Response) this.queuedRequests.elementAt(i);
                    queued.setError(response.errorCode, response.error);
                    this.listener.handle(queued);
                }
            }
            return;
        }
        if (this.busy && response.errorCode != 999) {
            return;
        }
        this.cancelPending(response);
        if (response.payload == null) {
            this.listener.handle(response);
            return;
        }
        // A finished response is delivered only while its slot is not ready. The slot is then
        // marked ready, the id acknowledged and the deadline moved to rtry seconds ahead, so a
        // later duplicate is dropped.
        if (response.done) {
            CacheSlot slot = null;
            if (!(slot = MonitorRegistry.getSlot(response.payload, response.id)).ready) {
                this.listener.handle(response);
                slot.ready = true;
                MonitorRegistry.getMonitor(response.payload).acknowledge(response.id);
                this.deadline = System.currentTimeMillis() + (long) (settings.getInt("rtry") * 1000);
            }
        } else {
            this.scheduleRetry(response);
        }
    }

    /**
     * Limits are checked only after the response's own timestamp has passed: past the shared
     * deadline it fails, with attempts above the count setting it fails, and otherwise attempts
     * goes up by one.
     */
    private void scheduleRetry(Response current) {
        long now = System.currentTimeMillis();
        if (now >= current.timestamp) {
            if (now >= this.deadline) {
                this.failRequest(current, "Retry period expired");
                return;
            }
            if (current.attempts > settings.getInt("count")) {
                this.failRequest(current, "Retry count exceeded");
                return;
            }
            ++current.attempts;
        }
        int delay = settings.getInt("dlay") * 1000;
        if (current.error == null && current.errorCode == 0) {
            // without an existing error the token timeout is added to the configured delay
            delay += settings.getInt(!current.shortTimeout ? "ltim" : "stim") * 1000;
        }
        // The delay is shortened to end at the deadline. For example, dlay 2 and ltim 10 give
        // 12000 ms, but with the deadline 7000 ms away the task runs after 7000 ms.
        long candidate = now + (long) delay;
        synchronized (this.deadlineLock) {
            if (candidate > this.deadline) {
                delay = (int) (this.deadline - now);
            }
        }

        this.cancelPending(current);

        TaskScheduler task = null;
        // A positive delay on a live response schedules a retry (state 1). Otherwise a failure
        // task (state 2) is scheduled, with a negative delay raised to 0.
        if (delay > 0 && current.retryable) {
            task = new TaskScheduler(current, 1, this);
            this.timer.schedule(task, (long) delay);
            this.pendingTasks.put(current, task);
        } else {
            if (delay < 0) {
                delay = 0;
            }
            task = new TaskScheduler(current, 2, this);
            this.timer.schedule(task, (long) delay);
            this.pendingTasks.put(current, task);
        }
    }

    /**
     * Marks the response done with code 999 and routes it through handle, so it meets the same
     * slot-ready check as a finished response, even while a connector is being chosen.
     */
    private void failRequest(Response response, String reason) {
        response.done = true;
        response.setError(999, new Exception(reason));
        this.handle(response);
    }
}
