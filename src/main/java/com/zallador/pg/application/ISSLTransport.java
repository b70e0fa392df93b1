package com.zallador.pg.application;

import com.zallador.pg.context.GatewayMessageContext;
import java.security.cert.X509Certificate;

/**
 * Gives the client certificates presented on the transport of a request.
 */
public interface ISSLTransport {

    X509Certificate[] getTransportCertificates(GatewayMessageContext msgCtx) throws Exception;
}
