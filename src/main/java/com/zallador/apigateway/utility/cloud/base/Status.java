package com.zallador.apigateway.utility.cloud.base;

/**
 * This class is used to hold the information about the task.
 * 
 *
 * @param <T>
 */
public class Status<T> {
    /**
     * succeeded used to handle the status of the task(Boolean)
     */
    private boolean succeeded;

    /**
     * statusMessage used to handle the message(String)
     */
    private String statusMessage;

    /**
     * data it holds the actual data.
     */
    private T data;

    /**
     * Empty constructor.
     */
    public Status() {

    }

    /**
     * @param succeeded indicates whether the current operation is successful or not
     * @param statusMessage indicates the description of the action that has to be done
     */
    public Status(final boolean succeeded, final String statusMessage) {
        // Goes through the final setters, so subclasses cannot change how the constructor stores
        // these values.
        this.setSucceeded(succeeded);
        this.setStatusMessage(statusMessage);
    }

    /**
     * This method is used to get the status message.
     * 
     * @return
     */
    public final String getStatusMessage() {
        return statusMessage;
    }

    /**
     * This function returns true if the the status was successful.
     * 
     * @return
     */
    public final boolean isSucceeded() {
        // A Status made with the no-arg constructor reports false until setSucceeded is called.
        return succeeded;
    }

    /**
     * This method is used to set the status message of the request that was sent.
     * 
     * @param statusMessage
     * @return
     */
    public final Status<T> setStatusMessage(final String statusMessage) {
        // Returns this, allowing chains such as setSucceeded(true).setStatusMessage("Success").
        this.statusMessage = statusMessage;
        return this;
    }

    /**
     * This method is used to set the boolean value of the status.
     * 
     * @param succeeded
     * @return
     */
    public final Status<T> setSucceeded(final boolean succeeded) {
        this.succeeded = succeeded;
        return this;
    }

    /**
     * This method is used to get the data object held.
     * 
     * @return
     */
    public T getData() {
        return data;
    }

    /**
     * Unlike the other setters, this one returns nothing and cannot be chained.
     */
    public void setData(T data) {
        this.data = data;
    }
}
