/*
 * Checks a client metadata mapping alias. The base alias validation runs first. Then the scope
 * management service name, if one is given, must be a service the server manager bean knows.
 * Failures surface as BadRequestException with localized message text.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.oauth2.ClientMetadataMapping;
import com.zallador.pg.config.endpoints.address.ServerManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.StringUtils;

public class ClientMetadataMappingValidator extends AliasValidator<ClientMetadataMapping>
{
	private static PGLoggingResources LOG_RES = new PGLoggingResources(ClientMetadataMappingValidator.class,
																	   ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);


	@Override
	public boolean validate(ClientMetadataMapping mapping) throws BadRequestException
	{
		super.validate(mapping);

		// A blank service name passes once the base checks are done.
		if (StringUtils.isBlank(mapping.getScopeManagementESBService()))
		{
			return true; // Optional field
		}

		ServerManager serverMgr = (ServerManager) BeanConfigUtil.getInstance().getBean("serverManager");

		try
		{
			if (!serverMgr.doesServiceExists(mapping.getScopeManagementESBService()))
			{
				String err = LOG_RES.newMessage("0004.0059", mapping.getScopeManagementESBService()).getMessage();
				throw new BadRequestException(err);
			}
			return true;
		}
		catch (BadRequestException e)
		{
			// Rethrown as is, so the not-found error above is not wrapped a second time by the
			// generic handler below.
			throw e;
		}
		catch (Exception e)
		{
			// Any other failure during the lookup gets the same not-found message, with the
			// original exception kept as cause.
			String err = LOG_RES.newMessage("0004.0059", mapping.getScopeManagementESBService()).getMessage();
			throw new BadRequestException(err, e);
		}
	}

	/**
	 * Returns finished message text, not a key, naming the existing alias and its type's display
	 * name.
	 */
	@Override
	protected String getMessageKeyForDuplicateAlias(Alias alreadyAvailable)
	{
		LocalizedMessage msg = LOG_RES.newMessage("0004.0092", alreadyAvailable.getName(),
												  alreadyAvailable.getType().getAliasTypeDisplayName());
		return msg.getMessage();
	}
}
