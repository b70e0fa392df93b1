package com.zallador.pg.ctxvar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;

/**
 * The value of the SOAP_HEADERS context variable: gives access to the header blocks of the message's
 * envelope.
 */
public class SoapEnvelopeWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient SOAPEnvelope envelope;

    public SoapEnvelopeWrapper(SOAPEnvelope envelope) {
        this.envelope = envelope;
    }

    public SOAPEnvelope getEnvelope() {
        return envelope;
    }

    /**
     * @return the header blocks in document order; empty when there is no envelope or header
     */
    public List<SOAPHeaderBlock> getHeaderBlocks() {
        List<SOAPHeaderBlock> blocks = new ArrayList<SOAPHeaderBlock>();
        SOAPHeader header = envelope == null ? null : envelope.getHeader();
        if (header != null) {
            Iterator<?> it = header.examineAllHeaderBlocks();
            while (it.hasNext()) {
                Object next = it.next();
                if (next instanceof SOAPHeaderBlock) {
                    blocks.add((SOAPHeaderBlock) next);
                }
            }
        }
        return blocks;
    }

    /**
     * Replaces the header blocks of the envelope with the given ones.
     */
    public void setHeaderBlocks(List<SOAPHeaderBlock> blocks) {
        if (envelope == null) {
            return;
        }
        SOAPHeader header = envelope.getHeader();
        if (header == null) {
            header = envelope.getOMFactory() instanceof org.apache.axiom.soap.SOAPFactory
                    ? ((org.apache.axiom.soap.SOAPFactory) envelope.getOMFactory()).createSOAPHeader(envelope) : null;
            if (header == null) {
                return;
            }
        }
        for (SOAPHeaderBlock old : getHeaderBlocks()) {
            old.detach();
        }
        if (blocks != null) {
            for (SOAPHeaderBlock block : blocks) {
                header.addChild(block);
            }
        }
    }

    @Override
    public String toString() {
        return String.valueOf(getHeaderBlocks());
    }
}
