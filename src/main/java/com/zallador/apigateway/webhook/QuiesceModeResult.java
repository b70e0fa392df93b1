package com.zallador.apigateway.webhook;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.apigateway.api.model.quiesce.BlockType;
import com.zallador.apigateway.migration.Status;

import java.util.List;

/**
 * The outcome of switching quiesce mode on or off, sent to webhooks: the status, which requests
 * are blocked, whether the mode is enabled, and the reports of the asset handlers and data
 * flushers.
 */
public class QuiesceModeResult {

    private Status status;
    private BlockType blockType;
    private boolean enable;
    private List<JsonNode> assetHandlerReports;
    private List<QuiesceModeDataFlusherReport> dataFlusherReports;

    public QuiesceModeResult() {
        // Default constructor
    }

    public QuiesceModeResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public BlockType getBlockType() {
        return blockType;
    }

    public void setBlockType(BlockType blockType) {
        this.blockType = blockType;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public List<JsonNode> getAssetHandlerReports() {
        return assetHandlerReports;
    }

    public void setAssetHandlerReports(List<JsonNode> assetHandlerReports) {
        this.assetHandlerReports = assetHandlerReports;
    }

    public List<QuiesceModeDataFlusherReport> getDataFlusherReports() {
        return dataFlusherReports;
    }

    public void setDataFlusherReports(List<QuiesceModeDataFlusherReport> dataFlusherReports) {
        this.dataFlusherReports = dataFlusherReports;
    }
}
