/*
 * Fills the Kerberos section of a Rampart configuration for outbound SOAP calls, through one
 * shared instance that overrides three of the ISOAPAuthTypeHandler hooks. handleNew takes the
 * principal password from a named password handle. handleIncomingHttpAuthHeader copies the user
 * and password from the caller's Authorization header. handleDelegation installs a delegated
 * GSSCredential that getKerberosDelegatedCred recovers from the WS-Security receive results. The
 * remaining hooks keep the interface's empty defaults.
 */
package com.zallador.pg.authmode.handlers;

import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.UsernamePassword;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.rampart.policy.model.RampartConfig;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.handler.WSHandlerResult;
import org.ietf.jgss.GSSCredential;

/**
 * This class is a singleton and it is used to handle kerberos authentication when SOAP is being used.
 */
public final class KerberosMessageOutboundHandler implements ISOAPAuthTypeHandler {


    public static final int INT  = 0;
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(KerberosMessageOutboundHandler.class,ILoggerProvider.LoggingFacility.ROUTING);
    private static final PGLogger logger = LOG_RES.logger();
    /**
     * Created once at class initialization and returned by getInstance; the field shares the
     * class's name.
     */
    private static KerberosMessageOutboundHandler KerberosMessageOutboundHandler = new KerberosMessageOutboundHandler();

    /**
    * Private Constructor.
    */
    private KerberosMessageOutboundHandler() {
    }

    /**
     * This method is the only way of accessing KerberosMessageOutboundHandler object.
     * @return KerberosMessageOutboundHandler
     */
    public static KerberosMessageOutboundHandler getInstance() {
        return KerberosMessageOutboundHandler;
    }

    @Override
    public void handleNew(MessageContext synCtx, RampartConfig rampartConfig, String pwdHandleName)
            throws Exception {

        //get password from password handle
        IPasswordManager passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
        // A null or empty password leaves any principal password already in the Kerberos config
        // untouched.
        String password = passman.retrievePassword(pwdHandleName);
        if (StringUtils.isNotEmpty(password)) {
            rampartConfig.getKerberosConfig().setPrincipalPassword(password);
        }
    }
    @Override
    public void handleIncomingHttpAuthHeader(MessageContext synCtx, RampartConfig rampartConfig) throws Exception {
        logger.debug("0104.0065");
        String sAuth = HttpUtils.getAuthorizationHeader(synCtx);
        // Falls back to the header stored in the INCOMING_AUTHORIZATION_HEADER property when
        // HttpUtils finds none on the message.
        if (StringUtils.isEmpty(sAuth)) {
            sAuth = (String)synCtx.getProperty("INCOMING_AUTHORIZATION_HEADER");
        }
        // Without credentials the response is marked 401 before BadRequestException aborts the
        // call.
        if (sAuth==null || sAuth.isEmpty()) {
            HttpUtils.setErrorCode(synCtx, 401);
            throw new BadRequestException("0104.0079");
        }
        // set the principalName and password as it came in the authorization header.
        UsernamePassword userAndPassword = HttpUtils.getUserAndPassword(sAuth);
        // A header that HttpUtils cannot split into user and password is ignored without error,
        // leaving the config's principal unchanged.
        if(userAndPassword!=null){
            rampartConfig.getKerberosConfig().setPrincipalName(userAndPassword.getUserName());
            rampartConfig.getKerberosConfig().setPrincipalPassword(userAndPassword.getPassword());
        }
    }

    @Override
    public void handleDelegation(MessageContext synCtx, RampartConfig rampartConfig, String pwdHandleName) throws Exception {
        logger.debug("0104.0066");
        // retrieve the delegate credentials and set it in to rampart config.
        GSSCredential delegatedCredentials = getKerberosDelegatedCred(synCtx);
        // Delegation requires a credential from the inbound security results; without one a
        // SynapseException ends processing before any password is read.
        if (delegatedCredentials == null){
            throw new SynapseException("Delegated credentials unavailable.");
        }
        rampartConfig.getKerberosConfig().setDelegationCredential(delegatedCredentials);
        //get password from password handle
        IPasswordManager passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
        // The password from the handle is applied after the delegation credential and, as in
        // handleNew, only when non-empty.
        String password = passman.retrievePassword(pwdHandleName);
        if (StringUtils.isNotEmpty(password)) {
            rampartConfig.getKerberosConfig().setPrincipalPassword(password);
        }
    }

    /**
     * Utility method to get the delegate GSSCredential from the msgCtx
     * @param msgCtx the message context
     * @return GSSCredential
     */
    public static GSSCredential getKerberosDelegatedCred(MessageContext msgCtx) {
        // Works only for Axis2-backed Synapse contexts, since the cast below throws
        // ClassCastException for any other MessageContext; returns null when no matching result
        // exists.
        GSSCredential delegatedCredentials = null;
        // casting msgCtx to axis2Message Context
        org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext) msgCtx).getAxis2MessageContext();
        // When the property is absent, the search loop sees an empty list and null is returned.
        List<WSHandlerResult> handlerResults = (List) axis2MC.getProperty("RECV_RESULTS");
        List<WSSecurityEngineResult> wssResults = new ArrayList<WSSecurityEngineResult>();
        if (handlerResults != null) {
            for (WSHandlerResult result : handlerResults) {
                List<WSSecurityEngineResult> wsSecEngineResults = result.getResults();
                wssResults.addAll(wsSecEngineResults);
            }
        }
        // extract the delegated credentials from the wssResults.
        for (WSSecurityEngineResult wsSecEngineResult : wssResults) {
            // Every result whose action is 4096 overwrites the credential, so the last match
            // across all handler results wins.
            Integer actInt = (Integer) wsSecEngineResult.get("action");
            if (actInt == 4096) {
                delegatedCredentials = (GSSCredential) wsSecEngineResult.get("delegation-credential");
            }
        }
        return delegatedCredentials;

    }
}
