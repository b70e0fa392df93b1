/*
 * Holds the outcome for one asset in a promotion or archive result: its name, id, status string,
 * failure explanation and three nullable Boolean flags. Values come in through the setters or one
 * of two filling constructors and go out only through the getters. The class only stores them, and
 * the Swagger annotations mark every field read-only in the generated API model.
 */
package com.zallador.apigateway.api.model.stage;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

public class AssetObject implements Serializable {

	@ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "Name of the API gateway asset")
	private String name;

	@ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "Id of the API gateway asset")
	private String id;

	@ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "Status of the API gateway asset i.e success or failure")
	private String status;

	@ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "Explanation for the failure")
	private String explanation;

	@ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "Specifies whether the promoted asset overwrite any existing asset or not")
	private Boolean overwritten;

	/**
	 * These are Boolean wrappers rather than primitives, so each flag can also be null, meaning
	 * not reported. Callers must null-check before unboxing, or a NullPointerException follows.
	 */
	@ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "Specified whether the dependency asset is failed or not")
	private Boolean dependencyFailed;

	@ApiModelProperty(readOnly = true, value = "Specified whether a warning occurred during import of the asset")
	private Boolean warning;

	public void setName(String name) {
		this.name = name;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setExplanation(String explanation) {
		this.explanation = explanation;
	}

	public void setOverwritten(Boolean overwritten) {
		this.overwritten = overwritten;
	}

	public void setDependencyFailed(Boolean dependencyFailed) {
		this.dependencyFailed = dependencyFailed;
	}

	public void setWarning(Boolean warning) {
		this.warning = warning;
	}

	public AssetObject() {
	}

	/**
	 * Shorter form for results that carry no dependency flag. It forwards to the full constructor
	 * with dependencyFailed set to null. For example, new AssetObject("a", "1", "success", null,
	 * false, false) gives getDependencyFailed() == null, not false.
	 */
	public AssetObject(String name, String id, String status, String explanation, Boolean overwritten, Boolean warning) {
		this(name, id, status, explanation, overwritten, null, warning);
	}

	public AssetObject(String name, String id, String status, String explanation, Boolean overwritten, Boolean dependencyFailed, Boolean warning) {
		this.name = name;
		this.id = id;
		this.status = status;
		this.explanation = explanation;
		this.overwritten = overwritten;
		this.dependencyFailed = dependencyFailed;
		this.warning = warning;
	}

	public Boolean getDependencyFailed() {
		return dependencyFailed;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public String getStatus() {
		return status;
	}

	public String getExplanation() {
		return explanation;
	}

	public Boolean getOverwritten() {
		return overwritten;
	}

	public Boolean getWarning() {
		return warning;
	}
}
