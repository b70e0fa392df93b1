/*
 * Deletes a gateway port listener when $resourceID is ports. It looks up the listener named by
 * $path and refuses to delete one that is missing or primary, or a request without a package name.
 * Only then does it build a delete request with listenerKey and pkg for the port resource handler.
 * Every refusal is an exception, so nothing is deleted unless all checks pass.
 */
package com.zallador.apigateway.config.remover;

import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.config.IConfigurationRemover;
import com.zallador.apigateway.config.utils.ConfigurationUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * @see IConfigurationRemover
 */
public class PortsRemover implements IConfigurationRemover {

	@Override
	public void delete(final ConfigurationContext context, final IData idata) throws Exception {
		if (idata == null) {
			return;
		}
		String resourceId = ConfigurationUtils.getValue(idata, "$path");
		String externalConfig = ConfigurationUtils.getValue(idata, "$resourceID");
		if (!getKey().equalsIgnoreCase(externalConfig)) {
			return;
		}
		if (CollectionUtils.eitherNullOrEmpty(resourceId)) {
			throw new BadRequestException("Port ID is not specified");
		}

		// A null lookup result and a result whose message is No listener defined for specified key
		// both end in the same NotFoundException.
		IData ports = ConfigurationUtils.getPorts(resourceId, null);
		String portNotFoundMessage = "Port " + resourceId + " not found";
		if (ports != null) {
			IDataCursor portsCursor = ports.getCursor();
			String message = IDataUtil.getString(portsCursor, "message");
			if (CollectionUtils.neitherNullNorEmpty(message) && "No listener defined for specified key".equalsIgnoreCase(message)) {
				throw new NotFoundException(portNotFoundMessage);
			}
			
			boolean primary = IDataUtil.getBoolean(portsCursor, "primary");
			if (primary) {
				throw new BadRequestException("Port " + resourceId + " is primary port. Cannot delete the primary port");
			}

			// The package name comes from the incoming request, not from the looked-up port
			// details.
			String pkg = IDataUtil.getString(idata.getCursor(), "pkg");
			if (CollectionUtils.eitherNullOrEmpty(pkg)) {
				throw new BadRequestException("Port " + resourceId + " cannot be deleted. Please specify package name");
			}
	
			IData portDeleteRequestIData = IDataFactory.create();
			IDataCursor portDeleteRequestIDataCursor = portDeleteRequestIData.getCursor();
			IDataUtil.put(portDeleteRequestIDataCursor, "listenerKey", resourceId);
			IDataUtil.put(portDeleteRequestIDataCursor, "pkg", pkg);
	
			ConfigurationUtils.getPortResourceHandler().handleDeleteRequest(portDeleteRequestIData);
			// The handler's outcome message is read back from the same request document it was
			// given, and is only logged.
			String deleteMessage = IDataUtil.getString(portDeleteRequestIDataCursor, "message");

			logger.info("0013.8889", new Object[]{"Port " + resourceId + " deleted -" + deleteMessage});
		} else {
			throw new NotFoundException(portNotFoundMessage);
		}
	}

	@Override
	public String getKey() {
		return "ports";
	}
}
