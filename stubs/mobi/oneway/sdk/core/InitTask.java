// Stand-in for the Oneway ad SDK internals that AdSdk calls (the network's SDK cannot be had).
package mobi.oneway.sdk.core;

import mobi.oneway.sdk.manager.SdkState;

class InitTask extends Thread {
    private volatile boolean done, cancelled;

    @Override
    public void run() {
        if (!cancelled) SdkState.initialized = true;
        done = true;
    }

    boolean isDone() {
        return done;
    }

    void cancel() {
        cancelled = true;
    }
}
