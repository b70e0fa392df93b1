/*
 * Deployment input for a service that adds a target name and a deployment date to the key and name
 * kept by the basic input. The class is declared abstract, so only subclasses are instantiated.
 */
package com.zallador.apigateway.api.model.deployment;

import javax.xml.datatype.XMLGregorianCalendar;

abstract public class AbstractServiceDeploymentInput extends AbstractBasicDeploymentInput
	implements
		IServiceDeploymentInput {

    //=========================================================================
    // Fields
    //=========================================================================

    /**
     * Name of deployment target.
     */
    private String targetName;

    /**
     * Deployment date of the service.
     */
    private XMLGregorianCalendar deployed;

    //=========================================================================
    // Constructors
    //=========================================================================

    public AbstractServiceDeploymentInput() {
        // Runs the base no-argument constructor, which leaves key and name null until their
        // setters are called.
        super();
    }

    //=========================================================================
    // Getter & Setter methods
    //=========================================================================

    public String getTargetName() {
        return (targetName);
    }

    public void setTargetName(String inName) {
        targetName = inName;
    }

    public XMLGregorianCalendar getDeployedDate() {
        return deployed;
    }

	/**
	 * Stores the calendar reference as given, so later changes to the caller's mutable
	 * XMLGregorianCalendar show through getDeployedDate; passing null clears the date.
	 */
	public void setDeployedDate(XMLGregorianCalendar inCal) {
        deployed = inCal;
    }
}
