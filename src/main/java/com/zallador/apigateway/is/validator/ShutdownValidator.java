/*
 * Rejects a shutdown request whose option is missing or empty. It also rejects one whose option
 * resolves to DRAIN but has no timeout. In both cases it logs the localized message at info level
 * and throws BadRequestException.
 */
package com.zallador.apigateway.is.validator;

import com.zallador.apigateway.api.model.shutdown.Option;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import org.apache.commons.lang.StringUtils;

/**
 * The input validator for api gateway shutdown service
 */
public class ShutdownValidator implements IInputValidator {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ShutdownValidator.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    @Override
    public void validate(IDataCursor pipelineCursor) {
        // A missing key and an empty string both count as absent here.
        String option = IDataUtil.getString(pipelineCursor, "option");
        if (StringUtils.isEmpty(option)) {
            LocalizedMessage msg = LOG_RES.newMessage("0300.0230", "option");
            LOG_RES.logger().infoString(msg);
            throw new BadRequestException(msg.getMessage());
        }
        // Only an option that Option.value resolves to DRAIN needs a timeout. The timeout is
        // checked for presence only, not parsed as a number.
        if (Option.value(option) == Option.DRAIN) {
            String timeout = IDataUtil.getString(pipelineCursor, "timeout");
            if (StringUtils.isEmpty(timeout)) {
                LocalizedMessage msg = LOG_RES.newMessage("0300.0246");
                LOG_RES.logger().infoString(msg);
                throw new BadRequestException(msg.getMessage());
            }
        }
    }
}
