package com.zallador.pg.exceptions;

/**
 * The native service of an API could not be reached (refused connection, unknown host, time-out).
 */
public class DowntimeException extends Exception {

    private static final long serialVersionUID = 1L;

    private String vsName;

    public DowntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public DowntimeException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    /**
     * @return the name (with version) of the API whose native service is down
     */
    public String getVsName() {
        return vsName;
    }

    public void setVsName(String vsName) {
        this.vsName = vsName;
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (vsName == null) {
            return message;
        }
        return "Native service of " + vsName + " is unreachable: " + message;
    }
}
