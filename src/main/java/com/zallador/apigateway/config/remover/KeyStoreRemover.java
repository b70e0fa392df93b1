/*
 * Deletes one keystore by the id in $path when the request's $resourceID is keystores, ignoring
 * case; any other resource type, and a null iData, leave everything untouched.
 */
package com.zallador.apigateway.config.remover;

import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.config.IConfigurationRemover;
import com.zallador.apigateway.config.utils.ConfigurationUtils;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IData;

/**
 * @see IConfigurationRemover
 */
public class KeyStoreRemover implements IConfigurationRemover {
	
	@Override
	public void delete(ConfigurationContext context, final IData iData) throws Exception {
		if (iData == null) {
			return;
		}
		String resourceId = ConfigurationUtils.getValue(iData, "$path");
		String externalConfig = ConfigurationUtils.getValue(iData, "$resourceID");

		if (getKey().equalsIgnoreCase(externalConfig)) {
			logger.debugString(() -> "External Config - "+externalConfig+", resource id to delete - "+resourceId);
			// The id check sits inside the type check, so a missing id is only an error for
			// keystore requests.
			if (CollectionUtils.eitherNullOrEmpty(resourceId)) {
				throw new IllegalArgumentException("Keystore ID is not specified");
			}
			// Checking existence first turns an unknown id into NotFoundException instead of
			// passing it to the manager's delete.
			if (ConfigurationUtils.getKeystoreManager().get(resourceId) == null) {
				throw new NotFoundException("KeyStore - "+resourceId+" not found");
			}
			ConfigurationUtils.getKeystoreManager().delete(resourceId);
			logger.debugString(() -> "External Config - "+externalConfig+", resource id - "+resourceId+" deleted successfully");
		}
	}

	@Override
	public String getKey() {
		return "keystores";
	}
}
