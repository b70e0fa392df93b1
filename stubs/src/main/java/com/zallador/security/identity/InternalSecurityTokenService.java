// Stand-in for the host's security framework class (not served by any registry): only the members this project calls.
package com.zallador.security.identity;

import java.util.Map;

import com.zallador.security.jaas.principals.SagGeneralSecurityException;

/** The host's security token service (an OSGi service): issues SAML assertions for users. */
public interface InternalSecurityTokenService {

    String issueAssertion(String user, String[] groups) throws SagGeneralSecurityException;

    String issueAssertion(String user, String[] groups, String[] roles, Map<String, String> attributes)
            throws SagGeneralSecurityException;
}
