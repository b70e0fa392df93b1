// Stand-in for the host's Kerberos client helper (not served by any registry): only the members this project calls.
package com.zallador.client.kerberos;

import java.security.PrivilegedExceptionAction;
import java.util.Base64;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

import com.wm.util.Values;

/**
 * Gets Kerberos (SPNEGO/krb5) service tickets with Java GSS: either from a given (delegated)
 * credential, or after a JAAS login of the configured principal under the configured JAAS context.
 */
public final class KerberosUtil {

    public static final String JAAS_CONTEXT = "jaasContext";
    public static final String PRINCIPAL = "principal";
    public static final String PASSWORD = "password";
    public static final String SERVICE_PRINCIPAL = "servicePrincipal";
    public static final String SERVICE_PRINCIPAL_FORM = "servicePrincipalForm";
    public static final String REQUEST_DELEGATABLE_TOKEN = "requestDelegatableToken";

    public static final String HOST_BASED = "hostbased";
    public static final String USERNAME = "username";

    private static final String KRB5_OID = "1.2.840.113554.1.2.2";

    private KerberosUtil() {
    }

    public static Values getIDataKrbSettingsFromKerberosSettings(KerberosSettings settings) {
        Values values = new Values();
        values.putNode(JAAS_CONTEXT, settings.getJaasContext());
        values.putNode(PRINCIPAL, settings.getPrincipal());
        values.putNode(PASSWORD, settings.getPassword());
        values.putNode(SERVICE_PRINCIPAL, settings.getServicePrincipalName());
        values.putNode(SERVICE_PRINCIPAL_FORM,
                settings.getServicePrincipalNameForm() == KerberosSettings.ServicePrincipalFromTypes.HOST_BASED
                        ? HOST_BASED : USERNAME);
        values.putNode(REQUEST_DELEGATABLE_TOKEN, settings.getRequestDelegatableToken());
        return values;
    }

    /** "Negotiate <base64 ticket>" for the settings, or null when no ticket was produced. */
    public static String getAuthorizationHeader(Values settings) throws Exception {
        KerberosSettings ks = new KerberosSettings();
        ks.setPrincipal(settings.getString(PRINCIPAL));
        ks.setPassword(settings.getString(PASSWORD));
        byte[] token = getKerberosToken(null, settings.getString(SERVICE_PRINCIPAL),
                settings.getString(SERVICE_PRINCIPAL_FORM), ks,
                Boolean.parseBoolean(settings.getString(REQUEST_DELEGATABLE_TOKEN)), settings.getString(JAAS_CONTEXT));
        return token == null || token.length == 0 ? null : "Negotiate " + Base64.getEncoder().encodeToString(token);
    }

    /**
     * The first token of a krb5 security context with the service principal. With a credential it
     * is used directly; without one, the settings' principal logs in under the JAAS context and
     * the context is made as that subject.
     */
    public static byte[] getKerberosToken(GSSCredential credential, String servicePrincipal, String servicePrincipalForm,
            KerberosSettings settings, boolean requestDelegation, String jaasContext) throws Exception {
        if (credential != null) {
            return initContext(credential, servicePrincipal, servicePrincipalForm, requestDelegation);
        }
        LoginContext login = new LoginContext(jaasContext, callbacks -> {
            for (Callback cb : callbacks) {
                if (cb instanceof NameCallback) {
                    ((NameCallback) cb).setName(settings.getPrincipal());
                } else if (cb instanceof PasswordCallback) {
                    String pw = settings.getPassword();
                    ((PasswordCallback) cb).setPassword(pw == null ? new char[0] : pw.toCharArray());
                } else {
                    throw new UnsupportedCallbackException(cb);
                }
            }
        });
        login.login();
        try {
            Subject subject = login.getSubject();
            return Subject.doAs(subject, (PrivilegedExceptionAction<byte[]>) () -> initContext(null, servicePrincipal,
                    servicePrincipalForm, requestDelegation));
        } finally {
            login.logout();
        }
    }

    private static byte[] initContext(GSSCredential credential, String servicePrincipal, String form,
            boolean requestDelegation) throws GSSException {
        GSSManager manager = GSSManager.getInstance();
        Oid krb5 = new Oid(KRB5_OID);
        Oid nameType = HOST_BASED.equalsIgnoreCase(form) ? GSSName.NT_HOSTBASED_SERVICE : GSSName.NT_USER_NAME;
        GSSName server = manager.createName(servicePrincipal, nameType);
        GSSContext context = manager.createContext(server, krb5, credential, GSSContext.DEFAULT_LIFETIME);
        try {
            context.requestMutualAuth(false);
            context.requestCredDeleg(requestDelegation);
            return context.initSecContext(new byte[0], 0, 0);
        } finally {
            context.dispose();
        }
    }
}
