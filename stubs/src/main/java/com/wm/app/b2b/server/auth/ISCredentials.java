// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.auth;

import com.wm.util.Values;
import com.zallador.security.jaas.login.SagCredentials;

/**
 * Credentials the host hands to its JAAS login modules: user name (and domain), password, and
 * alternatively a Kerberos ticket (with its settings), a SAML assertion or other credentials.
 */
public class ISCredentials implements SagCredentials {

    private String userName;
    private String domainName;
    private char[] password;
    private byte[] kerberosTicket;
    private Values kerberosSettings;
    private Object samlAssertion;
    private String[] otherCreds;

    public ISCredentials() {
    }

    public static ISCredentials create(String userName, char[] password) {
        ISCredentials creds = new ISCredentials();
        creds.setUserName(userName);
        creds.setPassword(password);
        return creds;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    /** The user name, prefixed with "domain\" when a domain is set. */
    @Override
    public String getQualifiedName() {
        if (userName == null || domainName == null || domainName.isEmpty()) {
            return userName;
        }
        return domainName + "\\" + userName;
    }

    @Override
    public char[] getPassword() {
        return password;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public void setKerberosTicket(byte[] kerberosTicket) {
        this.kerberosTicket = kerberosTicket;
    }

    public void setKerberosSettings(Values kerberosSettings) {
        this.kerberosSettings = kerberosSettings;
    }

    public Object getSamlAssertion() {
        return samlAssertion;
    }

    public void setSamlAssertion(Object samlAssertion) {
        this.samlAssertion = samlAssertion;
    }

    public String[] getOtherCreds() {
        return otherCreds;
    }
}
