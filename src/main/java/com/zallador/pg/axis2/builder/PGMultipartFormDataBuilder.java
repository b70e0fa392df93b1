package com.zallador.pg.axis2.builder;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.builder.MultipartFormDataBuilder;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.format.BinaryBuilder;

/**
 * Builds the message of a multipart/form-data request: the form fields as XML, like Axis2 does; when
 * the body cannot be read as a form (e.g. a part Axis2 does not handle), the body is kept as binary
 * data so that it can still be passed on unchanged.
 */
public class PGMultipartFormDataBuilder extends MultipartFormDataBuilder {

    private static final int MARK_LIMIT = 64 * 1024 * 1024;

    @Override
    public OMElement processDocument(InputStream inputStream, String contentType, MessageContext messageContext)
            throws AxisFault {
        InputStream in = inputStream.markSupported() ? inputStream : new BufferedInputStream(inputStream);
        in.mark(MARK_LIMIT);
        try {
            return super.processDocument(in, contentType, messageContext);
        } catch (AxisFault | RuntimeException e) {
            try {
                in.reset();
            } catch (java.io.IOException resetFailed) {
                throw AxisFault.makeFault(e);
            }
            return new BinaryBuilder().processDocument(in, contentType, messageContext);
        }
    }
}
