/*
 * Reports whether the outbound destinations can be reached: CentraSite (its UDDI port and its SNMP
 * port), each registered API portal, SNMP, an SMTP server, Elasticsearch and an analytics data
 * store. checkHealth runs seven private checks in turn. Each check reads its settings and reports
 * not-configured when the key setting is blank. Otherwise it probes the host with
 * isAddressAccessible and, for some destinations, then sends an HTTP GET through
 * performHealthCheck. A refused or timed-out port becomes a warning, and any other address or HTTP
 * failure becomes an error; the payloads are gathered in call order and the states folded into one
 * overall state.
 */
package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

import com.zallador.apigateway.core.security.http.AbstractHttpClient;
import com.zallador.apigateway.core.security.http.BasicHttpClient;
import com.zallador.apigateway.core.utils.CentraSiteUtils;
import com.zallador.apigateway.managers.PortalGatewayManager;
import com.zallador.apigateway.portalgateway.model.ExternalPortal;
import com.zallador.apigateway.portalgateway.model.PortalGateway;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class DestinationsHealth extends AbstractHealthCheck {

	/** A destination that does not answer a connect within this time is reported as NOT_ACTIVE. */
	private static final int CONNECT_TIMEOUT_MILLIS = 5000;

	@Override
	public HealthResult checkHealth() {
		// The combined state starts at GREEN and is passed through HealthState.computeState with
		// each check's state in turn.
		HealthState finalState = HealthState.GREEN;
		List<CommonExternalPayload> allDestinations = new ArrayList<>();
		List<CommonExternalHealthCheck> allHealthChecks = new ArrayList<>();
		// The checks run one after another, so each unreachable port can hold up the rest for up
		// to CONNECT_TIMEOUT_MILLIS.
		allHealthChecks.add(checkCentraSite());
		allHealthChecks.add(checkCentraSiteSnmp());
		allHealthChecks.add(checkApiPortal());
		allHealthChecks.add(checkSnmp());
		allHealthChecks.add(checkEmail());
		allHealthChecks.add(checkElastic());
		allHealthChecks.add(checkAnalyticsDataStore());

		for (CommonExternalHealthCheck hc: allHealthChecks) {
			allDestinations.add(hc.getPayload());
			finalState = HealthState.computeState(finalState, hc.getState());
		}
		// Payload order matches the order the checks were added above, with CentraSite first and
		// the analytics data store last.
		HealthResult healthResult = new HealthResult(allDestinations);
		healthResult.setState(finalState);
		return healthResult;
	}

	private CommonExternalHealthCheck checkCentraSite() {
        CommonExternalHealthCheck commonExternalHealthCheck = new CommonExternalHealthCheck(DestinationType.CENTRASITE);
		String centrasiteURL = CentraSiteUtils.getCentraSiteURL();
		// A null URL is reported as not configured without any network access.
		if (null != centrasiteURL) { //CentraSite is configured
			try {
                ConfigProperties csProps = new ConfigProperties("centraSiteDestinationCommunicationConfig");
                String host = csProps.getStringValue("hostName");
                String port = csProps.getStringValue("UDDIPort");
                // A missing or non-string config value arrives as an empty string. With no scheme,
                // no default port is substituted, so a parsed port that is not positive tests name
                // resolution only.
                AddressResult addressCheckResult = isAddressAccessible(host, HealthUtils.getInt(port));
                if (addressCheckResult.isNotActive()) {
                    commonExternalHealthCheck.setWarning(addressCheckResult.getMessage());
                } else if(addressCheckResult.isError()) {
                    commonExternalHealthCheck.setError(addressCheckResult.getMessage());
                } else {
                    // The HTTP request runs only after the port answered. It uses the configured
                    // user and the password stored under the CentraSite passman handle, sent as a
                    // Basic Authorization value.
                    String user = csProps.getStringValue("userName");
                    String password = HealthUtils.getPasswordFromPassman("gateway.destination.cs.handle");
                    String basicAuthValue = HealthUtils.getBasicAuthenticationValue(user, password);
                    // Any non-empty response body from this organization path counts as success;
                    // only an empty body is flagged.
                    centrasiteURL = centrasiteURL + "/CentraSite/api/organizations/notexist";
                    String payload = performHealthCheck(centrasiteURL, basicAuthValue);
                    if (payload.isEmpty()) {
                        commonExternalHealthCheck.setError("no data for centrasite check");
                    }
                }
			} catch (AbstractHttpClient.ErrorResponse e) {
                // Only the HTTP client's ErrorResponse is caught here, and its toString becomes
                // the error text.
                commonExternalHealthCheck.setError(e.toString());
			}
		} else {
            commonExternalHealthCheck.setNotConfigured();
		}
        // Runs on every normal exit, so a response time is recorded whether the check passed,
        // warned, failed or was not configured.
        commonExternalHealthCheck.setResponseTime();
		return commonExternalHealthCheck;
	}

	private CommonExternalHealthCheck checkCentraSiteSnmp() {
        CommonExternalHealthCheck commonExternalHealthCheck = new CommonExternalHealthCheck(DestinationType.CENTRASITE, "centrasite_snmp");
        ConfigProperties csProps = new ConfigProperties("centraSiteDestinationSNMPConfig");
        String host = csProps.getStringValue("hostName");
        // The port is parsed before the host test, so it is read even when the destination is not
        // configured. This check stops at the TCP probe and sends no HTTP request.
        int port = HealthUtils.getInt(csProps.getStringValue("port"));
		if (host != null && !host.isEmpty()) {
            AddressResult addressCheckResult = isAddressAccessible(host, port);
            if (addressCheckResult.isNotActive()) {
                commonExternalHealthCheck.setWarning(addressCheckResult.getMessage());
            } else if(addressCheckResult.isError()) {
                commonExternalHealthCheck.setError(addressCheckResult.getMessage());
            }
		} else {
            commonExternalHealthCheck.setNotConfigured();
		}
        commonExternalHealthCheck.setResponseTime();
		return commonExternalHealthCheck;
	}

	private CommonExternalHealthCheck checkApiPortal() {
        CommonExternalHealthCheck commonExternalHealthCheck = new CommonExternalHealthCheck(DestinationType.API_PORTAL);
		// The portal manager is looked up from the bean registry on each call.
		PortalGatewayManager portalGatewayManager = (PortalGatewayManager) BeanConfigUtil.getInstance().getBean("portalGatewayManager");
		try {
			Collection<PortalGateway> portals = portalGatewayManager.getAllPortalGateways();
			if (portals.isEmpty()) {
                commonExternalHealthCheck.setNotConfigured();
			} else {
				// All portals report into the one check object. An exception from any portal jumps
				// to the catch below, so portals later in the collection are not probed.
				for (PortalGateway portal: portals) {
					ExternalPortal externalPortal = portal.getExternalPortal();
					String portalURL = externalPortal.getEndpointURL();
					String user = externalPortal.getEndpointUsername();
					String password = HealthUtils.getPasswordFromPassman(portal.getPassmanHandle());
					URI uri = new URI(portalURL);
					// The scheme is passed so that an endpoint URL without an explicit port, where
					// getPort returns -1, is probed on that scheme's default port.
					AddressResult addressCheckResult = isAddressAccessible(uri.getScheme(), uri.getHost(), uri.getPort());
					if (addressCheckResult.isNotActive()) {
                        commonExternalHealthCheck.setWarning(addressCheckResult.getMessage());
					} else if(addressCheckResult.isError()) {
                        commonExternalHealthCheck.setError(addressCheckResult.getMessage());
					} else {
						String basicAuthValue = HealthUtils.getBasicAuthenticationValue(user, password);
						// A ping path is appended to the portal endpoint, and an empty body is
						// treated as an error.
						portalURL = portalURL + "/abs/apirepository/ping";
						String payload = performHealthCheck(portalURL, basicAuthValue);
						if (payload.isEmpty()) {
                            commonExternalHealthCheck.setError("no data for apiportal check");
						}
					}
				}
			}
		} catch (Exception e) {
            // The broad catch turns a malformed endpoint URI, a failed lookup or an HTTP error
            // into the check's error message.
            commonExternalHealthCheck.setError(e.toString());
		}
        commonExternalHealthCheck.setResponseTime();
		return commonExternalHealthCheck;
	}

	private CommonExternalHealthCheck checkSnmp() {
        CommonExternalHealthCheck commonExternalHealthCheck = new CommonExternalHealthCheck(DestinationType.SNMP);
        ConfigProperties csProps = new ConfigProperties("snmpDestinationConfig");
        String host = csProps.getStringValue("hostName");
        // As in the CentraSite SNMP check, only TCP reachability of the configured port is tested.
        int port = HealthUtils.getInt(csProps.getStringValue("port"));
		if (host != null && !host.isEmpty()) {
            AddressResult addressCheckResult = isAddressAccessible(host, port);
            if (addressCheckResult.isNotActive()) {
                commonExternalHealthCheck.setWarning(addressCheckResult.getMessage());
			} else if (addressCheckResult.isError()) {
                commonExternalHealthCheck.setError(addressCheckResult.getMessage());
			}
		} else {
            commonExternalHealthCheck.setNotConfigured();
		}
        commonExternalHealthCheck.setResponseTime();
		return commonExternalHealthCheck;
	}

	private CommonExternalHealthCheck checkEmail() {
        CommonExternalHealthCheck commonExternalHealthCheck = new CommonExternalHealthCheck(DestinationType.EMAIL);
        ConfigProperties csProps = new ConfigProperties("emailDestinationConfig");
        String smtpHost = csProps.getStringValue("smtpServer");
        // The SMTP server is checked only for an open TCP port; no mail protocol exchange takes
        // place.
        int port = HealthUtils.getInt(csProps.getStringValue("port"));
		if (smtpHost != null && !smtpHost.isEmpty()) {
            AddressResult addressCheckResult = isAddressAccessible(smtpHost, port);
            if (addressCheckResult.isNotActive()) {
                commonExternalHealthCheck.setWarning(addressCheckResult.getMessage());
			} else if (addressCheckResult.isError()) {
                commonExternalHealthCheck.setError(addressCheckResult.getMessage());
			}
		} else {
            commonExternalHealthCheck.setNotConfigured();
		}
        commonExternalHealthCheck.setResponseTime();
		return commonExternalHealthCheck;
	}

	private CommonExternalHealthCheck checkElastic() {
        CommonExternalHealthCheck commonExternalHealthCheck = new CommonExternalHealthCheck(DestinationType.ELATSICSEARCH);
        ConfigProperties csProps = new ConfigProperties("elasticsearchDestinationConfig");
        String host = csProps.getStringValue("hostName");
        int port = HealthUtils.getInt(csProps.getStringValue("port"));
		if (host != null && !host.isEmpty()) {
            AddressResult addressCheckResult = isAddressAccessible(host, port);
            if (addressCheckResult.isNotActive()) {
                commonExternalHealthCheck.setWarning(addressCheckResult.getMessage());
			} else if (addressCheckResult.isError()) {
                commonExternalHealthCheck.setError(addressCheckResult.getMessage());
			} else {
                // Protocol and user are read only after the port answered. Without a user name no
                // password is looked up, and authString stays null.
                String prot = csProps.getStringValue("protocol");
                String user = csProps.getStringValue("userName");
				String authString = null;
				if (user != null && !user.isEmpty()) {
					String password = HealthUtils.getPasswordFromPassman("gateway.destination.elasticsearch.handle");
					authString = HealthUtils.getBasicAuthenticationValue(user, password);
				}

                String url = prot + "://" + host + ":" + port + "/_cluster/health";
                try {
                    performHealthCheck(url, authString);
                } catch (AbstractHttpClient.ErrorResponse e) {
                    commonExternalHealthCheck.setError(e.toString());
                }
			}
		} else {
            commonExternalHealthCheck.setNotConfigured();
		}
        commonExternalHealthCheck.setResponseTime();
		return commonExternalHealthCheck;
	}

    /**
     * Follows the same flow as checkElastic, but reads the analytics data store config and its own
     * passman handle for the password.
     */
    private CommonExternalHealthCheck checkAnalyticsDataStore() {
        CommonExternalHealthCheck commonExternalHealthCheck = new CommonExternalHealthCheck(DestinationType.ANALYTICS_DS);
        ConfigProperties csProps = new ConfigProperties("analyticsDataStoreDestinationConfig");
        String host = csProps.getStringValue("hostName");
        int port = HealthUtils.getInt(csProps.getStringValue("port"));
        if (host != null && !host.isEmpty()) {
            AddressResult addressCheckResult = isAddressAccessible(host, port);
            if (addressCheckResult.isNotActive()) {
                commonExternalHealthCheck.setWarning(addressCheckResult.getMessage());
            } else if (addressCheckResult.isError()) {
                commonExternalHealthCheck.setError(addressCheckResult.getMessage());
            } else {
                String prot = csProps.getStringValue("protocol");
                String user = csProps.getStringValue("userName");
                String authString = null;
                if (user != null && !user.isEmpty()) {
                    String password = HealthUtils.getPasswordFromPassman("gateway.destination.analytics.ds.handle");
                    authString = HealthUtils.getBasicAuthenticationValue(user, password);
                }

                String url = prot + "://" + host + ":" + port + "/_cluster/health";
                try {
                    performHealthCheck(url, authString);
                } catch (AbstractHttpClient.ErrorResponse e) {
                    commonExternalHealthCheck.setError(e.toString());
                }
            }
        } else {
            commonExternalHealthCheck.setNotConfigured();
        }
        commonExternalHealthCheck.setResponseTime();
        return commonExternalHealthCheck;
    }

	/**
	 * Resolves the host, then opens and closes a plain TCP socket. A refused connection
	 * (ConnectException) or a connect that times out maps to NOT_ACTIVE. Any other IOException,
	 * including an unknown host, maps to ERROR. If the port is still non-positive after the scheme
	 * default, no connection is made and only name resolution is tested.
	 */
	public AddressResult isAddressAccessible(String scheme, String host, int port) {
    	try {
			InetAddress hostAddress = InetAddress.getByName(host);
			// The scheme default applies only when the caller supplied a scheme. The two-argument
			// overload passes an empty one, so ports from config are used exactly as given.
			if (port <= 0 && !scheme.isEmpty()) {
				port = RuntimeHttpUtils.getDefaultPort(scheme);
			}
			if (port > 0) {
				Socket socket = new Socket();
				// The socket is closed straight after connecting because only reachability is
				// being tested.
				socket.connect(new InetSocketAddress(hostAddress, port), CONNECT_TIMEOUT_MILLIS);
				socket.close();
			}
			return new AddressResult(AddressResult.State.OK, "");
		} catch (ConnectException | SocketTimeoutException e) {
			// The message shows the port after any scheme default was applied.
			return new AddressResult(AddressResult.State.NOT_ACTIVE, "Port " + port + " not active");
		} catch (IOException e) {
            return new AddressResult(AddressResult.State.ERROR, e.toString());
		}
    }

	public AddressResult isAddressAccessible(String host, int port) {
		return isAddressAccessible("", host, port);
	}

	/**
	 * Sends one GET with the given Authorization value and returns the response body. The declared
	 * ErrorResponse propagates to the callers, which record it as an error.
	 */
	private String performHealthCheck(String url, String authString) throws AbstractHttpClient.ErrorResponse {
		return new BasicHttpClient()
				.getBuilder()
				.withUrl(url)
				.withHeader("Authorization", authString)
				.buildGetRequest()
				.perform()
				.getBody();
	}

	/**
	 * Holds one named configuration's properties, fetched once in the constructor.
	 */
	static class ConfigProperties {
		private Map<String, Object> properties;

		ConfigProperties(String configId) {
			properties = HealthUtils.getConfigurationProperties(configId);
		}

		/**
		 * Never returns null. A missing key or a non-String value yields an empty string, which is
		 * why callers test isEmpty to detect an unconfigured destination.
		 */
		String getStringValue(String key) {
			Object value = properties.get(key);
			return value instanceof String ? (String) value : "";
		}
	}

	/**
	 * Result of isAddressAccessible. The message is empty for OK and describes the failure for the
	 * other two states.
	 */
	static class AddressResult {
        public enum State {OK, NOT_ACTIVE, ERROR}
        private State state;
		private String message;

		public AddressResult(State state, String message) {
		    this.state = state;
	        this.message = message;
		}

		public boolean isNotActive() {
            return state == State.NOT_ACTIVE;
		}

		public boolean isError() {
            return state == State.ERROR;
		}

		public String getMessage() {
			return message;
		}
	}
}
