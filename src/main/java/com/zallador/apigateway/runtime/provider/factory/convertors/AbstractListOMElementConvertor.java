package com.zallador.apigateway.runtime.provider.factory.convertors;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.config.ConfigProvider;

import org.apache.axiom.om.OMElement;

/**
 * Abstract {@link OMElementConvertor} that can be used to generate ESB Configurations built from child elements.
 **/
public abstract class AbstractListOMElementConvertor extends AbstractOMElementConvertor
{

	/**
	 * Looked up lazily from the bean provider on first use, unless setConvertorManger supplied one
	 * beforehand.
	 */
	private OMElementConvertorManager convertorManger;

	/**
	 * This method adds the child element to the parent element.
	 * @param action
	 * @param childParameterID 
	 * @param parentElement
	 * @return returns the added child element, or null if no convertor is registered for the ID
	 * @throws Exception 
	 */
	protected OMElement addChild(PolicyActionParameter action, String childParameterID, OMElement parentElement)
			throws Exception
	{

		// The convertor is chosen by the child parameter ID, not by this convertor's identifier.
		// An unknown ID leaves parentElement unchanged and returns null.
		OMElementConvertor attributeOMElementConvertor = getConvertorManger()
				.getOMElementConvertor(childParameterID);

		if (attributeOMElementConvertor != null)
		{

			OMElement attributeOMElement = attributeOMElementConvertor.convert(action);
			// The child is attached only after conversion succeeds, so a failing convertor throws
			// without leaving a partial child under parentElement.
			parentElement.addChild(attributeOMElement);

			return attributeOMElement;
		}
		return null;
	}

	/**
	 * This method adds the child element to the parent element.
	 * @param action
	 * @param childParameterID 
	 * @param parentElement
	 * @return returns the added child element, or null if no convertor is registered for the ID
	 * @throws Exception 
	 */
	protected OMElement addChild(PolicyAction action, String childParameterID, OMElement parentElement)
			throws Exception
	{

		OMElementConvertor attributeOMElementConvertor = getConvertorManger()
				.getOMElementConvertor(childParameterID);

		if (attributeOMElementConvertor != null)
		{

			OMElement attributeOMElement = attributeOMElementConvertor.convert(action);
			parentElement.addChild(attributeOMElement);

			return attributeOMElement;
		}
		return null;
	}

	public OMElementConvertorManager getConvertorManger()
	{

		// The lookup runs once; later calls reuse the cached manager.
		if (convertorManger == null)
		{
			convertorManger = (OMElementConvertorManager) ConfigProvider.getInstance().getBeanProvider()
					.getBean("omElementConvertorManager");
		}
		return convertorManger;
	}

	public void setConvertorManger(OMElementConvertorManager convertorManger)
	{

		this.convertorManger = convertorManger;
	}

}
