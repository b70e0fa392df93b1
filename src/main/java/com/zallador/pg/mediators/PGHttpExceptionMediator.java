/*
 * Builds the client-facing error response from the failure recorded on the Synapse message.
 * mediate takes the error exception and error message properties and picks an HTTP status through
 * getStatusCode. It sets that status and, when missing, its reason phrase. It then writes the
 * body: JSON or XML through the content factory bean for RestMessageContext messages, or a fresh
 * SOAP fault envelope for any other message. A failure while writing is only logged, and mediate
 * returns true in every case.
 */
package com.zallador.pg.mediators;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseConstants;
import org.apache.synapse.mediators.AbstractMediator;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.IContentFactory;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.BasePolicyViolationException;
import com.zallador.pg.exceptions.InvalidRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.mediators.errorprocessing.ErrorProcessingUtils;
import com.zallador.pg.rest.RestMessageContext;

/**
 * The last mediator of every gateway fault sequence: turns the error of the message into the error
 * response sent to the client. The status is the one already set (when it is an error status), else
 * the one of the exception's kind; the body is {"Exception": message} for REST messages and a SOAP
 * fault for SOAP messages.
 */
public class PGHttpExceptionMediator extends AbstractMediator {

    @Override
    public boolean mediate(MessageContext synCtx) {
        Object error = synCtx.getProperty(SynapseConstants.ERROR_EXCEPTION);
        // A value in the error property that is not a Throwable counts as no exception.
        Throwable exception = error instanceof Throwable ? (Throwable) error : null;
        String errorMessage = getErrorMessage(synCtx, exception);
        int status = getStatusCode(synCtx, exception);

        synCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, status);
        // A reason phrase already on the message is kept; only a missing one is derived from the
        // chosen status, e.g. 404 gives "Not Found".
        if (synCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE) == null) {
            synCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, HttpStatus.getStatusText(status));
        }
        String message = ErrorProcessingUtils.getDefaultErrorMessage(errorMessage);
        try {
            if (synCtx instanceof RestMessageContext) {
                writeRestError((RestMessageContext) synCtx, message);
            } else {
                writeSoapFault(synCtx, message);
            }
        } catch (Exception e) {
            // The exception is not rethrown, so the status set above stays on the message and
            // mediate still returns true.
            log.error("Cannot write the error response: " + e.getMessage(), e);
        }
        return true;
    }

    /**
     * The ERROR_MESSAGE property wins over the exception's own text. With neither, the text is the
     * reason phrase of 500. An exception whose message is null passes null on.
     */
    private static String getErrorMessage(MessageContext synCtx, Throwable exception) {
        Object message = synCtx.getProperty(SynapseConstants.ERROR_MESSAGE);
        if (message != null) {
            return message.toString();
        }
        return exception == null ? HttpStatus.getStatusText(HttpStatus.SC_INTERNAL_SERVER_ERROR) : exception.getMessage();
    }

    /**
     * A status already on the message is kept only when it is 400 or above, whether stored as
     * Integer or as String; e.g. " 503" is trimmed and parsed to 503, while 200 or "abc" fall
     * through. The exception kinds are then tested in this order and the first match wins, with
     * 500 for anything else, including no exception.
     */
    private static int getStatusCode(MessageContext synCtx, Throwable exception) {
        Object current = synCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
        if (current instanceof Integer && (Integer) current >= 400) {
            return (Integer) current;
        }
        if (current instanceof String) {
            try {
                int code = Integer.parseInt(((String) current).trim());
                if (code >= 400) {
                    return code;
                }
            } catch (NumberFormatException e) {
                // not a status code: fall through
            }
        }
        if (exception instanceof NotFoundException) {
            return HttpStatus.SC_NOT_FOUND;
        }
        if (exception instanceof BadRequestException || exception instanceof InvalidRequestException) {
            return HttpStatus.SC_BAD_REQUEST;
        }
        if (exception instanceof MethodNotAllowedException) {
            return HttpStatus.SC_METHOD_NOT_ALLOWED;
        }
        if (exception instanceof BasePolicyViolationException) {
            return HttpStatus.SC_UNAUTHORIZED;
        }
        return HttpStatus.SC_INTERNAL_SERVER_ERROR;
    }

    private static void writeRestError(RestMessageContext ctx, String message) throws Exception {
        String accept = ctx.getResponseContentType();
        // The substring test ignores case, so "application/xml" and "text/XML" both give an XML
        // body; a null or any other type gives JSON.
        boolean xml = accept != null && accept.toLowerCase(Locale.ROOT).contains("xml");
        String contentType;
        byte[] body;
        if (xml) {
            contentType = "application/xml";
            body = ("<Exception>" + escapeXml(message) + "</Exception>").getBytes(StandardCharsets.UTF_8);
        } else {
            contentType = "application/json";
            ObjectNode node = new ObjectMapper().createObjectNode();
            node.put("Exception", message);
            body = node.toString().getBytes(StandardCharsets.UTF_8);
        }
        IContentFactory factory = (IContentFactory) BeanConfigUtil.getInstance().getBean("contentFactory");
        // Without a contentFactory bean nothing is written and the response content type is left
        // unchanged.
        if (factory == null) {
            return;
        }
        IContent content = factory.createContent(contentType, body);
        ctx.setResponseContentType(contentType);
        ctx.setResponseContent(content);
    }

    private static void writeSoapFault(MessageContext synCtx, String message) throws Exception {
        SOAPEnvelope current = synCtx.getEnvelope();
        // Only the SOAP 1.2 envelope namespace selects SOAP 1.2; a SOAP 1.1 envelope, no envelope
        // or an envelope without a namespace all give a SOAP 1.1 fault.
        boolean soap12 = current != null && current.getNamespace() != null
                && "http://www.w3.org/2003/05/soap-envelope".equals(current.getNamespace().getNamespaceURI());
        SOAPFactory factory = soap12 ? OMAbstractFactory.getSOAP12Factory() : OMAbstractFactory.getSOAP11Factory();
        SOAPEnvelope envelope = factory.getDefaultFaultEnvelope();
        SOAPFault fault = envelope.getBody().getFault();
        // SOAP 1.2 holds the code in a Value child and the reason in Text children, while SOAP 1.1
        // keeps both as plain text. The prefix comes from the new envelope, so the code's QName
        // matches its own namespace declaration.
        if (soap12) {
            fault.getCode().getValue().setText(envelope.getNamespace().getPrefix() + ":Receiver");
            fault.getReason().getFirstSOAPText().setText(message);
        } else {
            fault.getCode().setText(envelope.getNamespace().getPrefix() + ":Server");
            fault.getReason().setText(message);
        }
        // The original envelope is replaced whole, and both flags mark the message as a fault
        // response.
        synCtx.setEnvelope(envelope);
        synCtx.setFaultResponse(true);
        synCtx.setResponse(true);
    }

    /**
     * Ampersands are replaced first, so the entities added afterwards are not escaped again:
     * "a<b&c" becomes "a&lt;b&amp;c". A null message gives an empty element.
     */
    private static String escapeXml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
