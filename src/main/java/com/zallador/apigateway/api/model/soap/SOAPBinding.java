package com.zallador.apigateway.api.model.soap;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A WSDL binding of a SOAP interface.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SOAPBinding extends AbstractSOAPObject {

	/**
	 * These are the values used for type.
	 */
	public static final String BINDING_TYPE_SOAP = "soap";
	public static final String BINDING_TYPE_SOAP12 = "soap12";
	public static final String BINDING_TYPE_HTTP = "http";

	private String type;
	private String specifier;

	/**
	 * The related interface.
	 */
	private SOAPInterface interFace;
	private String inputMessage;
	private String outputMessage;
	private String[] faultMessages;

	/**
	 * The setters called here are final, so subclasses cannot override them while the constructor
	 * runs. specifier starts as "".
	 */
	public SOAPBinding(final String name, final String type, final SOAPInterface interFace) {
		super(name);
		this.setType(type);
		this.setInterFace(interFace);
		this.setSpecifier("");
	}

	public SOAPBinding() {
	}

	public void setInputMessage(final String inputMessage) {
		this.inputMessage = inputMessage;
	}

	/**
	 * Get name the WSDL <code>wsdl:message</code> element which is used as the
	 * SOAP message's input.
	 *
	 * @return the name of the WSDL <code>wsdl:message</code> element which is
	 *         used as the SOAP message's input
	 */
	public String getInputMessage() {
		return inputMessage;
	}

	/**
	 * @return the outputMessage
	 */
	public String getOutputMessage() {
		return outputMessage;
	}

	/**
	 * Associate the response message with the WSDL binding element.
	 *
	 * @param outputMessage the outputMessage to set
	 */
	public void setOutputMessage(final String outputMessage) {
		this.outputMessage = outputMessage;
	}

	/**
	 * @return the faultMessages
	 */
	public String[] getFaultMessages() {
		if (this.faultMessages == null) {
			return null;
		}

		// A copy is returned, so changes made by the caller do not reach the stored array.
		return this.faultMessages.clone();
	}

	/**
	 * @param faultMessages the faultMessages to set
	 */
	public void setFaultMessages(final String[] faultMessages) {
		// The input is copied, so later changes to the caller's array do not affect this binding.
		// null stays null.
		this.faultMessages = (faultMessages == null ? null : faultMessages.clone());
	}

	public String getType() {
		return type;
	}

	public final void setType(final String type) {
		this.type = type;
	}

	public String getSpecifier() {
		return specifier;
	}

	public final void setSpecifier(final String specifier) {
		// null is stored as "", so specifier is never null once set.
		this.specifier = (specifier != null ? specifier : "");
	}

	public SOAPInterface getInterFace() {
		return interFace;
	}

	public final void setInterFace(final SOAPInterface interFace) {
		this.interFace = interFace;
	}

	@Override
	public String toString() {
		// The output spans several lines because it embeds the interface's own multi-line
		// toString().
		return "SOAPBinding " + getName() + ", type: " + this.type + ", specifier: " + this.specifier + ", interface: \n"
				+ this.interFace;
	}
}
