/*
 * Runs an SMTP test for a gateway mail configuration: POST reads the server settings and a
 * comma-separated recipient list from the pipeline, and validates every recipient. It then builds
 * a subject and a body, clears the pipeline and passes everything to the SMTP manager's test send.
 * The inputs must be read into locals before the pipeline is cleared. The other HTTP verbs do
 * nothing.
 */
package com.zallador.apigateway.is.rest.resource.handler.configurations;

import com.zallador.apigateway.api.util.CommonUtils;
import com.zallador.apigateway.is.managers.ISSMTPManager;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.packages.PlanResourceHandler;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.Utils;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.axiom.om.util.Base64;

public class TestConfigurationResourceHandler implements IResourceHandler {

    private static final String emailRegex = "^[\\w-\\+]+(\\.[\\w]+)*@[\\w-]+(\\.[\\w]+)*(\\.[a-z]{2,})$";
    /**
     * Supplies the localized default subject and the body text.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(PlanResourceHandler.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);

    @Override
    public void handlePostRequest(IData pipeline) throws Exception {
        // Filled only with addresses that passed the pattern; it becomes the recipient list handed
        // to testMail.
        List<String> emailAddresses = new ArrayList<>();
        IDataCursor pipelineCursor = pipeline.getCursor();
        String mailHost = IDataUtil.getString(pipelineCursor, "smtpServer");
        String mailPort = IDataUtil.getString(pipelineCursor, "port");
        String from = IDataUtil.getString(pipelineCursor, "fromEmail");
        String toEmail = IDataUtil.getString(pipelineCursor, "testRecipient");
        String userName = IDataUtil.getString(pipelineCursor, "userName");
        String password = IDataUtil.getString(pipelineCursor, "password");
        String transportLevelSecurity = IDataUtil.getString(pipelineCursor, "tls");
        String truststoreAlias = IDataUtil.getString(pipelineCursor, "truststoreAlias");
		// The password may arrive Base64-encoded; it is decoded as UTF-8 so the SMTP manager gets
		// plain text.
		if (CommonUtils.isBase64Encoded(password)) {
			password = new String(Base64.decode(password), "UTF-8");
		}

        // Removing commas first means input made only of commas, such as ",,", is rejected here as
        // well as null or empty input.
        if (toEmail == null || toEmail.replace(",", "").isEmpty()) {
            throw new BadRequestException("Invalid email address");
        } else {
            String[] emailAddress = toEmail.split(",");
            for (String email : emailAddress) {
                if (Pattern.matches(emailRegex, email)) {
                    emailAddresses.add(email);
                } else {
                    throw new BadRequestException("Invalid email address");
                }
            }
        }

        // Exactly one of the two checks below assigns the subject: the configured text with
        // "@apigateway_instance" replaced by the host name, or otherwise a localized default that
        // embeds the host name.
        String subject = null;
        String logInvocationSubject =
                (String) Utils.getConfigurationPropertyValue("emailDestinationConfig", "logInvocationSubject");
        if (logInvocationSubject == null || logInvocationSubject.isEmpty()) {
            subject = LOG_RES.newMessage("0205.0359", new Object[] { Utils.getApiGWHostName() }).getMessage();
        }
        if (logInvocationSubject != null && !logInvocationSubject.isEmpty()) {
            subject = logInvocationSubject.replace("@apigateway_instance", Utils.getApiGWHostName());
        }
        // The body carries the current date and time, so each test mail can be told apart.
        LocalizedMessage msg = LOG_RES.newMessage("0205.0733", new Object[] { new Date().toString() });
        ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
        // This runs only after every input has been copied into locals, because the cleared
        // pipeline no longer holds them.
        serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
        // Any failure from the test send propagates to the caller; nothing here turns it into a
        // pipeline error response.
        ISSMTPManager.getInstance().testMail(mailHost, mailPort, subject, msg.getMessage(), from, emailAddresses,
                userName, password, transportLevelSecurity, truststoreAlias);
    }

    /**
     * Only POST does work; PUT and GET leave the pipeline untouched and DELETE always reports 0.
     */
    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
    }

    @Override
    public void handleGetRequest(IData pipeline) throws Exception {

    }

    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        return 0;
    }

}
