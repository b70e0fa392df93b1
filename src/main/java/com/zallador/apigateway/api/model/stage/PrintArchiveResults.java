/*
 * Wraps the whole result of a promotion run: an overall status, an error reason, and a list of
 * maps whose documented key is the asset type and whose values are per-asset AssetObject outcomes.
 */
package com.zallador.apigateway.api.model.stage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Null fields are left out of written JSON, and input keys with no matching property are skipped
 * instead of failing.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrintArchiveResults implements Serializable {

	/**
	 * Binds to the capitalized JSON key ArchiveResult rather than the field name.
	 */
	@JsonProperty("ArchiveResult")
	@ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, value =
			"List of the result of the promotion of all selected assets where key in the each element is the asset type")
	private List<Map<String, AssetObject>> archiveResult;

	@ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "Status of the promotion of assets")
	private String status;

	@ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "Error reason for the promotion of assets, if the promotion is failed")
	private String errorReason;

	public List<Map<String, AssetObject>> getArchiveResult() {
		// A null field yields a new empty list on each call, so items added to that returned list
		// are not kept; store a list with setArchiveResult instead.
		if (archiveResult == null) {
			return new ArrayList<>();
		}
		return archiveResult;
	}

	public void setArchiveResult(List<Map<String, AssetObject>> archiveResult) {
		this.archiveResult = archiveResult;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getErrorReason() {
		return errorReason;
	}

	public void setErrorReason(String errorReason) {
		this.errorReason = errorReason;
	}

}
