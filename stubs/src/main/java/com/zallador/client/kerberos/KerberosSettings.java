// Stand-in for the host's Kerberos client settings (not served by any registry): only the members this project calls.
package com.zallador.client.kerberos;

/** What a Kerberos client login needs: JAAS context, client principal and password, service principal. */
public class KerberosSettings {

    public enum ServicePrincipalFromTypes {
        HOST_BASED, USERNAME
    }

    private String jaasContext;
    private String principal;
    private String password;
    private String servicePrincipalName;
    private ServicePrincipalFromTypes servicePrincipalNameForm = ServicePrincipalFromTypes.USERNAME;
    private String requestDelegatableToken = "false";

    public String getJaasContext() {
        return jaasContext;
    }

    public void setJaasContext(String jaasContext) {
        this.jaasContext = jaasContext;
    }

    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getServicePrincipalName() {
        return servicePrincipalName;
    }

    public void setServicePrincipalName(String servicePrincipalName) {
        this.servicePrincipalName = servicePrincipalName;
    }

    public ServicePrincipalFromTypes getServicePrincipalNameForm() {
        return servicePrincipalNameForm;
    }

    public void setServicePrincipalNameForm(ServicePrincipalFromTypes servicePrincipalNameForm) {
        this.servicePrincipalNameForm = servicePrincipalNameForm;
    }

    public String getRequestDelegatableToken() {
        return requestDelegatableToken;
    }

    public void setRequestDelegatableToken(String requestDelegatableToken) {
        this.requestDelegatableToken = requestDelegatableToken;
    }
}
