/*
 * Holds the reason, time and last allocation status bound from snake_case JSON keys through
 * @JsonProperty on private fields, with no accessors.
 */
package com.zallador.apigateway.core.datastore;

import com.fasterxml.jackson.annotation.JsonProperty;

class UnassignedInfo {

    @JsonProperty("reason")
    private String reason;

    @JsonProperty("at")
    private String at;

    @JsonProperty("last_allocation_status")
    private String lastAllocationStatus;
}
