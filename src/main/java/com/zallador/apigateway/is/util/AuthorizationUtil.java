package com.zallador.apigateway.is.util;

import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;

import java.util.List;

public class AuthorizationUtil{

	public static final String API_GATEWAY_ADMINISTRATORS = "API-Gateway-Administrators";
	private static PGLoggingResources LOG_RES =
			new PGLoggingResources(AuthorizationUtil.class , ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	/**
	 * Authorize the user to do the curd operation on the API. Considers Administrator, Owner. Return true if authorized else
	 * false.
	 */
	public static boolean authorize(User user, String ownerUser) {

		// A null user is never authorized.
		if (user == null) {
			return false;
		}

		//Allow access to all administrators
		if (user.isAdministrator()) {
			return true;
		}

		// Group match uses List.contains, so it is exact and case-sensitive on the group name.
		List mem = user.membershipNames();
		//Allow access to users under Gateway Administrator group
		if (mem.contains(API_GATEWAY_ADMINISTRATORS)) {
			return true;
		}

		//Allow owner of the object.
		if (user.getName().equalsIgnoreCase(ownerUser)) {
			return true;
		}

		// Reached when the user is not an administrator, not in the gateway group and not the
		// owner. The owner match ignores case, and a null ownerUser never matches.
		return false;
	}

	/**
	 * Check whether user is administrator or not.
	 *
	 * Return true if user is Administrator or in the API-Gateway-Administrators group.
	 */
	public static boolean isAdministrator(User user) {

		if (user == null) {
			return false;
		}

		//Allow access to all administrators
		if (user.isAdministrator()) {
			return true;
		}

		List mem = user.membershipNames();
		//Allow access to users under Gateway Administrator group
		if (mem.contains(API_GATEWAY_ADMINISTRATORS)) {
			return true;
		}

		return false;
	}

	/**
	 * When transport info is present, anything but an "https" subprotocol (compared ignoring case)
	 * is rejected with message 0300.0166.
	 */
	public static void validateTransport(ProtocolInfoIf pi) throws BadRequestException {
		IData transport = (IData) pi.getProtocolProperty("transport");

		// Requests without transport information are not checked
		if (transport != null) {
			IDataMap idmTransport = new IDataMap(transport);
			String subprotocol = idmTransport.getAsNonEmptyString("subprotocol");

			if (!"https".equalsIgnoreCase(subprotocol)) {
				LOG_RES.logger().error("0300.0166");
				final String err = LOG_RES.newMessage("0300.0166").getMessage();
				throw new BadRequestException(err);
			}
		}
	}

    /**
     * Validate client.
     *
     * @param idata input
     * @param isHTTPSRequire is HTTPS required
     * @throws BadRequestException if HTTPS is required and the request did not use it
     */
    public static void validateClient(final IData idata, final boolean isHTTPSRequire)
        throws BadRequestException {
        final InvokeState is = InvokeState.getCurrentState();

        // Without an invoke state or protocol info, no check is made even when HTTPS is required;
        // idata is not read.
        if (is != null) {
            final ProtocolInfoIf pi = is.getProtocolInfoIf();

            if (pi != null) {

                if (isHTTPSRequire) {
                    validateTransport(pi);
                }
            }
        }
    }
}
