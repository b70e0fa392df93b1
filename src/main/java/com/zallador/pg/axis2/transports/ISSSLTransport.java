package com.zallador.pg.axis2.transports;

import com.zallador.pg.application.ISSLTransport;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;

/**
 * Implementation class for ISSLTransport. This class uses the
 * InvokeState.getCurrentState().getSocket() to get the transport certificates.
 * It checks for the use of "https" for processing SSL certificates. If not, it
 * logs a debug message and returns null.
 * 
 */
public class ISSSLTransport implements ISSLTransport {
	final PGLoggingResources LOG_RES = new PGLoggingResources(ISSSLTransport.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);

	@Override
	public X509Certificate[] getTransportCertificates(GatewayMessageContext msgCtx) throws Exception {

		X509Certificate[] certificates = null;
		InvokeState state = InvokeState.getCurrentState();
		Socket socket = state.getSocket();

		// RG <--> IS communication
		if (InvokeState.isRGConnection()) {
			/*
			 * certificates obtained from RG are passed through the HTTP
			 * protocol info
			 */
			HTTPState httpSt = (HTTPState) state.getProtocolInfoIf();
			certificates = httpSt.getCertificateChain();

		} else if (socket instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			// Returns legacy javax.security.cert objects, and throws SSLPeerUnverifiedException
			// when the peer was not authenticated. Each entry is converted below.
			javax.security.cert.X509Certificate[] chain = sslSocket.getSession().getPeerCertificateChain();

			// A null or empty chain leaves the result null.
			if (chain != null && chain.length > 0) {
				certificates = new X509Certificate[chain.length];
				for (int i = 0; i < chain.length; i++) {
					certificates[i] = convert(chain[i]);
				}
			}
		} else {
			LOG_RES.logger().debugString(() ->  "ISSSLTransport.getTransportCertificates() found non-https transport. Returning certificates as null!");
		}

		// Null for a non-TLS socket or an empty chain, so callers must handle null.
		return certificates;

	}

	/**
	 * This method is invoked to convert the <code>javax</code> certificate
	 * object to <code>java</code> certificate object.
	 * 
	 * @param cert the certificate to convert
	 * @return the converted certificate
	 * @throws Exception
	 */
	public X509Certificate convert(javax.security.cert.X509Certificate cert) throws Exception {
		X509Certificate newCert = null;
		try {
			// The DER encoding is parsed again to produce the java.security.cert form.
			byte[] encoded = cert.getEncoded();
			ByteArrayInputStream bis = new ByteArrayInputStream(encoded);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			newCert = (X509Certificate) cf.generateCertificate(bis);
		} catch (CertificateEncodingException ex) {
			throw ex;
		} catch (javax.security.cert.CertificateEncodingException ex) {
			throw ex;
		} catch (CertificateException e) {
			throw e;
		}
		return newCert;
	}
}
