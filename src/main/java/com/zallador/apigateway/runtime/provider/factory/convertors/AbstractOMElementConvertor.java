/*
 * Builds Axiom elements for policy actions by parsing the stream reader that each subclass
 * provides from a PolicyAction or a PolicyActionParameter. Both convert overloads follow the same
 * steps: ask the subclass for a reader, build an Axiom document from it, and detach its root
 * element. An OMException raised while building is logged and rethrown as a plain Exception with a
 * localized message. A shared helper lets subclasses create attributes that have no namespace.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMException;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.om.OMXMLParserWrapper;

/**
 * Abstract {@link OMElementConvertor} that can be used to generate ESB Configurations.
 */
public abstract class AbstractOMElementConvertor implements OMElementConvertor
{

	/**
	 * the resources for logging functions.
	 */
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(AbstractOMElementConvertor.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.runtime.provider.factory.convertors.OMElementConvertor#getIdentifier()
	 */
	public abstract String getIdentifier();

	/*
	 * (non-Javadoc)
	 * @see com.zallador.apigateway.runtime.provider.factory.convertors.OMElementConvertor#convert(com.zallador.apigateway.api.model.policy.PolicyAction)
	 */
	@Override
	public OMElement convert(PolicyAction action) throws Exception
	{

		// The subclass decides the XML content; a BadRequestException from it is not caught here
		// and reaches the caller unchanged.
		XMLStreamReader reader = getXMLStreamReader(action);
		OMXMLParserWrapper wrapper = OMXMLBuilderFactory.createStAXOMBuilder(OMAbstractFactory.getOMFactory(),
				reader);

		OMElement element = null;

		try
		{
			// Passing true discards the wrapping document, so the returned element has no parent
			// and can be added under another element.
			element = wrapper.getDocumentElement(true);
			// The message, including the element's serialized form, is built before the lambda
			// runs, whatever the debug level.
			String logString = "OMElement Convertor returned OMElement ---> " + element.toString();
			LOG_RES.logger().debugString(() -> logString);
		}
		catch (OMException e)
		{
			// The template key is appended directly after "for", with no space between them.
			LOG_RES.logger().error("0002.9999",
					"Error occured during Policy action conversion for" + action.getTemplateKey() + " Reason:"
							+ e.getMessage());
			LOG_RES.logger().errorStackTrace(e.getMessage(), e);
			String msg = LOG_RES.getLocalizedMessage("0002.0016",
					new Object[] { e.getMessage() });
			// Only OMException is wrapped; other runtime exceptions from building the element
			// propagate as they are.
			throw new Exception(msg, e);
		}
		return element;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zallador.apigateway.runtime.provider.factory.convertors.OMElementConvertor#convert(com.zallador.apigateway.api.model.policy.PolicyActionParameter)
	 */
	@Override
	public OMElement convert(PolicyActionParameter action) throws Exception
	{

		// Same flow as the PolicyAction overload, except that the parameter's reader is used.
		XMLStreamReader reader = getXMLStreamReader(action);
		OMXMLParserWrapper wrapper = OMXMLBuilderFactory.createStAXOMBuilder(OMAbstractFactory.getOMFactory(),
				reader);
		OMElement element = null;
		try
		{
			element = wrapper.getDocumentElement(true);
			String logString = "OMElement Convertor returned OMElement ---> " + element.toString();
			LOG_RES.logger().debugString(() -> logString);
		}
		catch (OMException e)
		{
			// Unlike the PolicyAction overload, no stack trace is logged before the exception is
			// rethrown.
			LOG_RES.logger().error("0002.9999",
					"Error occured during Policy action conversion for" + action.getTemplateKey() + " Reason:"
							+ e.getMessage());
			String msg = LOG_RES.getLocalizedMessage("0002.0016",
					new Object[] { e.getMessage() });
			throw new Exception(msg, e);
		}
		return element;
	}

	/**
	 * Subclasses that support only whole actions throw UnsupportedOperationException here, and
	 * convert passes it through.
	 */
	public abstract XMLStreamReader getXMLStreamReader(PolicyActionParameter input) throws BadRequestException;

	/**
	 * Get {@link XMLStreamReader} from {@link PolicyAction}.
	 * @param input
	 * @return {@link XMLStreamReader}
	 * @throws BadRequestException 
	 */
	public abstract XMLStreamReader getXMLStreamReader(PolicyAction input) throws BadRequestException;

	/**
	 * A null namespace gives an unqualified attribute, such as name="x" with no prefix.
	 */
	protected OMAttribute createOMAttribute(String name, String value)
	{

		OMFactory factory = OMAbstractFactory.getOMFactory();
		return factory.createOMAttribute(name, null, value);
	}
}
