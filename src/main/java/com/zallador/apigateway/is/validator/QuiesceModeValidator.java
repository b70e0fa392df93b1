package com.zallador.apigateway.is.validator;

import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import org.apache.commons.lang.StringUtils;

/**
 * The input validator for quiesce mode service
 */
public class QuiesceModeValidator implements IInputValidator {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(QuiesceModeValidator.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /**
     * The input key for quiesce mode service to represent the mode enable flag
     * this {@value #KEY_ENABLE}
     */
    private static final String KEY_ENABLE = "enable";

    /**
     * Only presence is checked: any non-empty value passes and is not parsed here. The message is
     * logged at info level before the throw.
     */
    @Override
    public void validate(IDataCursor pipelineCursor) {
        String enableData = IDataUtil.getString(pipelineCursor, KEY_ENABLE);
        if (StringUtils.isEmpty(enableData)) {
            LocalizedMessage msg = LOG_RES.newMessage("0300.0230", KEY_ENABLE);
            LOG_RES.logger().infoString(msg);
            throw new BadRequestException(msg.getMessage());
        }
    }
}
