/*
 * Describes a fixed enforcement element in the synapse namespace that holds one rejection child
 * carrying the attribute code="429"; neither element depends on any input, so every instance
 * renders the same XML.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;

import java.util.ArrayList;

import javax.xml.namespace.QName;

import org.apache.axis2.databinding.utils.Constants;

/**
 * Dynamic element created to support PG dynamic policies.
 * 
 *         The following XML is mapped to this dynamic element.
 *         <p>
 * 
 *         <pre>
 * {@code <enforcement xmlns="http://ws.apache.org/ns/synapse">
 *              <rejection code="429"/>
 *         </enforcement>
 * }</pre>
 * 
 *         </p>
 * 
 */
public class ThrottleEnforcement extends GatewayADBBean {

	private static final long serialVersionUID = -1673886296556859716L;

	public static final QName ENFORCEMENT_Q = new QName("http://ws.apache.org/ns/synapse", "enforcement");

	public QName getQName() {
		return ENFORCEMENT_Q;
	}

	public Object[] getElementPropertyList() {
		ArrayList<Object> propertyList = new ArrayList<Object>();
		// A new rejection bean is built on each call, and the list pairs its QName with the bean
		// itself so that it renders as a nested element.
		RejectionBean bean = new RejectionBean();
		propertyList.add(bean.getQName());
		propertyList.add(bean);
		return propertyList.toArray();
	}

	public Object[] getElementAttributePropertyList() {
		return null;
	}

	private static class RejectionBean extends GatewayADBBean {
		private static final long serialVersionUID = -1673886296556859716L;
		public final QName REJECTION_Q = new QName("http://ws.apache.org/ns/synapse", "rejection");

		public QName getQName() {

			return REJECTION_Q;
		}

		public Object[] getElementPropertyList() {
			// Returns an empty array, so the rejection element has no child elements.
			return new ArrayList<Object>().toArray();
		}

		public Object[] getElementAttributePropertyList() {
			ArrayList<Object> propertyList = new ArrayList<Object>();
			// Each attribute is entered as the OM attribute key followed by the attribute object.
			propertyList.add(Constants.OM_ATTRIBUTE_KEY);
			propertyList.add(createOMAttribute("code", "429"));
			return propertyList.toArray();
		}

	}

}
