/*
 * Applies master password changes from the configuration through the MASTER_PASSWORD resource
 * handler. It issues up to two independent PUT requests: one setting the expiry interval, and one
 * updating the password with both values Base64-encoded. Afterwards both password fields of the
 * model are overwritten with a fixed mask, so later responses echo the mask instead of the
 * passwords. An incoming password equal to that mask is treated as an echoed value and is not
 * sent.
 */
package com.zallador.apigateway.config.updaters;

import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.config.models.MasterPassword;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.RestResourceHandlerFactory;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang.StringUtils;

/**
 * Configuration updater to update masterPassword.
 */
public class MasterPasswordUpdater extends AbstractConfigurationUpdater {
	/**
	 * Mask written back into the model after an update. Input equal to it counts as "unchanged"
	 * and is never sent as a password.
	 */
	private static final String HIDDEN_PASSWORD = "********************************";

	@Override
	public void update(ConfigurationContext context) throws Exception {
		MasterPassword mp = context.getApiGatewayConfig().getMasterpassword();
		// Skips when there is neither an expiry nor both passwords.
		if (mp == null || !haveDataForRequest(mp)) {
			return;
		}
		RestResourceHandlerFactory factory = (RestResourceHandlerFactory) BeanConfigUtil.getInstance()
				.getBean("restResourceHandlerFactory");

		IResourceHandler resourceHandler = factory.getResourceHandler(ResourceType.MASTER_PASSWORD);
		// The expiry is sent independently of the password. For example, input with only an expiry
		// produces exactly one request, with $resourceID setExpiry.
		if (StringUtils.isNotEmpty(mp.getExpiry())) {
			IData expiryData = IDataFactory.create();
			IDataCursor expiryCursor = expiryData.getCursor();
			IDataUtil.put(expiryCursor, "$resourceID", "setExpiry");
			IDataUtil.put(expiryCursor, "expireInterval", mp.getExpiry());
			resourceHandler.handlePutRequest(expiryData);
			expiryCursor.destroy();
		}
		// Both passwords must be non-empty and differ from the mask. If the old password is the
		// mask and the new one is real, no update request is sent, but both fields are still
		// masked below.
		if (StringUtils.isNotEmpty(mp.getOldPassword()) && !HIDDEN_PASSWORD.equals(mp.getOldPassword())
				&& StringUtils.isNotEmpty(mp.getNewPassword()) && !HIDDEN_PASSWORD.equals(mp.getNewPassword())) {
			IData passwordData = IDataFactory.create();
			IDataCursor passwordCursor = passwordData.getCursor();
			IDataUtil.put(passwordCursor, "$resourceID", "update");
			// Passwords are sent as Base64 of their UTF-8 bytes.
			IDataUtil.put(passwordCursor, "oldPassword", toBase64(mp.getOldPassword()));
			IDataUtil.put(passwordCursor, "newPassword", toBase64(mp.getNewPassword()));
			resourceHandler.handlePutRequest(passwordData);
			passwordCursor.destroy();
		}

		// clean data to hide in responses
		mp.setOldPassword(HIDDEN_PASSWORD);
		// Reached whenever haveDataForRequest passed, so the fields are masked even when only the
		// expiry was changed.
		mp.setNewPassword(HIDDEN_PASSWORD);
	}

	private boolean haveDataForRequest(MasterPassword mp) {
		boolean haveExpiryData = StringUtils.isNotEmpty(mp.getExpiry());
		boolean havePasswordData = StringUtils.isNotEmpty(mp.getOldPassword())
				&& StringUtils.isNotEmpty(mp.getNewPassword());
		return haveExpiryData || havePasswordData;
	}

	private Object toBase64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public boolean isRunningServerRequired() {
		return true;
	}
}
