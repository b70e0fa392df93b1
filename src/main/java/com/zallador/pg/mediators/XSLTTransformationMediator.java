package com.zallador.pg.mediators;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.MessageContext;

import com.zallador.pg.exceptions.PolicyViolationException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.utils.MessageContextRestReader;
import com.zallador.pg.mediators.utils.MessageContextRestWriter;

/**
 * The mediator of the XSLT transformation policy action (xsltTransformation): transforms the XML payload of the
 * request (or, in the out sequence, of the response) with each style sheet in turn. A message without payload
 * passes as it is; a payload the style sheets cannot transform is rejected with 400.
 */
public class XSLTTransformationMediator extends NamedAbstractMediator {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(XSLTTransformationMediator.class,
            ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    private final List<Templates> styleSheets = new ArrayList<>();

    /**
     * Adds a style sheet, applied after those added before.
     */
    public void addStyleSheet(String styleSheet) throws Exception {
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        styleSheets.add(factory.newTemplates(new StreamSource(new StringReader(styleSheet))));
    }

    @Override
    public boolean mediate(MessageContext synCtx) {
        String payload = new MessageContextRestReader(null, synCtx).getPayload();
        if (payload == null) {
            return true;
        }
        try {
            for (Templates styleSheet : styleSheets) {
                StringWriter out = new StringWriter();
                styleSheet.newTransformer().transform(new StreamSource(new StringReader(payload)), new StreamResult(out));
                payload = out.toString();
            }
            new MessageContextRestWriter(null, synCtx).writePayload(payload);
        } catch (Exception e) {
            LOG_RES.logger().debugString(() -> "XSLT transformation failed: " + e.getMessage());
            synCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, 400);
            throw new PolicyViolationException("The payload cannot be transformed: " + e.getMessage());
        }
        return true;
    }

    @Override
    public String getIdentifierType() {
        return "XSLTTransformationMediator";
    }
}
