/*
 * Carries a quiesce mode request and its outcome as a plain bean: the on/off switch, the block
 * type, the flush types, and the status and failure reason of the last operation. Each field is
 * null until its setter runs. Getters hand back the stored reference, so the flush list is shared
 * with whoever set it.
 */
package com.zallador.apigateway.api.model.quiesce;

import com.zallador.apigateway.migration.Status;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * This contains quiesce mode settings for APIGateway.
 */
@ApiModel(value = "QuiesceMode", description = "This contains quiesce mode settings for APIGateway.")
public class QuiesceMode {

    /**
     * Boxed, so besides true and false it can hold null when never set.
     */
    @ApiModelProperty(value = "Specifies whether to enable or disable quiesce mode for API Gateway", required = true, name = "enable")
    private Boolean enable;

    @ApiModelProperty(value = "Specifies the type of blocking for quiesce mode in API Gateway", required = true, name = "block")
    private BlockType block;

    /**
     * Its description ties it to blocking of type ALL, but the bean keeps whatever list is set,
     * whatever the block type.
     */
    @ApiModelProperty(value = "Specifies the types of data that need to be flushed when quiesce mode for all is enabled in API Gateway", name = "flush")
    private List<FlushType> flush;

    @ApiModelProperty(value = "Specifies the current status of the last quiesce mode operation. A null value "
            + "means that the quiesce mode action is still in progress and the "
            + "status is not yet known", name = "status")
    private Status status;

    /**
     * Meant to be read only when status is a failure; the bean itself neither clears nor checks
     * it.
     */
    @ApiModelProperty(value = "Specifies the failure reason of the last quiesce mode operation if the status is a failure", name = "failureReason")
    private String failureReason;

    public Boolean getEnable() {
        return this.enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public BlockType getBlock() {
        return this.block;
    }

    public void setBlock(BlockType block) {
        this.block = block;
    }

    public List<FlushType> getFlush() {
        return this.flush;
    }

    public void setFlush(List<FlushType> flush) {
        this.flush = flush;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

}
