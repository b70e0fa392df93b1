/*
 * Declares the mail operations: sending a message with a subject, body, recipient list and a list
 * of email resources; saving the SMTP resource settings in one call and reading them back one by
 * one (host, port, user, password, character set, TLS option, trust store alias, default character
 * set); building secure inputs as IData for a TLS option; and sending a test mail with every
 * setting passed in directly.
 */
package com.zallador.pg.common;

import com.zallador.pg.pgmen.events.email.EmailResource;
import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import java.io.IOException;
import java.util.List;

/**
 * Implemented by ISSMTPManager.
 */
public interface ISMTPManager {

    void sendMail(String subject, String body, List<String> toEmailAddresses, List<EmailResource> emailResource) throws Exception;

    IData getSecureInputs(String tlsOption) throws IOException, ServiceException;

    void saveResourceSettings(String charSet, String host, String tls, String port, String user, String password, String trustStoreAlias, String internalEmail, String serviceEmail, String fromEmail, String userName) throws Exception;

    String getSMTPHost();

    String getSMTPPort();

    String getUser();

    String getPassword(String incomingPassword) throws Exception;

    String getCharSet();

    String getTLSOption();

    String getTruststoreAlias();

    String getDefaultCharSet();

    void testMail(String smtpHost, String smtpPort, String subject, String body, String from, List<String> toEmailAddresses, String userName, String password, String transportLevelSecurity, String truststoreAlias) throws Exception;
}
