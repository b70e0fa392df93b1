/*
 * Rejects a password expiry setting whose applicableUsers entry names login IDs that the
 * userManager bean cannot resolve. Every name is looked up before failing, so the exception lists
 * all unknown users at once rather than only the first.
 */
package com.zallador.apigateway.is.validator.config;

import com.zallador.apigateway.api.model.umc.User;
import com.zallador.apigateway.core.manager.UserManager;
import com.zallador.apigateway.is.validator.IInputValidator;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PwdExpirySettingsValidator implements IInputValidator {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
                DenyByIPForFailedAuthConfigValidator.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
    
    private static final PGLogger logger = LOG_RES.logger();

    @Override
    public void validate(IDataCursor pipelineCursor) throws BadRequestException {
        String applicableUsersStr = IDataUtil.getString(pipelineCursor, "applicableUsers");

        // An absent or empty entry leaves nothing to look up, so it passes.
        if (CollectionUtils.isEmpty(applicableUsersStr)) {
            return;
        }

        UserManager userManager = (UserManager) ConfigProvider.getInstance().getBeanProvider().getBean("userManager");

        // Names are split on semicolons and used without trimming. For example, "u1;u2" gives two
        // lookups, while "u1; u2" looks up " u2" with its leading space.
        List<String> applicableUsers = Arrays.asList(applicableUsersStr.split(";"));
        List<String> invalidUsers = new ArrayList<>();

        for (String user : applicableUsers) {
            final User userObj = userManager.getUserFromLoginId(user);
            
            if (userObj == null) {
                invalidUsers.add(user);
            }
        }

        if (CollectionUtils.isEmpty(invalidUsers)) {
            return;
        }

        logger.infoString((ILogger.LazyDebugString) () -> "The following applicable users in the password expiry setting " +
                "are not available in API Gateway : " + invalidUsers.toString());

        // Unknown users are rejoined with commas for message 0005.0137. For example, input
        // "u1;u2;u3" with u2 and u3 missing reports "u2,u3".
        final String invalidUsersStr = String.join(",", invalidUsers);

        final String message = LOG_RES.newMessage("0005.0137", invalidUsersStr).getMessage();

        throw new BadRequestException(message);

    }

}
