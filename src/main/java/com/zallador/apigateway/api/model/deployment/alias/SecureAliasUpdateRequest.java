/*
 * Alias update request for HTTP transport security, holding credentials and an authentication
 * scheme. The scheme arrives as a string through setAuthenticationType, is parsed by
 * AuthenticationTypes.fromValue and stored as an AuthType, the only form getAuthType returns. The
 * other fields are plain strings, stored as given without checks.
 */
package com.zallador.apigateway.api.model.deployment.alias;

import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.AuthType;

public class SecureAliasUpdateRequest extends AliasUpdateRequest {

    private AuthType authType;
    private String username, domain, secureString;
    private String clientPrincipal, servicePrincipal, servicePrincipalNameForm;
    
    public SecureAliasUpdateRequest() {
        super();
        // Assigned after super(), so AliasType.httpTransportSecurity replaces whatever the parent
        // constructor sets.
        aliasType = AliasType.httpTransportSecurity;
    }

    public String getSecureString() {
        return secureString;
    }
    public void setSecureString(String secureString) {
        this.secureString = secureString;
    }
    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
    }
    public String getDomain() {
        return domain;
    }
    public void setDomain(String domain) {
        this.domain = domain;
    }
    public String getClientPrincipal() {
        return clientPrincipal;
    }
    public void setClientPrincipal(String clientPrincipal) {
        this.clientPrincipal = clientPrincipal;
    }
    public String getServicePrincipal() {
        return servicePrincipal;
    }
    public void setServicePrincipal(String servicePrincipal) {
        this.servicePrincipal = servicePrincipal;
    }
    public String getServicePrincipalNameForm() {
        return servicePrincipalNameForm;
    }
    public void setServicePrincipalNameForm(String servicePrincipalNameForm) {
        this.servicePrincipalNameForm = servicePrincipalNameForm;
    }
    
    public AuthType getAuthType() {
        return authType;
    }

    /**
     * Turns the wire string into an AuthType: "kerberosOutboundAuthentication" becomes
     * KERBEROS_OUTBOUND_AUTH and then AuthType.KERBEROS. An unrecognised string throws from
     * fromValue before the switch runs, so the previous authType is kept.
     */
    public void setAuthenticationType(String authenticationType) {
        AuthenticationTypes authenticationTypes = AuthenticationTypes.fromValue( authenticationType );
        switch( authenticationTypes ) {
        case HTTP_AUTH:
            this.authType = AuthType.HTTP_BASIC;
            break;
        case NTLM_AUTH:
            this.authType = AuthType.NTLM;
            break;
        case OAUTH2_AUTH:
            this.authType = AuthType.OAUTH2;
            break;
        case KERBEROS_OUTBOUND_AUTH:
            this.authType = AuthType.KERBEROS;
            break;
            // The switch handles all four current constants above, so this branch is not reached
            // now; a constant added to AuthenticationTypes later would land here and leave
            // authType unchanged.
            default:
        }
    }
}
