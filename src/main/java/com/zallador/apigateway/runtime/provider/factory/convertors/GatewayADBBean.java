/*
 * Base for lightweight ADB beans that describe an element through three lists: its name, its
 * children and its attributes. An ADB stream reader is built from these lists on demand. A bean
 * can be read only through getPullParser, since getOMElement and both serialize overloads throw
 * UnsupportedOperationException.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axis2.databinding.ADBBean;
import org.apache.axis2.databinding.ADBException;
import org.apache.axis2.databinding.utils.reader.ADBXMLStreamReaderImpl;

public abstract class GatewayADBBean implements ADBBean
{

	public abstract QName getQName();

	public abstract Object[] getElementPropertyList();

	public abstract Object[] getElementAttributePropertyList();

	/**
	 * The QName argument is ignored, so the element is always named by getQName, whatever name the
	 * caller or parent reader supplies.
	 */
	public XMLStreamReader getPullParser(QName adbBeanQName) throws XMLStreamException
	{

		// Nesting works because a child bean in the property list is read through its own pull
		// parser.
		return new ADBXMLStreamReaderImpl(getQName(), getElementPropertyList(),
				getElementAttributePropertyList());
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.axis2.databinding.ADBBean#getOMElement(javax.xml.namespace.QName, org.apache.axiom.om.OMFactory)
	 */
	@Override
	public OMElement getOMElement(QName parentQName, OMFactory factory) throws ADBException
	{

		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.axis2.databinding.ADBBean#serialize(javax.xml.namespace.QName, javax.xml.stream.XMLStreamWriter)
	 */
	@Override
	public void serialize(QName parentQName, XMLStreamWriter xmlWriter)
			throws XMLStreamException, ADBException
	{

		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.axis2.databinding.ADBBean#serialize(javax.xml.namespace.QName, javax.xml.stream.XMLStreamWriter, boolean)
	 */
	@Override
	public void serialize(QName parentQName, XMLStreamWriter xmlWriter, boolean serializeType)
			throws XMLStreamException, ADBException
	{

		throw new UnsupportedOperationException();
	}

	/**
	 * A null namespace yields an unqualified attribute.
	 */
	protected OMAttribute createOMAttribute(String name, String value)
	{

		OMFactory factory = OMAbstractFactory.getOMFactory();
		return factory.createOMAttribute(name, null, value);
	}
}
