/*
 * Request body that describes how the server should stop. It says whether to restart afterwards,
 * whether to force or drain, how long to wait when draining and whether to quiesce first. Null
 * fields are omitted from JSON.
 */
package com.zallador.apigateway.api.model.shutdown;

import com.fasterxml.jackson.annotation.JsonInclude;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "Shutdown", description = "How to shut down or restart the server")
public class Shutdown implements Serializable {
    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "true to restart the server after it stops")
    private boolean bounce;

    /**
     * option starts as Option.FORCE, so a request that leaves it out forces the stop. bounce is
     * primitive, so an absent value reads as false.
     */
    @ApiModelProperty(value = "force: stop at once; drain: let running requests finish first")
    private Option option = Option.FORCE;

    /**
     * The timeout is text, so a value such as "5" is not parsed or range-checked here.
     */
    @ApiModelProperty(value = "Minutes to wait for running requests when draining")
    private String timeout;

    /**
     * quiesce is boxed, so an absent value stays null rather than false and is left out on write.
     */
    @ApiModelProperty(value = "true to flush in-memory data (quiesce) before stopping")
    private Boolean quiesce;

    public boolean isBounce() {
        return bounce;
    }

    public void setBounce(boolean bounce) {
        this.bounce = bounce;
    }

    public Option getOption() {
        return option;
    }

    public void setOption(Option option) {
        this.option = option;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public Boolean getQuiesce() {
        return quiesce;
    }

    public void setQuiesce(Boolean quiesce) {
        this.quiesce = quiesce;
    }
}
