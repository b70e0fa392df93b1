// Stand-in for the deployer's ACDL class (not served by any registry): only the members this project calls.
package com.webmethods.deployer.common.acdl;

import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;

/** Reads and writes ACDL descriptors (XML) with JAXB. */
public class AcdlManager {

    private static JAXBContext context;

    private static synchronized JAXBContext context() throws JAXBException {
        if (context == null) {
            context = JAXBContext.newInstance(AcdlCompositeAsset.class);
        }
        return context;
    }

    public AcdlCompositeAsset loadFromInputStream(InputStream in) throws JAXBException {
        return (AcdlCompositeAsset) context().createUnmarshaller().unmarshal(in);
    }

    public void marshal(AcdlCompositeAsset compositeAsset, Writer writer) throws PropertyException, JAXBException {
        Marshaller marshaller = context().createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        marshaller.marshal(compositeAsset, writer);
    }

    public Object unmarshal(Reader reader) throws Exception {
        return context().createUnmarshaller().unmarshal(reader);
    }
}
