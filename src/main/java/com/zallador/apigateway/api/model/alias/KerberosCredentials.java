/*
 * Carries a Kerberos client principal, client password, service principal, its name form and a
 * delegation flag as a plain Serializable bean with Swagger descriptions. equals and hashCode are
 * built over the same four fields, so instances can serve as map keys or set members as long as
 * those fields are not changed afterwards.
 */
package com.zallador.apigateway.api.model.alias;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

public class KerberosCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty(name = "clientPrincipal", value = "a unique identity to which Kerberos can assign tickets")
    private String clientPrincipal;

    /**
     * Held exactly as given; no encoding or decoding happens in this class, and the value takes
     * part in equals and hashCode.
     */
    @ApiModelProperty(name = "clientPassword", value = "Specify a base64 encoded password for the client principal")
    private String clientPassword;

    @ApiModelProperty(name = "servicePrincipal", value = "a unique identifier of a service instance")
    private String servicePrincipal;

    @ApiModelProperty(name = "servicePrincipalNameForm", value = "the format in which you want to specify the principal name of the service that is registered with the principal database")
    private ServicePrincipalNameForm servicePrincipalNameForm;

    /**
     * Left out of equals and hashCode, so two credentials that differ only in this flag compare
     * equal and share a hash.
     */
    @ApiModelProperty(name = "requestDelegateToken", value = "Boolean value whether the token needs to be delegated or not")
    private boolean requestDelegateToken;

    public String getClientPrincipal() {
        return clientPrincipal;
    }

    public void setClientPrincipal(String clientPrincipal) {
        this.clientPrincipal = clientPrincipal;
    }

    public String getClientPassword() {
        return clientPassword;
    }

    public void setClientPassword(String clientPassword) {
        this.clientPassword = clientPassword;
    }

    public String getServicePrincipal() {
        return servicePrincipal;
    }

    public void setServicePrincipal(String servicePrincipal) {
        this.servicePrincipal = servicePrincipal;
    }

    public ServicePrincipalNameForm getServicePrincipalNameForm() {
        return servicePrincipalNameForm;
    }

    public void setServicePrincipalNameForm(ServicePrincipalNameForm servicePrincipalNameForm) {
        this.servicePrincipalNameForm = servicePrincipalNameForm;
    }

    public boolean isRequestDelegateToken() {
        return requestDelegateToken;
    }

    public void setRequestDelegateToken(boolean requestDelegateToken) {
        this.requestDelegateToken = requestDelegateToken;
    }

    /**
     * Compares the three strings null-safely, treating two nulls as equal, then compares the name
     * forms by reference with ==, which also makes two null forms equal. The getClass check means
     * a subclass instance never equals a KerberosCredentials.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        KerberosCredentials that = (KerberosCredentials) o;

        if (getClientPrincipal() != null ? !getClientPrincipal().equals(that.getClientPrincipal()) : that.getClientPrincipal() != null)
            return false;
        if (getClientPassword() != null ? !getClientPassword().equals(that.getClientPassword()) : that.getClientPassword() != null)
            return false;
        if (getServicePrincipal() != null ? !getServicePrincipal().equals(that.getServicePrincipal()) : that.getServicePrincipal() != null)
            return false;
        return getServicePrincipalNameForm() == that.getServicePrincipalNameForm();

    }

    /**
     * Folds the same four fields with multiplier 31, counting null as 0; with every field null the
     * result is 0, and with only clientPrincipal set to "a" it is 97 * 31^3 = 2,889,727.
     */
    @Override
    public int hashCode() {
        int result = getClientPrincipal() != null ? getClientPrincipal().hashCode() : 0;
        result = 31 * result + (getClientPassword() != null ? getClientPassword().hashCode() : 0);
        result = 31 * result + (getServicePrincipal() != null ? getServicePrincipal().hashCode() : 0);
        result = 31 * result + (getServicePrincipalNameForm() != null ? getServicePrincipalNameForm().hashCode() : 0);
        return result;
    }
}
