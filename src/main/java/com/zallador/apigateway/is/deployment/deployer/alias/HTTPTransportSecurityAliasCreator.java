/*
 * Builds and updates HTTP transport security aliases from secure alias requests. The request's
 * base64 secure string is stored as the password, the OAuth2 token or the Kerberos client
 * password, depending on the auth type. A new alias gets its id from createIdAndUpdateAlias, which
 * then runs updateAlias; an existing alias is refilled by the same updateAlias. isSame never
 * reports a match, so every update request on an existing alias is persisted.
 */
package com.zallador.apigateway.is.deployment.deployer.alias;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AuthMode;
import com.zallador.apigateway.api.model.alias.AuthType;
import com.zallador.apigateway.api.model.alias.Credentials;
import com.zallador.apigateway.api.model.alias.HTTPTransportSecurityAlias;
import com.zallador.apigateway.api.model.alias.KerberosCredentials;
import com.zallador.apigateway.api.model.alias.ServicePrincipalNameForm;
import com.zallador.apigateway.api.model.deployment.alias.SecureAliasUpdateRequest;
import com.webmethods.sc.LocalizedMessage;

import org.apache.axiom.om.util.Base64;

public class HTTPTransportSecurityAliasCreator 
extends BasicAliasCreator<HTTPTransportSecurityAlias, SecureAliasUpdateRequest>
{
    @Override
    public Alias createAlias(SecureAliasUpdateRequest request) 
    {
        LOG_RES.logger().traceString("HTTPTransportSecurityAliasCreator.createAlias() called");
        HTTPTransportSecurityAlias alias = new HTTPTransportSecurityAlias();

        // Sets the id from the prefix-stripped key, then fills every other field through
        // updateAlias, so any validation failure there aborts the create.
        createIdAndUpdateAlias(request, alias);
        
        LOG_RES.logger().traceString("HTTPTransportSecurityAliasCreator.createAlias() completed");
        return alias;
    }
    
    /**
     * @param request
     * @param httpTransportSecurityAlias
     */
    @Override
    public void updateAlias(SecureAliasUpdateRequest request, HTTPTransportSecurityAlias httpTransportSecurityAlias) 
    {
        LOG_RES.logger().traceString("HTTPTransportSecurityAliasCreator.updateAlias() called");
        updateCommonAliasParameters(request, httpTransportSecurityAlias);
        
        httpTransportSecurityAlias.setAuthType(request.getAuthType());

        // The check runs after name, description and auth type were already copied, so on failure
        // the passed alias is left partly changed but not persisted, because the exception leaves
        // before the alias manager is called.
        String secureString = request.getSecureString();
        if (! Base64.isValidBase64Encoding(secureString))
        {
            // the secure string must be base64 encoded
            String name = request.getName();
            LOG_RES.logger().error("0030.0817", new Object[]{name});
            
            LocalizedMessage msg = LOG_RES.newMessage("0030.0817", new Object[]{name});
            throw new IllegalArgumentException(msg.getMessage());
        }

        // Every create and update marks the alias with AuthMode.NEW, whatever the auth type.
        httpTransportSecurityAlias.setAuthMode(AuthMode.NEW);
        // HTTP_BASIC and NTLM share one Credentials object holding the user name, the domain and
        // the secure string as password.
        if ((request.getAuthType() == AuthType.HTTP_BASIC) || (request.getAuthType() == AuthType.NTLM))
        {
            Credentials httpBasicAuthCred = new Credentials();
            httpBasicAuthCred.setUserName(request.getUsername());
            httpBasicAuthCred.setDomain(request.getDomain());
            httpBasicAuthCred.setPassword(secureString);

            httpTransportSecurityAlias.setHttpAuthCredentials(httpBasicAuthCred);
        }
        else if (request.getAuthType() == AuthType.OAUTH2)
        {
            // For OAUTH2 only the token is set; no credentials object is built.
            httpTransportSecurityAlias.setOauth2Token(secureString);
        }
        else if (request.getAuthType() == AuthType.KERBEROS)
        {
            KerberosCredentials kerberosCredentials = new KerberosCredentials();
            kerberosCredentials.setClientPassword(secureString);
            kerberosCredentials.setClientPrincipal(request.getClientPrincipal());
            kerberosCredentials.setServicePrincipal(request.getServicePrincipal());
            // The service principal name form arrives as a string and is converted with
            // getSPNFromString.
            kerberosCredentials.setServicePrincipalNameForm(ServicePrincipalNameForm.getSPNFromString(request.getServicePrincipalNameForm()));

            httpTransportSecurityAlias.setKerberosCredentials(kerberosCredentials);
        }
        // Auth types outside these four get only the auth type and mode, and credentials already
        // on an existing alias are left as they were.
        LOG_RES.logger().traceString("HTTPTransportSecurityAliasCreator.updateAlias() completed");
    }
    
    @Override
    public boolean isSame(SecureAliasUpdateRequest request, HTTPTransportSecurityAlias alias) {
        // Because sameSpecific always returns false, this is always false, and doUpdateAlias
        // always rewrites and persists an existing alias.
        return sameBasics(request, alias) && (request.getAuthType() == alias.getAuthType()) && 
                sameSpecific(request,alias);
    }
    
    /**
     * @param request
     * @param alias
     * @return always false, so an existing alias is always updated
     */
    private boolean sameSpecific(SecureAliasUpdateRequest request, HTTPTransportSecurityAlias alias) {

        // no comparison of the secure values is done; assume not same.
        return false;
    }
}
