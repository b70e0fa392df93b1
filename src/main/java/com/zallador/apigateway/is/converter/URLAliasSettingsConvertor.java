/*
 * Validates URL alias input from a service pipeline, builds or updates a URLAliasSettings from it,
 * and writes one back out. convertToObject checks the alias, the default URL path and each
 * port-specific path against one shared character rule and the prefix rules before it looks up any
 * stored alias. It then either creates a new alias whose id is the alias name, or loads the alias
 * for $resourceID and overwrites its fields.
 */
package com.zallador.apigateway.is.converter;

import com.zallador.apigateway.api.model.administration.URLAliasSettings;
import com.zallador.apigateway.core.manager.URLAliasesManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class URLAliasSettingsConvertor extends AbstractConverter {

	public static final String BEAN_NAME = "urlAliasSettingsConvertor";
	/**
	 * Pattern.matches must match the whole input, so the leading and trailing .* make this true
	 * for any string containing #, %, ?, a single or double quote, <, whitespace or a backslash;
	 * "api v1" matches because of the space, while "api/v1" does not.
	 */
	private static final String aliasRegex = ".*[#%?" + "'" + "\"" + "<\\s\\\\].*";

	
	@Override
	public Object convertToObject(IDataCursor pipelineCursor) throws Exception {
		URLAliasSettings urlAlias = null;
		String alias = IDataUtil.getString(pipelineCursor, "alias");
		if (alias != null) {
			// A null alias skips the alias checks entirely.
			if(alias.startsWith("http://") || alias.startsWith("https://")) {
				throw new BadRequestException("Alias name cannot start with 'http://' or 'https://'");				
			}
			if (Pattern.matches(aliasRegex, alias)) {
				throw new BadRequestException("Alias name cannot contain special characters '# % ? \u2019 \u201c < \\'");
			}
		}
		String urlPath = IDataUtil.getString(pipelineCursor, "urlPath");
		String apiId = IDataUtil.getString(pipelineCursor, "apiId");
		// The default path of the global gateway endpoint is exempt from every default-path check
		// below.
		boolean isGlobalGatewayEndpoint = apiId != null && (apiId.equals("GLOBAL_GATEWAY_ENDPOINT_API_ID"));		
		if (urlPath != null && !isGlobalGatewayEndpoint){
			if (Pattern.matches(aliasRegex, urlPath)) {
				throw new BadRequestException("The alias default url path name cannot contain special characters '# % ? \u2019 \u201c < \\'");
			}else{
				if (urlPath.startsWith("/")) {
					throw new BadRequestException("The alias default url path cannot start with '/'");
				} else if (urlPath.startsWith("http://") || urlPath.startsWith("https://")) {
					throw new BadRequestException("The alias default url path cannot start with 'http://' or 'https://'");
				}
			}
		}
		
		String association = IDataUtil.getString(pipelineCursor, "association");
		String id = IDataUtil.getString(pipelineCursor, "$resourceID");
		String packageName = IDataUtil.getString(pipelineCursor, "package");
		String[] portList = IDataUtil.getStringArray(pipelineCursor, "portMapStringList");
		List<String> portUrlPathList = new ArrayList<>();
		// Each entry has the form port#path: "5555#api/v1" splits into port "5555" and path
		// "api/v1". An entry with no # yields one element and is kept without validation.
		if(portList != null) {
			for(String entry : portList) {
				String[] portUrlPathArray = entry.split("#");
				if(portUrlPathArray.length > 1) {
					// Rejects a second entry for a port already seen, for example "5555#a"
					// followed by "5555#b".
					if(portUrlPathList.indexOf(portUrlPathArray[0]) > -1) {
						throw new BadRequestException("There can't be more than one entry for same port: " + portUrlPathArray[0]);
					}else {
						portUrlPathList.add(portUrlPathArray[0]);
					}
					if (Pattern.matches(aliasRegex,portUrlPathArray[1])) {
						throw new BadRequestException("The url path of the port " + portUrlPathArray[0] + " cannot contain special characters '# % ? \u2019 \u201c < \\'");
					}else{
						if (portUrlPathArray[1].startsWith("/")) {
							throw new BadRequestException("The url path of the port " + portUrlPathArray[0] + " cannot start with '/'");
						} else if (portUrlPathArray[1].startsWith("http://") || portUrlPathArray[1].startsWith("https://")) {
							throw new BadRequestException("The url path of the port " + portUrlPathArray[0] + " cannot start with 'http://' or 'https://'");
						}
					}
				}
			}
		}
		// Without $resourceID a new alias is created, and its id is the alias name, also published
		// to the pipeline as "id"; with $resourceID the stored alias must exist.
		if (id == null) {
			IDataUtil.put(pipelineCursor, "id", alias);
			urlAlias = new URLAliasSettings();
			urlAlias.setId(alias);
		} else {
			URLAliasesManager urlAliasManager = (URLAliasesManager) BeanConfigUtil.getInstance()
					.getBean("urlAliasesManager");
			urlAlias = urlAliasManager.get(id);
			if (urlAlias == null) {
				throw new BadRequestException("Incorrect Id");
			}
		}
		// A missing default path is stored as the empty string rather than null.
		if (urlPath == null) {
			urlPath = "";
		}
		urlAlias.setAlias(alias);
		urlAlias.setAssociation(association);
		urlAlias.setPkg(packageName);
		urlAlias.setUrlPath(urlPath);
		urlAlias.setApiId(apiId);
		// Port entries are stored in their original port#path form, not split.
		if (portList != null) {
			urlAlias.setPortList(Arrays.asList(portList));
		} else {
			urlAlias.setPortList(new ArrayList<>(0));
		}
		// Falls back to "Administrator" when no user is bound to the current invocation.
		urlAlias.setCaller((InvokeState.getCurrentUser() == null)?"Administrator":InvokeState.getCurrentUser().getName());
		return urlAlias;
	}

	/**
	 * Writes the same keys convertToObject reads; portMapStringList is written only when the alias
	 * has a port list.
	 */
	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
		URLAliasSettings urlAlias = (URLAliasSettings) object;
		IDataUtil.put(pipelineCursor, "id", urlAlias.getId());
		IDataUtil.put(pipelineCursor, "alias", urlAlias.getAlias());
		IDataUtil.put(pipelineCursor, "association", urlAlias.getAssociation());
		IDataUtil.put(pipelineCursor, "package", urlAlias.getPkg());
		IDataUtil.put(pipelineCursor, "urlPath", urlAlias.getUrlPath());
		IDataUtil.put(pipelineCursor, "apiId", urlAlias.getApiId());
		List<String> portList = urlAlias.getPortList();
		if (portList != null) {
			IDataUtil.put(pipelineCursor, "portMapStringList", portList.toArray(new String[portList.size()]));
		}
	}

	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
		// NOOP
	}

}
