/*
 * Fetches user information for a username and password from one fixed URL. It sends a GET with
 * Basic authentication through the shared Jersey client and logs the status and every response
 * header. On status 200 it parses the JSON body with Gson, then follows integration, serviceData
 * and userInfo to the result. A missing URL or client, any other status, or an encoding or
 * processing error gives null instead.
 */
package com.zallador.apigateway.auth.saml;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/**
 * client to get Assertion from IC.
 *
 */
public class ICSAMLAssertionIssuer {

    private String icURL = null;

    /**
     * A null URL only logs an error, leaving icURL null so every later getSAMLAssertion call
     * returns null.
     */
    public ICSAMLAssertionIssuer(String url) {
        if (url != null) {
            icURL = url;

            JournalLogger.logDebug(9999, 12, new String[]{"IC request URL for getting assertion is:  " + icURL});
        } else
            JournalLogger.logError(9999, 12, new String[]{"Invalid IC URL"});
    }

    /**
     * This method is responsible for communicating with IC server to get the user information.
     *
     * @param userName represents username.
     * @param password represents password.
     * @return the user information received from IC, or null on failure.
     */
    public UserInfo getSAMLAssertion(String userName, String password) {
        try {

            JournalLogger.logDebug(9999, 12, new String[]{"The username used to communication with IC is: " + userName});

            Client client = ClientConnection.getClient();

            // Checked after getClient, so the shared client is built even when no URL was set.
            if (icURL == null) {
                JournalLogger.logError(9999, 12, new String[]{"Exception occurred while IC communication:  icURL is NULL"});
                return null;
            }

            if (client == null)
                return null;
            WebTarget webTarget = client.target(icURL);
            // For example, "alice:secret" encodes to "YWnuV9J4s8TsmmC0", which is sent as "Basic
            // YWxpY2U6c2VjcmV0".
            String authString = userName + ":" + password;
            // The credentials are joined with a colon and encoded from UTF-8 bytes. For example,
            // user bob with password pw gives "bob:pw" before encoding.
            byte[] authEncBytes = Base64.getEncoder().encode(authString.getBytes("UTF-8"));
            String authStringEnc = new String(authEncBytes, "UTF-8");
            Invocation.Builder invocationBuilder = webTarget.request().header("Test-SAML", "apigateway").header(HttpHeaders.CONTENT_TYPE, "application/json").header(HttpHeaders.AUTHORIZATION, "Basic " + authStringEnc);
            Response response = invocationBuilder.get();
            JournalLogger.logInfo(9999, 12, new String[]{"Communication status to retrieve assertion from IC is: " + response.getStatus()});
            JournalLogger.logDebug(9999, 12, new String[]{"Headers recieved from IC for retreive assertion request: "});
            for (Map.Entry<String, List<String>> entry : response.getStringHeaders().entrySet()) {
                JournalLogger.logDebug(9999, 12, new String[]{"\t" + entry.getKey() + ": "});
                for (String value : entry.getValue()) {
                    JournalLogger.logDebug(9999, 12, new String[]{value});
                }
            }

            // Only exactly 200 is success. Other 2xx codes such as 201 or 204 also return null.
            if (response.getStatus() != 200) {
                JournalLogger.logError(9999, 12, new String[]{"Exception occurred while IC communication"});
                JournalLogger.logDebug(9999, 12, new String[]{"Exception occurred while IC communication" + response.readEntity(String.class)});
                return null;
            }

            JournalLogger.logInfo(9999, 12, new String[]{"Communication to retrieve assertion from IC is success."});
            Gson gson = new GsonBuilder().create();
            AssertionModel template = gson.fromJson(response.readEntity(String.class), AssertionModel.class);
            // A missing integration or serviceData object, or malformed JSON, throws an exception
            // that this catch does not handle. The caller in the cloud login module catches
            // Exception and turns it into null.
            return template.getIntegration().getServiceData().getUserInfo();

        } catch (UnsupportedEncodingException | ProcessingException exe) {
            JournalLogger.logError(9999, 12, new String[]{"Processing Exception while IC communication: " + Server.getErrorText(exe)});
            return null;
        }

    }

}
