package com.zallador.apigateway.auth.saml;

import com.zallador.security.identity.InternalSecurityTokenService;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/**
 * A wrapper around SAG internal service {@link InternalSecurityTokenService}
 * <p>
 * It provides the SAML assertion using username or grouplist.
 *
 */
public class SAMLAssertionUtil {

    private transient InternalSecurityTokenService stsService = null;
    private transient ServiceTracker stsTracker = null;
    /**
     * Created when the class loads, so first use can block for up to two minutes while init waits
     * for the service.
     */
    private static SAMLAssertionUtil assertionUtil = new SAMLAssertionUtil();

    private SAMLAssertionUtil() {
        init();
    }

    public static SAMLAssertionUtil getInstance() {
        return assertionUtil;
    }

    private void init() {
        Bundle bundle = FrameworkUtil.getBundle(InternalSecurityTokenService.class);
        BundleContext context = bundle.getBundleContext();
        stsTracker = new ServiceTracker(context, InternalSecurityTokenService
                .class.getName(), null);
        stsTracker.open();
        try {
            // Waits at most 120000 ms. On timeout stsService stays null, and every getAssertion
            // call then throws error 1041.
            stsService = (InternalSecurityTokenService) stsTracker.waitForService(120000);
        } catch (InterruptedException e) {
            // An interrupt likewise leaves stsService null.
            JournalLogger.logError(9999, 12, new String[]{"Error Loading InternalSecurityTokenService" + Server.getErrorText(e)});
        }

    }


    /**
     * Closing the tracker does not clear stsService, and the static instance is never recreated.
     */
    public void destroy() {
        stsTracker.close();
    }

    /**
     * @param user   user name
     * @param groups user's groups
     * @return returns assertion for the user
     * @throws SagGeneralSecurityException when STS services are not available
     * @throws IOException
     */
    public String getAssertion(String user, Set<String> groups) throws SagGeneralSecurityException, IOException {

        assertAssertionService();
        // groups must not be null. An empty set issues an assertion with no groups.
        String assertion = stsService.issueAssertion(user, groups.toArray(new String[groups.size()]));
        return sanitizeAssertion(assertion);
    }

    /**
     * @param user       user name
     * @param groups     user's groups
     * @param attributes attributes added to the assertion
     * @return returns assertion for the user
     * @throws SagGeneralSecurityException when STS services are not available
     * @throws IOException
     */
    public String getAssertion(String user, Set<String> groups, Map<String, String> attributes) throws SagGeneralSecurityException, IOException {
        assertAssertionService();
        String assertion = stsService.issueAssertion(user, groups.toArray(new String[groups.size()]), null, attributes);
        return sanitizeAssertion(assertion);
    }

    private String sanitizeAssertion(String assertion) throws UnsupportedEncodingException {
        // URL-decoded first, then the exact UTF-8 XML declaration is removed and the first newline
        // anywhere is dropped. A declaration written differently stays in place.
        assertion = URLDecoder.decode(assertion, "UTF-8");
        assertion = assertion.replace(XML_PROLOG, EMPTY_STRING);
        return assertion.replaceFirst(NEWLINE, EMPTY_STRING);
    }

    private static final String XML_PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final String EMPTY_STRING = "";
    private static final String NEWLINE = "\n";

    private void assertAssertionService() throws SagGeneralSecurityException {
        if (stsService == null) {
            throw new SagGeneralSecurityException(1041, "InternalSecurityTokenService is not instantiated");
        }
    }
}
