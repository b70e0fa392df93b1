/*
 * Validates a WebmethodsAlias after the shared alias checks by asking the serverManager bean
 * whether the alias's named service exists. Every failure, whether the service is absent or the
 * lookup itself fails, ends in a BadRequestException built from message 0004.0059 with the service
 * name.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.alias.WebmethodsAlias;
import com.zallador.pg.config.endpoints.address.ServerManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

public class WebmethodsAliasValidator extends AliasValidator<WebmethodsAlias> {

    private static PGLoggingResources LOG_RES =
            new PGLoggingResources(WebmethodsAliasValidator.class, ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);

    private static final PGLogger logger = LOG_RES.logger();

    @Override
    public boolean validate(WebmethodsAlias webmethodsAlias) throws BadRequestException {
        super.validate(webmethodsAlias);

        try {
            // The bean is fetched by name on every call and cast to ServerManager. A failed lookup
            // or a ClassCastException lands in the catch below.
            ServerManager serverMgr = (ServerManager) BeanConfigUtil.getInstance().getBean("serverManager");
            if (!serverMgr.doesServiceExists(webmethodsAlias.getServiceName())) {
                logger.info("0004.0059", new Object[]{webmethodsAlias.getServiceName()});
                String err = LOG_RES.newMessage("0004.0059", new Object[]{webmethodsAlias.getServiceName()}).getMessage();
                throw new BadRequestException(err);
            }
        } catch (Exception e) {
            logger.info("0004.0059", new Object[]{webmethodsAlias.getServiceName()});
            String err = LOG_RES.newMessage("0004.0059", new Object[]{webmethodsAlias.getServiceName()}).getMessage();
            throw new BadRequestException(err, e);
        }

        return true;
    }
}
