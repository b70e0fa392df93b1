/*
 * Applies the port definitions found under apigw.ports in the configuration document to the
 * server, one entry at a time. For each entry, update looks up the current listener through
 * ConfigurationUtils.getPorts and validates the requested enabled and primary flags and access
 * types against the stored ones. processRequest then updates or creates the listener, disables or
 * enables it and marks it primary. Next the effective listener key, renamed if newlistenerKey is
 * set, gets its service access mode and IP access mode applied. The keys handled are written back
 * into the configuration document as ports_ids, and any thrown exception ends the loop for the
 * remaining entries.
 */
package com.zallador.apigateway.config.updaters;

import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.config.IConfigurationUpdater;
import com.zallador.apigateway.config.utils.ConfigurationUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PortsUpdater implements IConfigurationUpdater {

	@Override
	public void update(ConfigurationContext context) throws Exception {

		// Without a configuration document there is no ports list to read and nowhere to write
		// ports_ids.
		if (context.getApiGatewayConfigIData() == null) {
			return;
		}
		List<IData> portsList = getPortsList(context);

		// Returning here means no ports_ids key is written at all for an absent or empty list.
		if (CollectionUtils.eitherNullOrEmpty(portsList)) {
			logger.debugString(() -> "Ports list is empty to process");
			return;
		}

		List<String> ids = new ArrayList<>();
		for (IData port : portsList) {
			logger.debugString(() -> "Processing port - " + port);
			IDataCursor portCursor = port.getCursor();

			String listenerKey = IDataUtil.getString(portCursor, "listenerKey");
			String ipAccessType = getIpAccessType(port);
			String accessMode = getAccessMode(port);
			String pkg = IDataUtil.getString(portCursor, "pkg");
			IData originalPortDetails = null;
			// The existing listener is looked up only when the entry names a key; an entry without
			// a key is always treated as a new port and created.
			if (CollectionUtils.neitherNullNorEmpty(listenerKey)) {
				originalPortDetails = ConfigurationUtils.getPorts(listenerKey, pkg);
			}

			if (originalPortDetails != null) {
				String message = IDataUtil.getString(originalPortDetails.getCursor(), "message");
				// An unknown key comes back as a document with this message, not as null, so it is
				// turned into "no existing port" and the entry falls through to creation. If the
				// request's $path names this same key, the caller addressed a specific port that
				// does not exist, so NotFoundException is thrown instead of creating one.
				if (CollectionUtils.neitherNullNorEmpty(message)
						&& "No listener defined for specified key".equalsIgnoreCase(message)) {

					logger.debug("0013.8889",
							new Object[] { "Port - " + listenerKey + " is not available" });
					originalPortDetails = null;
					String path = IDataUtil.getString(context.getApiGatewayConfigIData().getCursor(), "$path");
					if (CollectionUtils.neitherNullNorEmpty(path) && path.equalsIgnoreCase(listenerKey)) {
						throw new NotFoundException("Port - " + path + " not found");
					}
				}
			}

			// For a new port both stored flags stay false, so processRequest never issues a
			// disable for it.
			boolean enableFromDb = false;
			boolean primaryFromDb = false;
			if (originalPortDetails != null) {

				enableFromDb = IDataUtil.getBoolean(originalPortDetails.getCursor(), "enabled", false);
				primaryFromDb = IDataUtil.getBoolean(originalPortDetails.getCursor(), "primary", false);
			}

			boolean enableFromRequest = IDataUtil.getBoolean(portCursor, "enabled", false);

			boolean primaryFromRequest = IDataUtil.getBoolean(portCursor, "primary", false);

			// Only existing ports are validated; new ports skip the flag rules and the access-mode
			// value checks.
			if (originalPortDetails != null) {
				validateRequest(listenerKey, enableFromDb, primaryFromDb, enableFromRequest, primaryFromRequest, port);
			}

			processRequest(port, listenerKey, pkg, originalPortDetails, enableFromDb, enableFromRequest,
					primaryFromRequest);

			// With no key in the request, the key is re-read from the port document, where
			// processRequest also looks for it after the creation request.
			if (!CollectionUtils.neitherNullNorEmpty(listenerKey)) {
				listenerKey = IDataUtil.getString(port.getCursor(), "listenerKey");
			}
			// A rename through newlistenerKey is applied before the access modes, so they are set
			// on the listener's new key.
			listenerKey = checkIfListenerKeyChanged(port, listenerKey);
			processAccessMode(listenerKey, pkg, accessMode, getServicesList(port));
			processIpAccessMode(listenerKey, pkg, ipAccessType, getHostsList(port));
			// ids holds the final key of each processed port, in list order.
			ids.add(listenerKey);
		}
		IDataUtil.put(context.getApiGatewayConfigIData().getCursor(), "ports_ids", ids);

	}

	/**
	 * A null access mode is only logged; the update is still sent with null. The response reports
	 * failure through a non-blank error field, which becomes a BadRequestException carrying the
	 * response message; an error of only spaces counts as success because of the trim.
	 */
	private void processAccessMode(String listenerKey, String pkg, String accessMode, String[] servicesList) {
		if (accessMode == null) {
			logger.debugString(() -> "Access Mode not specified for port - " + listenerKey + "pkg - " + pkg);			
		}
		logger.debugString(() -> "Updating access mode for port -" + listenerKey + ", pkg - " + pkg + ", accessMode - "
				+ accessMode + ", servicesList -"
				+ (servicesList != null ? Arrays.asList(servicesList) : "No Services Specified"));

		IData accessModeResponse = ConfigurationUtils.updateAccessMode(listenerKey, pkg, accessMode, servicesList);
		String error = IDataUtil.getString(accessModeResponse.getCursor(), "error");
		String message = IDataUtil.getString(accessModeResponse.getCursor(), "message");
		if (error != null && error.trim().length() > 0) {
			logger.warnString("Access Mode Update failed for port " + listenerKey + " failed.");
			throw new BadRequestException(message);
		}

		logger.debugString(
				() -> "Updated access mode for port - " + listenerKey + ", pkg - " + pkg + ", accesMode - " + accessMode);
	}
	
	/**
	 * Mirrors processAccessMode for the IP access type and hosts list, with the same blank-error
	 * rule and the same BadRequestException on failure.
	 */
	private void processIpAccessMode(String listenerKey, String pkg, String ipAccessMode, String[] hostsList) {
		if (ipAccessMode == null) {
			logger.debugString(() -> "IP Access Mode not specified for port - " + listenerKey + "pkg - " + pkg);	
		}	
		logger.debugString(() -> "Updating IP access mode for port -" + listenerKey + ", pkg - " + pkg + ", ipAccessMode - "
				+ ipAccessMode + ", hostsList -"
				+ (hostsList != null ? Arrays.asList(hostsList) : "No hosts Specified"));

		IData ipAccessModeResponse = ConfigurationUtils.updateIPAccessMode(listenerKey, pkg, ipAccessMode, hostsList);
		String error = IDataUtil.getString(ipAccessModeResponse.getCursor(), "error");
		String message = IDataUtil.getString(ipAccessModeResponse.getCursor(), "message");
		if (error != null && error.trim().length() > 0) {
			logger.warnString("IP Access Mode Update failed for port " + listenerKey + " failed.");
			throw new BadRequestException(message);
		}

		logger.debugString(
				() -> "Updated IP access mode for port - " + listenerKey + ", pkg - " + pkg + ", accesMode - " + ipAccessMode);
	}

	/**
	 * Order of steps: an optional disable, then an update of an existing listener or creation of a
	 * new one, then an enable if requested, then marking it primary if the request asks for both
	 * enabled and primary.
	 */
	private void processRequest(IData port, String listenerKey, String pkg, IData originalPortDetails,
			boolean enableFromDb, boolean enableFromRequest, boolean primaryFromRequest) throws Exception {

		// Disable is sent only when the stored port is enabled and the request leaves enabled
		// false or absent.
		if (!enableFromRequest && enableFromDb) {
			enableDisablePort(listenerKey, pkg, "disabled", "Disabling the port - " + listenerKey + " as per the request",
					"disable");
		}
		if (originalPortDetails != null) {
			logger.info("0013.8889", new Object[] { "updating port - " + listenerKey });
			// The whole port entry is sent as a PUT; its resulting message is logged, but no
			// failure status is checked on this path.
			ConfigurationUtils.getFacadePortResourceHandler().handlePutRequest(port);
			String message = IDataUtil.getString(port.getCursor(), "message");
			logger.info("0013.8889",
					(new Object[] { "Port -" + listenerKey + " update status. " + message }));
			listenerKey = checkIfListenerKeyChanged(port, listenerKey);

		} else {
			logger.info("0013.8889", new Object[] { "creating port - " + listenerKey });
			ConfigurationUtils.getPortResourceHandler().handlePostRequest(port);
			String status = IDataUtil.getString(port.getCursor(), "status");
			String message = IDataUtil.getString(port.getCursor(), "message");
			// After creation the key is read back from the port document, so the enable and
			// primary calls below use the key it now holds.
			listenerKey = IDataUtil.getString(port.getCursor(), "listenerKey");
			logger.info("0013.8889",
					(new Object[] { "Port -" + listenerKey + " creation status. " + message }));
			// Only a status of "failed" (any case) stops processing; any other status, including
			// null, is taken as success.
			if ("failed".equalsIgnoreCase(status)) {
				logger.warnString("creation of port " + listenerKey + " failed.");
				throw new BadRequestException(message);
			}
		}

		// Enable is sent whenever the request asks for it, even if the stored port is already
		// enabled.
		if (enableFromRequest) {
			enableDisablePort(listenerKey, pkg, "enabled", "Enabling the port - " + listenerKey + " as per the request",
					"enable");
		}

		if (enableFromRequest && primaryFromRequest) {
			logger.debug("0013.8889", new Object[] { "Marking Port - " + listenerKey + " as primary" });
			// Marking primary uses a separate small document with $resourceID "primary" rather
			// than the full port entry.
			IData portIData = IDataFactory.create();
			IDataCursor portIdataCursor = portIData.getCursor();
			IDataUtil.put(portIdataCursor, "$resourceID", "primary");
			IDataUtil.put(portIdataCursor, "primaryListener", listenerKey);
			IDataUtil.put(portIdataCursor, "requestServiceStatus", "true");
			IDataUtil.put(portIdataCursor, "listenerKey", listenerKey);
			IDataUtil.put(portIdataCursor, "pkg", pkg);
			ConfigurationUtils.getPortResourceHandler().handlePutRequest(portIData);
			String message = IDataUtil.getString(portIdataCursor, "message");
			if(CollectionUtils.neitherNullNorEmpty(message)) {
				logger.info("0013.8889", (new Object[] { message}));
			}
		}
	}

	/**
	 * Returns newlistenerKey when it is non-empty and differs, otherwise the given key; e.g. key
	 * "5555" with newlistenerKey "6666" gives "6666", and a missing newlistenerKey keeps "5555".
	 */
	private String checkIfListenerKeyChanged(IData port, String listenerKey) {
		String newListenerKey = IDataUtil.getString(port.getCursor(), "newlistenerKey");
		if (CollectionUtils.neitherNullNorEmpty(newListenerKey) && !newListenerKey.equals(listenerKey)) {
			listenerKey = newListenerKey;
		}
		return listenerKey;
	}

	private String getAccessMode(IData port) {
		return IDataUtil.getString(port.getCursor(), "accessMode");
	}

	private String[] getServicesList(IData port) {
		return IDataUtil.getStringArray(port.getCursor(), "services");
	}
	
	private String getIpAccessType(IData port) {
		return IDataUtil.getString(port.getCursor(), "ipAccessType");
	}

	private String[] getHostsList(IData port) {
		return IDataUtil.getStringArray(port.getCursor(), "hostsList");
	}

	/**
	 * Enforces, for an existing port: a stored primary cannot be made non-primary (0013.0007), and
	 * becoming primary needs enabled in the request, with 0013.0008 if the stored port is also
	 * disabled and 0013.0009 if it is enabled. E.g. stored enabled and not primary, request
	 * primary but not enabled, gives 0013.0009.
	 */
	private void validateRequest(String listenerKey, boolean enableFromDb, boolean primaryFromDb,
			boolean enableFromRequest, boolean primaryFromRequest, IData port) {
		if (primaryFromDb && !primaryFromRequest) {
			logger.warnString("Primary port " + listenerKey + " cannot be marked as non primary port");
			throw new BadRequestException(ConfigurationUtils.getMessage("0013.0007", listenerKey));
		}

		if (!primaryFromDb && primaryFromRequest && !enableFromDb && !enableFromRequest) {
			logger.warnString("Port " + listenerKey + " is disabled. Cannot mark it as primary port.");
			throw new BadRequestException(ConfigurationUtils.getMessage("0013.0008", listenerKey));
		}

		if (!primaryFromDb && primaryFromRequest && enableFromDb && !enableFromRequest) {
			logger.warnString(
					"Port " + listenerKey + " cannot be marked as primary, as the request tries to disable the port");
			throw new BadRequestException(ConfigurationUtils.getMessage("0013.0009", listenerKey));
		}
		
		// Access mode may be absent or "allow"/"deny" in any case; anything else is rejected
		// before any change is made to the port.
		String accessMode = getAccessMode(port);
		if (accessMode != null && !"allow".equalsIgnoreCase(accessMode) &&
				!"deny".equalsIgnoreCase(accessMode)) {
			logger.warnString("Access Mode cannot be updated for Port " + listenerKey + ". Access mode is not valid - " + accessMode);
			throw new BadRequestException("Invalid Access Mode");
		}
		
		String ipAccessType = getIpAccessType(port);
		// The IP access type also accepts "global", unlike the service access mode.
		if (ipAccessType != null && !"allow".equalsIgnoreCase(ipAccessType) &&
				!"deny".equalsIgnoreCase(ipAccessType) && !"global".equalsIgnoreCase(ipAccessType)) {
			logger.warnString("IP Access Mode cannot be updated for Port " + listenerKey + ". IP Access mode is not valid - " + ipAccessType);
			throw new BadRequestException("Invalid IP Access Type");
		}
	}

	/**
	 * Sends an enable or disable through $resourceID and judges success by the response message,
	 * which must equal "<key> <action>." ignoring case, e.g. key "5555" with action "enabled"
	 * expects "5555 enabled.". A different message throws a plain Exception; an empty or absent
	 * message passes without any check.
	 */
	private void enableDisablePort(String listenerKey, String pkg, String action, String logStatement, String listener)
			throws Exception {
		logger.debugString(() -> logStatement);
		IData portIdata = IDataFactory.create();
		IDataCursor portIDataCursor = portIdata.getCursor();
		IDataUtil.put(portIDataCursor, "listenerKey", listenerKey);
		IDataUtil.put(portIDataCursor, "pkg", pkg);
		IDataUtil.put(portIDataCursor, "$resourceID", listener);
		ConfigurationUtils.getPortResourceHandler().handlePutRequest(portIdata);
		String message = IDataUtil.getString(portIDataCursor, "message");
		if (CollectionUtils.neitherNullNorEmpty(message)) {
			logger.info("0013.8889", (new Object[] { message }));
			boolean actionStatus = (listenerKey + " " + action + ".").equalsIgnoreCase(message);
			if (!actionStatus) {
				throw new Exception("Not able to " + action + " port -" + message);
			}
			logger.debugString(() -> "port - " + listenerKey + " successfully " + action + ".");
		}
	}

	@Override
	public boolean isRunningServerRequired() {
		return true;
	}

	/**
	 * Never returns null: a missing apigw document or ports array yields an empty list, which
	 * update treats as nothing to do.
	 */
	private List<IData> getPortsList(ConfigurationContext context) {
		logger.debugString(() -> "Processing ports from IData");
		IDataCursor cursor = context.getApiGatewayConfigIData().getCursor();
		IData apigw = IDataUtil.getIData(cursor, "apigw");

		IData[] portsIdataArray = apigw == null ? null : IDataUtil.getIDataArray(apigw.getCursor(), "ports");
		List<IData> portsList = new ArrayList<>();
		if (portsIdataArray == null) {
			return portsList;
		}
		for (IData portsIData : portsIdataArray) {
			portsList.add(portsIData);
			logger.debugString(() -> "Got Ports List from IData");
		}
		return portsList;
	}
}
