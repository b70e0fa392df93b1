/*
 * Validates a service registry alias after the shared alias checks. The discovery, registration
 * and de-registration info must each have a non-empty path, checked in that order. The first
 * missing path logs its message code and throws BadRequestException.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.alias.ServiceRegistryModel;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import org.apache.commons.lang.StringUtils;

public class ServiceRegistryAliasValidator extends AliasValidator<ServiceRegistryModel> {

    private static PGLoggingResources LOG_RES =
            new PGLoggingResources(ServiceRegistryAliasValidator.class, ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);

    private static final PGLogger logger = LOG_RES.logger();

    @Override
    public boolean validate(ServiceRegistryModel serviceRegistryModel) throws BadRequestException {
        super.validate(serviceRegistryModel);

        // isEmpty counts both null and "" as missing. The three info objects are dereferenced
        // without a null check, so each one must be set on the model before this runs.
        if (StringUtils.isEmpty(serviceRegistryModel.getDiscoveryInfo().getPath())) {
            logger.info("0004.0082");
            String err = LOG_RES.newMessage("0004.0082").getMessage();
            throw new BadRequestException(err);
        }

        if (StringUtils.isEmpty(serviceRegistryModel.getRegistrationInfo().getPath())) {
            logger.info("0004.0083");
            String err = LOG_RES.newMessage("0004.0083").getMessage();
            throw new BadRequestException(err);
        }

        if (StringUtils.isEmpty(serviceRegistryModel.getDeRegistrationInfo().getPath())) {
            logger.info("0004.0084");
            String err = LOG_RES.newMessage("0004.0084").getMessage();
            throw new BadRequestException(err);
        }

        return true;
    }
}
