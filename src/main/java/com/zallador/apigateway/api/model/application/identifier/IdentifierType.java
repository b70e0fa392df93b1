package com.zallador.apigateway.api.model.application.identifier;

public enum IdentifierType {
	/** The http basic auth. */
	httpBasicAuth,
	/** The access profile. */
	accessProfile,
	/** The api key. */
	apiKey,
	/** The wssec x509 token. */
	wssecX509Token,
	/** The wssec username token. */
	wssecUsernameToken,
	/** The ip address range. */
	ipAddressRange,
	/** The host name address. */
	hostNameAddress,
	/** The open id claims. */
	openIdClaims,
	/** The jwt claims. */
	jwtClaims,
	/** The OAuth2 Token type */
	oAuth2Token, 
	/**
	 * Identify the application by looking for a specific payload element.
	 */
    payloadElement, 
    httpsCertificate, XPathExpression,
	kerberosToken, 
    token,
    partnerId,
    httpHeaders;


    /**
     * Returns a display label. Null gives "", and a constant added without a case here falls to
     * the default and also gets "".
     */
    public static String getName(IdentifierType identifierType) {
        if (identifierType == null) {
            return "";
        }

        switch (identifierType) {
          case apiKey:
            return "API Key";
          case httpBasicAuth:
            return "HTTP Basic Authentication";
          case hostNameAddress:
            return "Hostname Address";

          case ipAddressRange:
            return "IP Address Range";

          case jwtClaims:
            return "JWT";

          case kerberosToken:
            return "Kerberos Token";

          case oAuth2Token:
            return "OAuth2 Token";

          case openIdClaims:
            return "OpenID Connect";

          // httpsCertificate is shown as "SSL Certificate".
          case httpsCertificate:
            return "SSL Certificate";

          case httpHeaders:
            return "HTTP Headers";

          case payloadElement:
            return "Payload element";
          case token:
            return "Token";
          case partnerId:
            return "Partner ID";

          // accessProfile is shown as "Team".
          case accessProfile:
            return "Team";

          case wssecX509Token:
            return "WS Security X.509 Certificate";

          case XPathExpression:
            return "XPath Expression";

          case wssecUsernameToken:
            return "WS Security Username token";

          default:
            return "";
        }
      }
}
