package com.zallador.apigateway.archiveimport.acdl;

import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;
import com.webmethods.deployer.common.acdl.AcdlManager;

import java.io.Reader;
import java.io.StringWriter;

import javax.xml.bind.JAXBException;
import javax.xml.bind.PropertyException;

/**
 * Thin subclass: marshal and unmarshal pass straight to AcdlManager and add no behaviour of their
 * own.
 */
public class ExtACDLManager extends AcdlManager {

    public void marshal(final AcdlCompositeAsset acdlCompositeAsset, final StringWriter stringWriter)throws PropertyException,
            JAXBException {
        super.marshal(acdlCompositeAsset, stringWriter);
    }

    @Override
    public Object unmarshal(final Reader reader) throws Exception  {
        return super.unmarshal(reader);
    }
}
