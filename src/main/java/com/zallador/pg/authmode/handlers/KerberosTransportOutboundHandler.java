/*
 * Prepares the Kerberos settings of an HTTPTransportSecurityOutboundConfig and triggers token
 * sending for outbound HTTP calls, through one shared instance. New and delegation modes take the
 * principal password from a password handle. Incoming mode takes the user and password from the
 * caller's Authorization header. Each of these three then calls sendKerberosToken on the
 * OutboundSecurityISHandler bean, passing true only for delegation. Incoming-Kerberos mode sends
 * nothing and only places the caller's header into the request headers.
 */
package com.zallador.pg.authmode.handlers;

import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IOutboundISSecurityHandler;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.UsernamePassword;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

/**
 * This class is a singleton and it is used to handle kerberos authentication on the HTTP transport.
 */
public final class KerberosTransportOutboundHandler implements IHttpAuthModeHandler {


    private static final PGLoggingResources LOG_RES = new PGLoggingResources(KerberosTransportOutboundHandler.class,ILoggerProvider.LoggingFacility.ROUTING);
    private static final PGLogger logger = LOG_RES.logger();
    /**
     * Single instance built at class initialization and handed out by getInstance.
     */
    private static KerberosTransportOutboundHandler kerberosTransportOutboundHandler = new KerberosTransportOutboundHandler();

    /**
    * Private Constructor.
    */
    private KerberosTransportOutboundHandler() {
    }

    /**
     * This method is the only way of accessing KerberosTransportOutboundHandler object.
     * @return KerberosTransportOutboundHandler
     */
    public static KerberosTransportOutboundHandler getInstance() {
        return kerberosTransportOutboundHandler;
    }


    @Override
    public void handleNewMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config, String pwdHandleName)
            throws Exception {
        logger.debug("0104.0047");
        //get password from password handle
        IPasswordManager passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
        String password = passman.retrievePassword(pwdHandleName);
        // Unlike the SOAP handler, the password is set even when null or empty, overwriting any
        // configured value.
        config.getKerberosConfig().setPrincipalPassword(password);

        IOutboundISSecurityHandler handler = (IOutboundISSecurityHandler) BeanConfigUtil.getInstance()
            .getBean("OutboundSecurityISHandler");

        // false requests a non-delegated token; the call comes only after the password is in
        // place, since the token uses the same Kerberos config.
        handler.sendKerberosToken(synCtx, config.getKerberosConfig(), false);
    }

    @Override
    public void handleDelegationMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config, String pwdHandleName)
            throws Exception {
        logger.debug("0104.0049");
        IOutboundISSecurityHandler handler = (IOutboundISSecurityHandler) BeanConfigUtil.getInstance()
            .getBean("OutboundSecurityISHandler");

        //get password from password handle
        IPasswordManager passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
        String password = passman.retrievePassword(pwdHandleName);
        config.getKerberosConfig().setPrincipalPassword(password);

        // true requests delegation; the password is set first because the token is built from the
        // same Kerberos config.
        handler.sendKerberosToken(synCtx, config.getKerberosConfig(), true);
    }

    @Override
    public void handleIncomingMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config)
            throws Exception {
        logger.debug("0104.0048");
        String authHeader = HttpUtils.getAuthorizationHeader(synCtx);
        // Falls back to the INCOMING_AUTHORIZATION_HEADER property; a blank value, whitespace-only
        // included, gives 401 and BadRequestException.
        if (StringUtils.isEmpty(authHeader)) {
            authHeader = (String)synCtx.getProperty("INCOMING_AUTHORIZATION_HEADER");
        }
        boolean credentialsPassed = StringUtils.isNotBlank(authHeader);
        if (!credentialsPassed) {
            HttpUtils.setErrorCode(synCtx, 401);
            throw new BadRequestException("0104.0079");
        }
        Map<String, String> headers = HttpUtils.getRequestHeaders(synCtx);
        // The Authorization entry is removed from the request header map before the token is sent;
        // the header text already read into authHeader is still parsed below.
        HttpUtils.removeHeader(headers, "Authorization");
        // set the principalName and password as it came in the authorization header.
        UsernamePassword userAndPassword = HttpUtils.getUserAndPassword(authHeader);
        if(userAndPassword!=null){
            config.getKerberosConfig().setPrincipalName(userAndPassword.getUserName());
            config.getKerberosConfig().setPrincipalPassword(userAndPassword.getPassword());
        }

        IOutboundISSecurityHandler handler = (IOutboundISSecurityHandler) BeanConfigUtil.getInstance()
            .getBean("OutboundSecurityISHandler");

        // Any failure sending the token becomes a 401 with BadRequestException wrapping the cause,
        // whereas the new and delegation modes let such failures propagate as thrown.
        try{
            handler.sendKerberosToken(synCtx, config.getKerberosConfig(), false);
        }catch(Exception exception){
            HttpUtils.setErrorCode(synCtx, 401);
            throw new BadRequestException("0104.0079",exception);
        }
    }

    @Override
    public void handleIncomingKerberosMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config) throws Exception {
        String authHeader = HttpUtils.getAuthorizationHeader(synCtx);
        if (StringUtils.isEmpty(authHeader)) {
            authHeader = (String)synCtx.getProperty("INCOMING_AUTHORIZATION_HEADER");
        }
        boolean credentialsPassed = StringUtils.isNotBlank(authHeader);
        if (!credentialsPassed) {
            HttpUtils.setErrorCode(synCtx, 401);
            throw new BadRequestException("0104.0079");
        }
        // Puts the resolved header, even one taken from the property, into the request headers
        // under Authorization; no token is sent in this mode.
        HttpUtils.getRequestHeaders(synCtx).put("Authorization", authHeader);
    }

}
