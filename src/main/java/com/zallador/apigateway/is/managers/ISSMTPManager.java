/*
 * Sends email through an SMTP client service and saves SMTP settings through an admin settings
 * service. sendMail reads host, port, user, TLS option, truststore alias and sender from the
 * emailDestinationConfig settings and the password from the secret store, then assembles them into
 * one IData pipeline and invokes the client service. testMail builds the same kind of pipeline
 * from caller-supplied values, so a setup can be tried before it is saved. Both invoke paths first
 * create an InvokeState when the calling thread has none.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.pg.common.ISMTPManager;
import com.zallador.pg.pgmen.events.email.EmailResource;
import com.zallador.pg.pgmen.events.email.ResourceContentTypes;
import com.zallador.pg.utils.Utils;
import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ISSMTPManager implements ISMTPManager {

    /**
     * Namespace name of the service that sends the message; sendMail and testMail both invoke it
     * with the pipeline they build.
     */
    private static final String SMTP_CLIENT = "apigateway:smtpClient";

    /**
     * One shared instance, created when the class loads and reached through getInstance.
     */
    private static ISSMTPManager instance = new ISSMTPManager();

    public static ISSMTPManager getInstance() {
        return instance;
    }

    /**
     * Setting keys sent to the admin settings service by saveResourceSettings; they differ from
     * the emailDestinationConfig keys that the getters read.
     */
    public static final String SMTP_SERVER_PROP = "watt.server.smtpServer";
    public static final String SMTP_SERVER_PORT_PROP = "watt.server.smtpServerPort";
    public static final String SMTP_TLS_SETTINGS_PROP = "tlsSettings";
    public static final String SMTP_TRUSTSTORE_ALIAS = "TruststoreAlias";
    public static final String SMTP_TRUSTSTORE_ALIAS_PROP = "watt.server.smtpTrustStoreAlias";
    public static final String SMTP_ERROR_TO_MAIL_PROP = "watt.server.errorMail";
    public static final String SMTP_SERVICE_TO_MAIL_PROP = "watt.server.serviceMail";
    public static final String SMTP_CHARSET_PROP = "watt.server.email.charset";
    public static final String SMTP_FROM = "watt.server.email.from";

    public static final String SMTP_USER_NAME = "watt.server.smtp.userName";
    public static final String SMTP_PASSWORD = "watt.server.smtp.password";
    public static final String PASSWORD_CHANGED = "passwordChanged";

    public static final String SMTP_INTERNAL_EMAIL_TYPE = "internalEmail";
    public static final String SMTP_SERVICE_EMAIL_TYPE = "serviceEmail";

    public static final String SET_SETTINGS_SVC = "wm.server.admin:setSettings";
    /**
     * Pipeline field names for the SMTP client service, including those of the nested auth, secure
     * and per-attachment documents.
     */
    public static final String STR_MAIL_HOST = "mailhost";
    public static final String STR_MAIL_HOST_PORT = "mailhostPort";
    public static final String STR_MAIL_AUTH = "auth";
    public static final String STR_MAIL_USERNAME = "user";
    public static final String STR_MAIL_PASSWORD = "pass";
    public static final String STR_SECURE = "secure";
    public static final String STR_TO = "to";
    public static final String STR_SUBJECT = "subject";
    public static final String STR_FROM = "from";
    public static final String STR_BODY = "body";
    public static final String STR_ATTACHMENTS= "attachments";
    public static final String STR_TLS = "transportLayerSecurity";
    public static final String STR_TRUSTSTORE_ALIAS = "trustStoreAlias";
    public static final String STR_CONTENT = "content";
    public static final String STR_CONTENTTYPE = "contenttype";
    public static final String STR_FILENAME = "filename";
    public static final String STR_ENCODING = "encoding";
    public static final String DEFAULT_ENCODING = "base64";
    public static final String STR_CHARSET = "charset";
    public static final String DEFAULT_CHARSET = "utf8";

    /**
     * Secret-store readers shared by all calls: passmanStoreReader supplies the password used for
     * sending, and maskedPwdReader's value is what getPassword compares incoming passwords
     * against.
     */
    private static PassmanStore.PassmanStoreReader passmanStoreReader = new PassmanStore.PassmanStoreReader();
    private static PassmanStore.MaskedPwdReader maskedPwdReader = new PassmanStore.MaskedPwdReader();

    /**
     * Builds the send pipeline entirely from configuration and the secret store, so the only
     * caller inputs are subject, body, recipients and attachments.
     */
    @Override
    public void sendMail(String subject, String body, List<String> toEmailAddresses, List<EmailResource> emailResource) throws Exception {
        // Fields are inserted in order through one cursor. The port goes through String.valueOf's
        // Object overload, so a null port becomes the text "null". Recipients are joined with
        // commas, so ["a", "b"] becomes "a,b", and an empty list gives "".
        IData out = IDataFactory.create();
        IDataCursor idc = out.getCursor();
        // mailhost input
        idc.insertAfter(STR_MAIL_HOST, getSMTPHost());

        //mailport input
        idc.insertAfter(STR_MAIL_HOST_PORT, String.valueOf(getSMTPPort()));

        // auth input
        String user = getUser();
        // The auth document is added only when both the configured user name and the stored
        // password are non-empty; otherwise the pipeline has no auth field. The password comes
        // from the secret-store handle, never from configuration.
        if (user != null && !user.isEmpty()) {
            String password = passmanStoreReader.readSecret("gateway.destination.email.handle");
            if (password != null && !password.isEmpty()) {
                IData authInput = IDataFactory.create();
                IDataCursor authInputCur = authInput.getCursor();
                authInputCur.insertAfter(STR_MAIL_USERNAME, user);
                authInputCur.insertAfter(STR_MAIL_PASSWORD, password);
                idc.insertAfter(STR_MAIL_AUTH, authInput);
            }
        }

        // secure input
        idc.insertAfter(STR_SECURE, getSecureInputs(getTLSOption()));

        // to input
        idc.insertAfter(STR_TO, StringUtils.join(toEmailAddresses, ","));

        // subject input
        idc.insertAfter(STR_SUBJECT, subject);

        // from input
        idc.insertAfter(STR_FROM, getFrom());

        // attachments input
        idc.insertAfter(STR_ATTACHMENTS, getAttachments(emailResource));

        // body input
        idc.insertAfter(STR_BODY, body);

        idc.destroy();

        // A new InvokeState is created only when the thread has none; an existing state and its
        // user are left as they are.
        if (InvokeState.getCurrentState() == null) {
            InvokeState.setCurrentState(new InvokeState());
        }

        Service.doInvoke(NSName.create(SMTP_CLIENT), out);
    }

    /**
     * Turns each resource into one attachment document with its MIME type, file name, base64
     * encoding and utf8 charset, keeping the list's order. The content is the resource's input
     * stream itself, so it is not read here. Null or empty input gives a zero-length array, so the
     * attachments field is always present.
     */
    public static IData[] getAttachments(List<EmailResource> emailResources) throws IOException {
        if (emailResources == null || emailResources.isEmpty()) {
            return new IData[0];
        }
        IData[] attachments = new IData[emailResources.size()];
        int index = 0;
        for(EmailResource emailResource : emailResources) {
            IData out = IDataFactory.create();
            IDataCursor idc = out.getCursor();
            ResourceContentTypes contentType = emailResource.getContentType();
            idc.insertAfter(STR_CONTENTTYPE, contentType.getMimeType());
            idc.insertAfter(STR_CONTENT, emailResource.getDataSource().getInputStream());
            idc.insertAfter(STR_FILENAME, emailResource.getResourceName());
            idc.insertAfter(STR_ENCODING, DEFAULT_ENCODING);
            idc.insertAfter(STR_CHARSET, DEFAULT_CHARSET);
            idc.destroy();
            attachments[index] = out;
            index++;
        }
        return attachments;
    }

    /**
     * The tlsOption argument is passed through unchanged, while the truststore alias is read from
     * configuration on every call.
     */
    public IData getSecureInputs(String tlsOption) throws IOException, ServiceException {

        IData out = IDataFactory.create();
        IDataCursor idc = out.getCursor();

        idc.insertAfter(STR_TLS, tlsOption);
        idc.insertAfter(STR_TRUSTSTORE_ALIAS, getTruststoreAlias());

        idc.destroy();
        return out;
    }

    /**
     * Sends all values as one "change" action to the settings service. The user parameter becomes
     * the SMTP user name setting, while userName only names the user placed on a newly created
     * invoke state. passwordChanged is always true, so the given password is submitted every time.
     */
    @Override
    public void saveResourceSettings(String charSet, String host, String tls, String port, String user, String password, String trustStoreAlias, String internalEmail, String serviceEmail, String fromEmail, String userName) throws Exception {
        IData input = IDataFactory.create();
        IDataCursor ic = input.getCursor();

        IDataUtil.put(ic, "action", "change");
        IDataUtil.put(ic, SMTP_CHARSET_PROP, charSet);
        IDataUtil.put(ic, SMTP_SERVER_PROP, host);
        IDataUtil.put(ic, SMTP_TLS_SETTINGS_PROP, tls);
        IDataUtil.put(ic, SMTP_SERVER_PORT_PROP, port);
        IDataUtil.put(ic, SMTP_TRUSTSTORE_ALIAS_PROP, trustStoreAlias);

        IDataUtil.put(ic, SMTP_ERROR_TO_MAIL_PROP, internalEmail);
        IDataUtil.put(ic, SMTP_SERVICE_TO_MAIL_PROP, serviceEmail);
        IDataUtil.put(ic, SMTP_FROM, fromEmail);

        IDataUtil.put(ic, SMTP_USER_NAME, user);
        IDataUtil.put(ic, SMTP_PASSWORD, password);
        IDataUtil.put(ic, PASSWORD_CHANGED, true);

        // The user is set only together with a new state; if the thread already has a state, the
        // settings service runs under that state's user.
        if (InvokeState.getCurrentState() == null) {
            InvokeState.setCurrentState(new InvokeState());
            InvokeState.setCurrentUser(new User(userName));
        }

        Service.doInvoke(NSName.create(SET_SETTINGS_SVC), input);
    }

    /**
     * Each getter reads emailDestinationConfig on every call; nothing is cached here.
     */
    public String getSMTPHost() {
        return (String)Utils.getConfigurationPropertyValue("emailDestinationConfig", "smtpServer");
    }

    public String getSMTPPort() {
        return (String)Utils.getConfigurationPropertyValue("emailDestinationConfig", "port");
    }

    public String getUser() {
        return (String)Utils.getConfigurationPropertyValue("emailDestinationConfig", "userName");
    }

    /**
     * When the incoming value equals the masked reader's value for the destination handle, the
     * stored secret is returned instead. Any other value, such as a newly typed password, is
     * returned unchanged.
     */
    public String getPassword(String incomingPassword) throws Exception {
        String passwordHandle = "gateway.destination.email.handle";
        if (maskedPwdReader.readSecret(passwordHandle).equals(incomingPassword)) {
            return passmanStoreReader.readSecret(passwordHandle);
        }
        return incomingPassword;
    }

    public String getCharSet() {
        return (String)Utils.getConfigurationPropertyValue("emailDestinationConfig", "defaultEmailCharset");
    }

    public String getTLSOption() {
        return (String)Utils.getConfigurationPropertyValue("emailDestinationConfig", "tls");
    }

    public String getTruststoreAlias() {
        return (String)Utils.getConfigurationPropertyValue("emailDestinationConfig", "truststoreAlias");
    }

    /**
     * Reads the same key as getCharSet.
     */
    public String getDefaultCharSet() {
        return (String)Utils.getConfigurationPropertyValue("emailDestinationConfig", "defaultEmailCharset");
    }

    /**
     * Uses the configured sender, or, when that is null or empty, "APIGateway@" plus the local
     * host name, so host "gw01" gives "APIGateway@gw01". If the host lookup throws anything, the
     * sender becomes an empty string.
     */
    private String getFrom() {
        String fromAddr = (String)Utils.getConfigurationPropertyValue("emailDestinationConfig", "fromEmail");
        if (StringUtils.isEmpty(fromAddr)) {
            try {
                fromAddr = "APIGateway@" + InetAddress.getLocalHost().getHostName();
            } catch (Throwable t) {
                fromAddr = "";
            }
        }
        return fromAddr;
    }

    /**
     * Sends using only the caller's values, with no configuration reads and no attachments.
     */
    public void testMail(String smtpHost, String smtpPort, String subject, String body, String from, List<String> toEmailAddresses, String userName, String password, String transportLevelSecurity, String truststoreAlias) throws Exception {
        IData out = IDataFactory.create();
        IDataCursor idc = out.getCursor();
        // mailhost input
        idc.insertAfter(STR_MAIL_HOST, smtpHost);

        //mailport input
        idc.insertAfter(STR_MAIL_HOST_PORT, String.valueOf(smtpPort));

        // auth input
        if (userName != null && !userName.isEmpty()) {
            // Passing the password through getPassword means a masked value sent back by a client
            // is replaced by the stored secret before it is used.
            String incomingPassword = getPassword(password);
            if (incomingPassword != null && !incomingPassword.isEmpty()) {
                IData authInput = IDataFactory.create();
                IDataCursor authInputCur = authInput.getCursor();
                authInputCur.insertAfter(STR_MAIL_USERNAME, userName);
                authInputCur.insertAfter(STR_MAIL_PASSWORD, incomingPassword);
                idc.insertAfter(STR_MAIL_AUTH, authInput);
            }
        }

        // subject input
        idc.insertAfter(STR_SUBJECT, subject);

        // body input
        idc.insertAfter(STR_BODY, body);

        // from input
        idc.insertAfter(STR_FROM, from);

        // to input
        idc.insertAfter(STR_TO, StringUtils.join(toEmailAddresses, ","));

        // The secure document is built inline from the given TLS option and alias, because
        // getSecureInputs would read the alias from configuration.
        IData securityData = IDataFactory.create();
        IDataCursor securityIdc = securityData.getCursor();
        securityIdc.insertAfter(STR_TLS, transportLevelSecurity);
        securityIdc.insertAfter(STR_TRUSTSTORE_ALIAS, truststoreAlias);
        securityIdc.destroy();
        idc.insertAfter(STR_SECURE, securityData);

        idc.destroy();

        if (InvokeState.getCurrentState() == null) {
            InvokeState.setCurrentState(new InvokeState());
        }
        Service.doInvoke(NSName.create(SMTP_CLIENT), out);
    }
}
