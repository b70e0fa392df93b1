/*
 * Writes the "ports" section as an array of listener documents, looked up by the "$path" and "pkg"
 * values of the request. If the lookup returns a listeners array, it drops the
 * HTTPGlobalIPAccessMode and Diagnostic types and adds access-mode data to each remaining
 * listener. Otherwise the reply is treated as one listener: it gains access-mode data, and for
 * internal or proxy ports the keys of the listeners owning those ports are looked up. An unknown
 * key raises NotFoundException.
 */
package com.zallador.apigateway.config.readers;

import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.config.IConfigurationReader;
import com.zallador.apigateway.config.utils.ConfigurationUtils;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class PortsReader implements IConfigurationReader {
	/**
	 * Listener types left out of every returned list; the set is filled once in the constructor.
	 */
	private Set<String> portExcludeType = new HashSet<>();

	public PortsReader() {
		portExcludeType.add("HTTPGlobalIPAccessMode");
		portExcludeType.add("Diagnostic");
	}

	@Override
	public void writeToIData(ConfigurationContext configurationContext, IData iDocument) throws Exception {
		if (configurationContext == null || configurationContext.getApiGatewayConfigIData() == null) {
			return;
		}
		IData iData = configurationContext.getApiGatewayConfigIData();
		IDataCursor cursor = iData.getCursor();
		// $path and pkg select the listener to look up and may be null; getPorts is also called
		// with two nulls further down to list all listeners.
		String listener = IDataUtil.getString(cursor, "$path");
		String pkg = IDataUtil.getString(cursor, "pkg");
		logger.debugString(() -> "Trying to fetch port details for listener - " + listener + ", pkg - " + pkg);
		IData portPipeline = ConfigurationUtils.getPorts(listener, pkg);
		IDataCursor portPipelineCursor = portPipeline.getCursor();
		IData[] iDataArray = IDataUtil.getIDataArray(portPipelineCursor, "listeners");
		// A non-empty listeners array means a list reply; anything else is handled as a single
		// listener document.
		if (iDataArray != null && iDataArray.length > 0) {
			int length = iDataArray.length;
			logger.debugString(() -> "Retrieved all port details. Ports # - " + length);
			/**
			 * Filtering out the listener whose listenerType is
			 * <ul>
			 * <li>HTTPGlobalIPAccessMode</li>
			 * <li>Diagnostic</li>
			 * </ul>
			 */
			IData[] iDataWithOutDiagnostic = Arrays.stream(iDataArray).filter(idata -> !portExcludeType
					.contains(IDataUtil.getString(idata.getCursor(), "listenerType"))).peek(portIData -> {
						// Each kept listener is passed, with its own listenerKey and pkg, to both
						// access-mode lookups. The peek runs once per kept element because collect
						// consumes the whole stream.
						IDataCursor portIDataCursor = portIData.getCursor();
						String portListenerName = IDataUtil.getString(portIDataCursor, "listenerKey");
						String portPkgName = IDataUtil.getString(portIDataCursor, "pkg");
						ConfigurationUtils.getAccessMode(portListenerName, portPkgName, portIData);
						ConfigurationUtils.getIPAccessMode(portListenerName, portPkgName, portIData);
					}).collect(Collectors.toList()).toArray(new IData[0]);
			IDataUtil.put(iDocument.getCursor(), getKey(), iDataWithOutDiagnostic);
		} else {
			ConfigurationUtils.getAccessMode(listener, pkg, portPipeline);
			ConfigurationUtils.getIPAccessMode(listener, pkg, portPipeline);
			String internalPort = IDataUtil.getString(portPipelineCursor, "internalPort");
			String proxyPort = IDataUtil.getString(portPipelineCursor, "proxyPort");
			String listenerType = IDataUtil.getString(portPipelineCursor, "listenerType");
			// Fetching internal/proxy port details
			if (CollectionUtils.neitherNullNorEmpty(internalPort) || CollectionUtils.neitherNullNorEmpty(proxyPort)) {
				logger.debugString(() -> "internalPort -" + internalPort + ", proxyPort - " + proxyPort);
				// All listeners are fetched to find which listener owns the referenced port
				// number.
				IData ports = ConfigurationUtils.getPorts(null, null);
				IData[] allPorts = IDataUtil.getIDataArray(ports.getCursor(), "listeners");
				/**
				 * Filtering out the listener whose listenerType is
				 * <ul>
				 * <li>HTTPGlobalIPAccessMode</li>
				 * <li>Diagnostic</li>
				 * </ul>
				 */
				IData[] filteredPorts = Arrays.stream(allPorts).filter(idata -> !portExcludeType
						.contains(IDataUtil.getString(idata.getCursor(), "listenerType"))).collect(Collectors.toList())
						.toArray(new IData[0]);
				if (CollectionUtils.neitherNullNorEmpty(filteredPorts)) {
					for (IData port : filteredPorts) {
						String portValue = IDataUtil.getString(port.getCursor(), "port");
						String listenerKey = IDataUtil.getString(port.getCursor(), "listenerKey");
						// The type tested is the requested listener's, not the candidate port's.
						// For example, a revinvoke listener with internalPort 5555 takes the
						// listenerKey of the listed port whose port is 5555.
						if (portValue.equalsIgnoreCase(internalPort)
								&& "revinvoke".equalsIgnoreCase(listenerType)) {
							logger.debugString(() -> " Internal port match found. Its key - " + listenerKey);
							IDataUtil.put(portPipelineCursor, "internalPortKey", listenerKey);
						}
						// Both checks run for every port, and a later match overwrites an earlier
						// key.
						if (portValue.equalsIgnoreCase(proxyPort)
								&& "revinvokeinternal".equalsIgnoreCase(listenerType)) {
							logger.debugString(() -> " Proxy port match found. Its key - " + listenerKey);
							IDataUtil.put(portPipelineCursor, "proxyPortKey", listenerKey);
						}
					}
				}
			}
			// The single listener is wrapped in a one-element array, so the output has the same
			// shape as in the list branch.
			iDataArray = new IData[] { portPipeline };
			String message = IDataUtil.getString(portPipelineCursor, "message");
			// This exact message marks an unknown key. It is checked only after the enrichment
			// steps and becomes a NotFoundException with message 0013.0005.
			if (CollectionUtils.neitherNullNorEmpty(message)
					&& "No listener defined for specified key".equalsIgnoreCase(message)) {
				throw new NotFoundException(ConfigurationUtils.getMessage("0013.0005", listener));
			}
			IDataUtil.put(iDocument.getCursor(), getKey(), iDataArray);
		}
	}

	@Override
	public String getKey() {
		return "ports";
	}

}
