/*
 * Builds an XSLTTransformationMediator for an xsltTransformation element. It decodes the Base64
 * text of each xslt element's document child into a UTF-8 style sheet and adds the sheets in
 * document order. SynapseMediatorProvider maps xsltTransformation to this class.
 */
package com.zallador.pg.mediators.factory;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.SynapseException;
import org.apache.synapse.config.xml.AbstractMediatorFactory;
import org.apache.synapse.config.xml.XMLConfigConstants;

import com.zallador.pg.mediators.XSLTTransformationMediator;

/**
 * Creates the mediator of the XSLT transformation policy from its configuration:
 * &lt;xsltTransformation&gt;&lt;xsltList&gt;&lt;xslt key isAlias&gt;&lt;document&gt; (the style sheet, Base64)
 * (one xslt element per style sheet, in order).
 */
public class XSLTTransformationMediatorFactory extends AbstractMediatorFactory {

    private static final String NS = XMLConfigConstants.SYNAPSE_NAMESPACE;

    public static final QName XSLT_TRANSFORMATION_Q = new QName(NS, "xsltTransformation");

    public static final QName XSLT_LIST_Q = new QName(NS, "xsltList");

    public static final QName XSLT_Q = new QName(NS, "xslt");

    public static final QName DOCUMENT_Q = new QName(NS, "document");

    @Override
    protected Mediator createSpecificMediator(OMElement elem, Properties properties) {
        XSLTTransformationMediator mediator = new XSLTTransformationMediator();
        processAuditStatus(mediator, elem);
        OMElement list = elem.getFirstChildWithName(XSLT_LIST_Q);
        if (list != null) {
            Iterator<?> xslts = list.getChildrenWithName(XSLT_Q);
            while (xslts.hasNext()) {
                // Only the document child is read; the key and isAlias attributes are ignored.
                OMElement document = ((OMElement) xslts.next()).getFirstChildWithName(DOCUMENT_Q);
                // An xslt element without a document child is skipped rather than treated as an
                // error.
                if (document == null) {
                    continue;
                }
                try {
                    // Trimming removes only leading and trailing whitespace. The basic decoder
                    // rejects any other character outside the Base64 alphabet, such as a line
                    // break inside the text.
                    mediator.addStyleSheet(new String(Base64.getDecoder().decode(document.getText().trim()),
                            StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // Any failure, whether bad Base64 or an exception from addStyleSheet, becomes
                    // a SynapseException, and no mediator is returned for the element.
                    throw new SynapseException("Invalid XSLT document: " + e.getMessage(), e);
                }
            }
        }
        return mediator;
    }

    @Override
    public QName getTagQName() {
        return XSLT_TRANSFORMATION_Q;
    }
}
