/*
 * Deletes one truststore by the id in $path, but only when $resourceID equals truststores ignoring
 * case; otherwise, or when idata is null, it returns without doing anything.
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
public class TrustStoreRemover implements IConfigurationRemover {
	
	@Override
	public void delete(final ConfigurationContext context, final IData idata) throws Exception {
		if (idata == null) {
			return;
		}
		String resourceId = ConfigurationUtils.getValue(idata, "$path");
		String externalConfig = ConfigurationUtils.getValue(idata, "$resourceID");
		
		if (getKey().equalsIgnoreCase(externalConfig)) {
			logger.debugString(() -> "External Config - "+externalConfig+", resource id to delete - "+resourceId);
			// An empty or missing id is rejected with IllegalArgumentException before any manager
			// call.
			if (CollectionUtils.eitherNullOrEmpty(resourceId)) {
				throw new IllegalArgumentException("TrustStore ID is not specified");
			}
			// The existence check makes an unknown id fail with NotFoundException rather than
			// reaching delete; success is logged at debug level only.
			if (ConfigurationUtils.getTrustStoreManager().get(resourceId) == null) {
				throw new NotFoundException("Truststore - "+resourceId+" not found");
			}
			ConfigurationUtils.getTrustStoreManager().delete(resourceId);
			logger.debugString(() -> "External Config - "+externalConfig+", resource id - "+resourceId+" deleted successfully");
		}
	}

	@Override
	public String getKey() {
		return "truststores";
	}

}
