package com.zallador.apigateway.api.model.deployment;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Result of a virtual service deployment. It echoes the key, name and target name and lists the
 * binding endpoints.
 */
public class VirtualServiceDeployResponse extends AbstractDeploymentResponse {
	protected String key;
	protected String name;
	protected String targetName;
	protected Collection<String> bindingEndPoints;

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param inKey the key to set
	 */
	public void setKey(String inKey) {
		this.key = inKey;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param inName the name to set
	 */
	public void setName(String inName) {
		this.name = inName;
	}

	/**
	 * @return the targetName
	 */
	public String getTargetName() {
		return targetName;
	}

	/**
	 * @param inName the targetName to set
	 */
	public void setTargetName(String inName) {
		this.targetName = inName;
	}

	/**
	 * @return a copy of the bindingEndPoints
	 */
	public Collection<String> getBindingEndPoints() {
		// Builds a new list on each call, detached from this object. An unset collection gives an
		// empty list, never null.
		Collection<String> returnList = new ArrayList<>();
		if (this.bindingEndPoints != null) {
			returnList.addAll(this.bindingEndPoints);
		}
		return returnList;
	}

	/**
	 * @param inEndpoint the bindingEndPoint to add
	 */
	public void addBindingEndPoint(String inEndpoint) {
		// Created on first use. Null and duplicate endpoints are kept as given.
		if (this.bindingEndPoints == null) {
			this.bindingEndPoints = new ArrayList<>();
		}
		this.bindingEndPoints.add(inEndpoint);
	}

	/**
	 * @param inList the bindingEndPoints to set
	 */
	public void setBindingEndPoints(Collection<String> inList) {
		// Replaces with a fresh copy. Null or empty input leaves an empty list.
		this.bindingEndPoints = new ArrayList<>();
		if (inList != null && !inList.isEmpty()) {
			this.bindingEndPoints.addAll(inList);
		}
	}

	/**
	 * @return the formatted contents of this object.
	 */
	@Override
	public String inspect() {
		StringBuilder buff = new StringBuilder("VirtualServiceDeployResponse:");
		buff.append(NL).append("...serviceKey(").append(this.key).append(")");
		buff.append(NL).append("...serviceName(").append(this.name).append(")");
		buff.append(NL).append("...targetName(").append(this.targetName).append(")");
		buff.append(NL).append("...endpoints:");
		// The endpoints label is printed even when the list is unset, with no entries after it and
		// no " none" marker.
		if (this.bindingEndPoints != null) {
			for (String nextPoint : this.bindingEndPoints) {
				buff.append(NL).append("......").append(nextPoint);
			}
		}
		buff.append(NL).append("...statusCode(").append(this.getStatusCode()).append(")");
		buff.append(NL).append("...statusMsg(").append(this.getStatusMessage()).append(")");
		return buff.toString();
	}
}
