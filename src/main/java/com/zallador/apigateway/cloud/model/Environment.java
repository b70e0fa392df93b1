/*
 * Holds a stage string and an array of EnvironmentDetail objects, exposed through plain getters
 * and setters with no validation.
 */
package com.zallador.apigateway.cloud.model;

public class Environment {
	private String stage;
	private EnvironmentDetail[] environmentDetail;

	public String  getStage () {
		return stage;
	}
	
	public void setStage(String hstage) {
		this.stage = hstage;
	}
	
	public EnvironmentDetail[] getEnvironmentDetail() {
		return environmentDetail;
	}
	
	/**
	 * Stores the caller's array reference itself, so later changes to that array show through
	 * getEnvironmentDetail.
	 */
	public void setEnvironmentDetail(EnvironmentDetail[] henvironmentDetail) {
		this.environmentDetail = henvironmentDetail;
	}
 }
