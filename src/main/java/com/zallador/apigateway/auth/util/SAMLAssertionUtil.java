/*
 * Issues SAML assertions through an OSGi-registered internal security token service and returns
 * them as bare XML fragments. One instance is created when the class loads, and its constructor
 * opens a service tracker and blocks until the service appears. Both getAssertion variants first
 * check that the service was found. They then issue an assertion for a user and their groups, and
 * clean it up in sanitizeAssertion. destroy closes the tracker.
 */
package com.zallador.apigateway.auth.util;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.security.identity.InternalSecurityTokenService;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.wm.app.b2b.server.Server;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

public class SAMLAssertionUtil {
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(SAMLAssertionUtil.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	private static final ILogger logger = LOG_RES.logger();

	private static final String EMPTY_STRING = "";
	private static final String NEWLINE = "\n";

	private transient InternalSecurityTokenService stsService = null;
	private transient ServiceTracker stsTracker = null;
	/**
	 * Because this runs during class initialization, the first reference to the class can block
	 * for up to the two-minute wait in init.
	 */
	private static SAMLAssertionUtil assertionUtil = new SAMLAssertionUtil();

	private SAMLAssertionUtil() {
		init();
	}

	public static SAMLAssertionUtil getInstance() {
		return assertionUtil;
	}

	private void init() {
		// The bundle that loaded the service interface supplies the context used to look up
		// registered services.
		Bundle bundle = FrameworkUtil.getBundle(InternalSecurityTokenService.class);
		BundleContext context = bundle.getBundleContext();
		// With a null customizer the tracker uses its default handling for services registered
		// under the interface name.
		stsTracker = new ServiceTracker(context, InternalSecurityTokenService.class.getName(), null);
		stsTracker.open();
		// Wait up to two minutes for the security token service
		try {
			// On timeout waitForService returns null; the field stays null and every getAssertion
			// call then fails in assertAssertionService.
			stsService = (InternalSecurityTokenService) stsTracker.waitForService(120000);
		} catch (InterruptedException e) {
			logger.error("0004.8889", new String[] { "Error Loading InternalSecurityTokenService" + Server.getErrorText(e) });
		}
	}

	public void destroy() {
		stsTracker.close();
	}

	public String getAssertion(String user, Set<String> groups) throws SagGeneralSecurityException, IOException {
		assertAssertionService();
		// Groups are copied into an array sized to the set, so a null set fails with
		// NullPointerException before anything is issued.
		String assertion = stsService.issueAssertion(user, groups.toArray(new String[groups.size()]));
		return sanitizeAssertion(assertion);
	}

	public String getAssertion(String user, Set<String> groups, Map<String, String> attributes) throws SagGeneralSecurityException, IOException {
		assertAssertionService();
		// The third argument is always passed as null, and the attributes map is forwarded as
		// given.
		String assertion = stsService.issueAssertion(user, groups.toArray(new String[groups.size()]), null, attributes);
		return sanitizeAssertion(assertion);
	}

	private String sanitizeAssertion(String assertion) throws UnsupportedEncodingException {
		// Percent escapes are decoded and every '+' becomes a space, for example "%3Cx%3E+a"
		// becomes "<x> a".
		assertion = URLDecoder.decode(assertion, "UTF-8"); //$NON-NLS-1$
		// Only this exact prolog text is removed, and every copy of it goes.
		assertion = assertion.replace(XML_PROLOG, EMPTY_STRING);
		// Removes only the first line feed, for example "<?xml ...?>\n<Assertion>" becomes
		// "<Assertion>" after the prolog is stripped.
		return assertion.replaceFirst(NEWLINE, EMPTY_STRING);
	}

	private void assertAssertionService() throws SagGeneralSecurityException {
		if (stsService == null) {
			// Both getAssertion variants rely on this check, which fails with code 1041 instead of
			// throwing NullPointerException.
			throw new SagGeneralSecurityException(1041, "InternalSecurityTokenService is not instantiated");
		}
	}
	private static final String XML_PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"; //$NON-NLS-1$
}
