// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.util.concurrent.Callable;

import com.wm.data.IData;
import com.wm.data.IDataUtil;

/**
 * A service invocation running on its own thread; getData() waits for its output.
 */
public class ServiceThread extends Thread {

    private final Callable<IData> work;
    private final IData input;
    private IData output;
    private Exception failure;

    ServiceThread(String serviceName, IData input, Callable<IData> work) {
        super("ServiceThread-" + serviceName);
        this.work = work;
        this.input = input;
        this.output = input;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            output = work.call();
            // as in the host, the caller's pipeline holds the service's results
            if (input != null && output != null && output != input) {
                IDataUtil.merge(output, input);
            }
        } catch (Exception e) {
            failure = e;
        } finally {
            InvokeState.setCurrentState(null);
        }
    }

    /**
     * Waits for the service to finish and returns its output pipeline.
     */
    public IData getData() throws ServiceException {
        try {
            join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ServiceException(e);
        }
        if (failure instanceof ServiceException) {
            throw (ServiceException) failure;
        }
        if (failure != null) {
            throw new ServiceException(failure);
        }
        return output;
    }
}
