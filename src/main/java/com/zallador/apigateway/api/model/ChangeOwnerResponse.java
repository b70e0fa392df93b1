package com.zallador.apigateway.api.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the response for a change owner request.
 *
 *
 */
public class ChangeOwnerResponse {

    /**
     * The message.
     */
    private final String message;

    /**
     * The matching assets.
     */
    private final Map<String, Object> matchingAssets;

    /**
     * The  Status.
     */
    private final Status status;


    /**
     * The map is kept by reference, so later changes to it are visible through the response.
     */
    public ChangeOwnerResponse(String message, Map<String, Object> matchingAssets, final Status status) {
        this.message = message;
        this.matchingAssets = matchingAssets;
        this.status = status;
    }

    /**
     * Returns the message.
     *
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Returns the assets for which change owner is requested.
     *
     * @return the matching assets
     */
    public Map<String, Object> getMatchingAssets() {
        return matchingAssets;
    }

    /**
     * Gets the status.
     *
     * @return the status
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Builder for {@link ChangeOwnerResponse}.
     *
     */
    public static class Builder {

        /**
         * The message.
         */
        private String message;

        /**
         * The matching assets.
         */
        private Map<String, Object> matchingAssets = new HashMap<>();

        /**
         * The status.
         */
        private Status status;


        /**
         * Set the message on {@link Builder} for {@link ChangeOwnerResponse}.
         * @param message the message
         *
         * @return the builder for {@link ChangeOwnerResponse} with new message
         */
        public Builder withMessage(final String message) {
            this.message = message;
            return this;
        }


        /**
         * Set the matching assets on {@link Builder} for {@link ChangeOwnerResponse}.
         * @param matchingAssets the matching assets
         * @return the builder for {@link ChangeOwnerResponse} with new matching assets
         */
        public Builder withMatchingAssets(final Map matchingAssets) {
            // Takes a raw Map, so key and value types are not checked at compile time. Passing
            // null replaces the default empty map.
            this.matchingAssets = matchingAssets;
            return this;
        }

        /**
         * Set the status on {@link Builder} for {@link ChangeOwnerResponse}.
         *
         * @param status the variable
         * @return the builder for {@link ChangeOwnerResponse} with new status
         */
        public Builder withStatus(final Status status) {
            this.status = status;
            return this;
        }

        /**
         * Build {@link ChangeOwnerResponse} with a message,
         * matching assets and status.
         *
         * @return the {@link ChangeOwnerResponse}
         */
        public ChangeOwnerResponse build() {
            // Without withMatchingAssets the response holds an empty map, not null. Message and
            // status stay null unless set.
            return new ChangeOwnerResponse(message, matchingAssets, status);
        }

    }

    /**
     * Enum for status.
     */
    public enum Status {
        /** response status */
        PENDING_APPROVAL,
        /** response status */
        OK
    }
}
