/*
 * An alert info that also carries its own rule name and a list of further EGAlertInfo entries.
 */
package com.zallador.apigateway.api.model.event;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * Jackson leaves null fields, such as an unset ruleName, out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EGViolationEvent extends EGAlertInfo {

	private static final long serialVersionUID = -8325699841216405886L;
	
	/**
	 * The overridden accessors below read and write this field rather than the parent's.
	 */
	private String ruleName;
	
	/**
	 * Starts as an empty mutable list, so getAlertInfo() is non-null until setAlertInfo(null); an
	 * empty list is not null, so it is still written as [].
	 */
	List<EGAlertInfo> alertInfo = new ArrayList<EGAlertInfo>();

	@Override
	public String getRuleName() {
		return ruleName;
	}
	
	@Override
	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}
	
	public List<EGAlertInfo> getAlertInfo() {
		return alertInfo;
	}

	public void setAlertInfo(List<EGAlertInfo> alertInfo) {
		this.alertInfo = alertInfo;
	}
	
}
