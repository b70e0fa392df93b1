package com.zallador.apigateway.api.model.deployment;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Interface to capture common fields of service deployment input objects.
 */
public interface IServiceDeploymentInput {

	String getTargetName();

	void setTargetName(String targetName);

	/**
	 * The deploy date uses XMLGregorianCalendar, like the created and modified dates of the other
	 * inputs.
	 */
	XMLGregorianCalendar getDeployedDate();

	void setDeployedDate(XMLGregorianCalendar deployedDate);

	String inspect();
}
