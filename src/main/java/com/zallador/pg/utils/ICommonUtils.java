package com.zallador.pg.utils;

import java.io.InputStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

/**
 * This class contains interface with default implementations,
 * which is later implemented by respective util classes
 */
public interface ICommonUtils {

    /**
     * Key name for the common utils
     */
    String COMMON_UTILS = "COMMON_UTILS";

    /**
     * Returns the SOAPEnvelope from input stream
     *
     * @param axisCtx Axis2 message context
     * @param is      Input stream
     * @return SOAPEnvelope after transformations
     */
    default SOAPEnvelope getFromStream(MessageContext axisCtx, InputStream is) throws Exception {
        // Default returns null without reading the stream, so callers must handle a null envelope
        // unless an implementation overrides this.
        return null;
    }

    /**
     * Returns the builder type as per the content type specified
     *
     * @param contentType
     * @return builder type
     */
    default String getBuilderType(String contentType) {
        // Default gives no builder type for any content type. A null result has to be handled by
        // callers.
        return null;
    }

    /**
     * Puts the final transformed policy actionable content in Cache
     *
     * @param axisCtx Axis2 message context
     */
    default void putToCache(MessageContext axisCtx) throws Exception {
    }

    /**
     * Puts the final transformed policy actionable content in Cache
     *
     * @param axisCtx     Axis2 message context
     * @param jsonContent Policy actionable content
     */
    default void putToCache(MessageContext axisCtx, String jsonContent) throws Exception {
    }

    /**
     * Puts the final transformed policy actionable content in Cache
     *
     * @param axisCtx Axis2 message context
     * @param unwrap  Flag to indicate whether the content is unwrapped
     */
    default void putToCache(MessageContext axisCtx, boolean unwrap) throws Exception {
    }

    /**
     * Returns the final transformed policy content from cache
     *
     * @param axisCtx Axis2 message context
     * @return Policy actionable OMElement from cache
     */
    default OMElement getFromCache(MessageContext axisCtx) throws Exception {
        // Default returns null. This agrees with isContentCached being false and the putToCache
        // defaults storing nothing.
        return null;
    }

    /**
     * Boolean flag to check if the content is cached
     *
     * @param axisCtx MessageContext to retrieve the policy content
     * @return True Policy content is cached;
     * False Policy content is not cached;
     */
    default boolean isContentCached(MessageContext axisCtx) {
        // Stays false unless overridden, because the default putToCache overloads never store
        // content.
        return false;
    }

    /**
     * Returns the SOAPEnvelope using Builder/Formatter utility
     *
     * @param is Input stream
     * @return SOAPEnvelope after transformations
     */
    default SOAPEnvelope getEnvelopeFromStream(InputStream is) throws AxisFault,
            XMLStreamException,
            FactoryConfigurationError {
        // Default returns null and leaves the stream unread, so closing it remains the caller's
        // job.
        return null;
    }

}
