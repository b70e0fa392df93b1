/*
 * Wraps AcdlManager so code in this package can serialize a composite asset into a StringWriter,
 * or read one back; both methods only delegate to the superclass.
 */
package com.zallador.apigateway.deployer;

import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;
import com.webmethods.deployer.common.acdl.AcdlManager;

import java.io.Reader;
import java.io.StringWriter;

import javax.xml.bind.JAXBException;
import javax.xml.bind.PropertyException;

class InternalAcdlMarshaller extends AcdlManager {

	public void marshal(AcdlCompositeAsset compositeAsset, StringWriter writer)
			throws PropertyException, JAXBException {
		super.marshal(compositeAsset, writer);
	}

	@Override
	public Object unmarshal(Reader reader) throws Exception {
		return super.unmarshal(reader);
	}
}
