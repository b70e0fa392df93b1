// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

/**
 * A thread of the host server: it runs with its own invoke state, which starts as a copy of the
 * creating thread's (same user and session).
 */
public class ServerThread extends Thread {

    private final InvokeState invokeState;

    public ServerThread(Runnable target) {
        super(target);
        InvokeState creator = InvokeState.getCurrentState();
        this.invokeState = creator == null ? new InvokeState() : (InvokeState) creator.clone();
    }

    public InvokeState getInvokeState() {
        return invokeState;
    }

    @Override
    public void run() {
        InvokeState.setCurrentState(invokeState);
        try {
            super.run();
        } finally {
            InvokeState.setCurrentState(null);
        }
    }
}
