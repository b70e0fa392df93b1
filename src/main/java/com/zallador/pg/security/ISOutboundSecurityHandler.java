/*
 * Adds a Kerberos Authorization header to an outbound request's headers. In delegation mode the
 * GSS credential stored on the current Integration Server user is copied into the KerberosConfig
 * and used to fetch raw token bytes, which are Base64-encoded and sent as "NEGOTIATE <token>".
 * Otherwise a KerberosSettings built from the config's principal, password and service principal
 * name is handed to KerberosUtil, which returns the whole header value. Both paths use the JAAS
 * context "IS_KERBEROS_OUTBOUND", and both skip the header silently when no token comes back.
 */
package com.zallador.pg.security;

import com.zallador.client.kerberos.KerberosSettings;
import com.zallador.client.kerberos.KerberosUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.enforce.appfinders.IPV4RangeBasedAppFinder;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.HttpUtils;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.util.Base64;
import com.wm.util.Values;

import java.util.Map;

import org.apache.rampart.policy.model.KerberosConfig;
import org.apache.synapse.MessageContext;
import org.ietf.jgss.GSSCredential;

/**
 * <it>
 * This class is responsible for handling security information on outbound routes in IS.
 * This is specific to IS server and implements the {@link IOutboundISSecurityHandler}
 * interface.
 * </p>
 */
public class ISOutboundSecurityHandler implements IOutboundISSecurityHandler {

    /**
     * One logger shared by all instances, under the routing facility.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            IPV4RangeBasedAppFinder.class, ILoggerProvider.LoggingFacility.ROUTING);

    public ISOutboundSecurityHandler() {}
    
    public void sendKerberosToken(MessageContext messageContext, KerberosConfig kerberosConfig, boolean isDelegationMode)
            throws Exception {
        GSSCredential delegatedCredential = null;
        InvokeState state = InvokeState.getCurrentState();
        // In delegation mode this user's "kerberosDelegatedCredential" property supplies the
        // credential.
        User user = state.getUser();
        if (isDelegationMode) {
            // A missing delegated credential aborts with AuthorizationException instead of falling
            // back to the non-delegated path.
            if (user.getProperty("kerberosDelegatedCredential") == null)
                throw new AuthorizationException("Delegated credentials unavailable.");
            delegatedCredential = (GSSCredential) user
                    .getProperty("kerberosDelegatedCredential");
            // Stored on the config so the delegated branch reads it back through
            // getDelegationCredential.
            kerberosConfig.setDelegationCredential(delegatedCredential);
        }

        // Null here only when delegation mode is off, because delegation mode either sets a
        // non-null credential or throws.
        if (delegatedCredential == null) {
            LOG_RES.logger().debugString(
                    "GSSCredential is null so retrieving kerberos token without GSSCredentials");
            KerberosSettings kerberosSettings = new KerberosSettings();
            kerberosSettings.setJaasContext("IS_KERBEROS_OUTBOUND");
            // Service principal and principal names are trimmed on this path only.
            kerberosSettings.setServicePrincipalName(kerberosConfig.getServicePrincipalName().trim());
            // The delegation request flag is passed as the text "true" or "false".
            kerberosSettings.setRequestDelegatableToken(
                    Boolean.toString(kerberosConfig.isRequstCredentialDelegation()));
            kerberosSettings.setPrincipal(kerberosConfig.getPrincipalName().trim());
            kerberosSettings.setPassword(kerberosConfig.getPrincipalPassword());
            // Only the exact text "hostbased" selects the host-based form; every other value
            // selects the username form.
            if (kerberosConfig.getServicePrincipalNameForm()
                    .equals("hostbased")) {
                kerberosSettings.setServicePrincipalNameForm(KerberosSettings.ServicePrincipalFromTypes.HOST_BASED);
            } else {
                kerberosSettings.setServicePrincipalNameForm(KerberosSettings.ServicePrincipalFromTypes.USERNAME);
            }

            // KerberosUtil.getAuthorizationHeader takes the settings in this Values form.
            Values kerberosValues = KerberosUtil
                    .getIDataKrbSettingsFromKerberosSettings(kerberosSettings);
            String krbTicketHeader = null;
            krbTicketHeader = KerberosUtil.getAuthorizationHeader(kerberosValues);
            // With a null or empty result the request proceeds without an Authorization header and
            // no error is raised.
            if (CollectionUtils.neitherNullNorEmpty(krbTicketHeader)) {
                Map<String, String> headers = HttpUtils.getRequestHeaders(messageContext);
                headers.put("Authorization", krbTicketHeader);
            }
        } else {
            LOG_RES.logger().debugString(
                    "GSSCredential is not null so retrieving kerberos token using the GSSCredentials");
            KerberosSettings kerberosSettings = new KerberosSettings();
            kerberosSettings.setPrincipal(kerberosConfig.getPrincipalName());
            kerberosSettings.setPassword(kerberosConfig.getPrincipalPassword());
            // Returns raw token bytes rather than a header, so the header is built below.
            byte[] ticket = KerberosUtil.getKerberosToken(
                    kerberosConfig.getDelegationCredential(),
                    kerberosConfig.getServicePrincipalName(),
                    kerberosConfig.getServicePrincipalNameForm(),
                    kerberosSettings, kerberosConfig.isRequstCredentialDelegation(),
                    "IS_KERBEROS_OUTBOUND");
            if (ticket != null) {
                // The header carries the token as Base64 text.
                byte[] encoded = Base64.encode(ticket, false);
                StringBuilder sb = new StringBuilder();
                // The final value is "NEGOTIATE", one space, then the encoded token.
                sb.append("NEGOTIATE");
                sb.append(' ');
                sb.append(new String(encoded));
                // The same header name as the other branch, so either path yields a single
                // Authorization entry.
                Map<String, String> headers = HttpUtils.getRequestHeaders(messageContext);
                headers.put("Authorization", sb.toString());
            }
        }
    }

}
