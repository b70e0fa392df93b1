/*
 * Validates SAML single sign-on settings unless they are explicitly disabled. Checks run in a
 * fixed order, and the first failure is logged at debug level and raised as a BadRequestException
 * with a localized message. The order is the service provider SSO URL, the entity ID, the
 * keystore, at least one key alias, an IdP URL or metadata content, and finally Base64 encoding of
 * any metadata content.
 */
package com.zallador.apigateway.is.validator.config;

import com.zallador.apigateway.is.validator.IInputValidator;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import org.apache.axiom.om.util.Base64;

public class SSOConfigurationValidator implements IInputValidator {

    /**
     * Resolved once when the class is initialised, through ConfigProvider, so the provider must be
     * available before this class is first used.
     */
    private static final ILoggingResources loggingResources = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(SSOConfigurationValidator.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);


    @Override
    public void validate(IDataCursor pipelineCursor) throws BadRequestException {

        final String ssoEnabled = IDataUtil.getString(pipelineCursor, "saml_enabled");

        // a disabled configuration needs no further checks
        if (CollectionUtils.isBlank(ssoEnabled) || !"false".equalsIgnoreCase(ssoEnabled)) {

            // validate service provider SSO URL
            if(CollectionUtils.isBlank(IDataUtil.getString(pipelineCursor, "saml_redirect"))) {
                loggingResources.logger().debugString(() -> "Service provider SSO URL cannot be empty.");
                throw new BadRequestException(loggingResources.getLocalizedMessage("0005.0127"));
            }

            // validate service provider entity ID
            if(CollectionUtils.isBlank(IDataUtil.getString(pipelineCursor, "saml_sp_id"))) {
                loggingResources.logger().debugString(() -> "Service provider entity ID cannot be empty.");
                throw new BadRequestException(loggingResources.getLocalizedMessage("0005.0128"));
            }

            // validate keystore
            if(CollectionUtils.isBlank(IDataUtil.getString(pipelineCursor, "keystoreAlias"))) {
                loggingResources.logger().debugString(() -> "Keystore cannot be empty.");
                throw new BadRequestException(loggingResources.getLocalizedMessage("0005.0129"));
            }

            // validate key aliases
            final String defaultALias = IDataUtil.getString(pipelineCursor, "saml_defaultkey_alias");
            final String signAlias = IDataUtil.getString(pipelineCursor, "saml_signkey_alias");
            final String encryptAlias = IDataUtil.getString(pipelineCursor, "saml_encrypkey_alias");

            // Any one of the default, signing or encryption aliases is enough; the request fails
            // with 0005.0130 only when all three are blank.
            if(CollectionUtils.isBlank(defaultALias) && CollectionUtils.isBlank(signAlias) && CollectionUtils.isBlank(encryptAlias)) {
                loggingResources.logger().debugString(() -> "Key alias for signing and encryption is not specified.");
                throw new BadRequestException(loggingResources.getLocalizedMessage("0005.0130"));
            }

            // validate IDP URL and IDP metadata content
            final String idpUrl = IDataUtil.getString(pipelineCursor, "idpUrl");
            final String idpMetaDataContent = IDataUtil.getString(pipelineCursor, "idpMetadataContent");

            // Either source of IdP metadata satisfies this rule, and supplying both is allowed.
            if(CollectionUtils.isBlank(idpUrl) && CollectionUtils.isBlank(idpMetaDataContent)) {
                loggingResources.logger().debugString(() -> "IDP URL or Base64 encoded IDP file content is mandatory.");
                throw new BadRequestException(loggingResources.getLocalizedMessage("0005.0131"));
            }

            // The Base64 check applies only when content was supplied, so a request with just an
            // IdP URL skips it.
            if(!CollectionUtils.isBlank(idpMetaDataContent) && !Base64.isValidBase64Encoding(idpMetaDataContent)) {
                loggingResources.logger().debugString(() -> "IDP metadata file content is not Base64 encoded.");
                throw new BadRequestException(loggingResources.getLocalizedMessage("0005.0132"));
            }

        }
    }
}
