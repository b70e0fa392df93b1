package com.zallador.pg.config.downtime;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.zallador.pg.exceptions.DowntimeException;

/**
 * Tells whether a failure of a native service call means the service is down. The exception
 * classes counted as downtime can be set (by class name) in the bean definition; by default they
 * are the connection failures of java.net.
 */
public class DowntimeDetector {

    private final List<String> downtimeExceptions = new ArrayList<>(Arrays.asList(
            ConnectException.class.getName(),
            NoRouteToHostException.class.getName(),
            PortUnreachableException.class.getName(),
            SocketTimeoutException.class.getName(),
            UnknownHostException.class.getName(),
            "org.apache.http.conn.ConnectTimeoutException",
            "org.apache.http.conn.HttpHostConnectException"));

    public List<String> getDowntimeExceptions() {
        return downtimeExceptions;
    }

    public void setDowntimeExceptions(List<String> classNames) {
        downtimeExceptions.clear();
        if (classNames != null) {
            downtimeExceptions.addAll(classNames);
        }
    }

    /**
     * @return true when the throwable is (a subclass of) one of the downtime exception classes
     */
    public boolean isDowntime(Throwable t) {
        if (t == null) {
            return false;
        }
        for (Class<?> c = t.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if (downtimeExceptions.contains(c.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return a DowntimeException wrapping the throwable when it means the service is down,
     *         otherwise null
     */
    public DowntimeException getDowntimeException(Throwable t) {
        if (t instanceof DowntimeException) {
            return (DowntimeException) t;
        }
        return isDowntime(t) ? new DowntimeException(t) : null;
    }
}
