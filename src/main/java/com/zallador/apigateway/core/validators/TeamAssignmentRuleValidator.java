/*
 * Validates a team assignment rule, the type RuleValidatorFactory maps to this class. After the
 * base rule checks, it requires at least one assigned team; a null or empty list yields
 * BadRequestException.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.rule.TeamAssignmentRule;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

public class TeamAssignmentRuleValidator extends RuleValidator<TeamAssignmentRule> {

    private static PGLoggingResources LOG_RES =
            new PGLoggingResources(TeamAssignmentRuleValidator.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    private static final PGLogger logger = LOG_RES.logger();

    @Override
    public boolean validate(TeamAssignmentRule teamAssignmentRule) throws BadRequestException {
        super.validate(teamAssignmentRule);
        // Messages collect in a builder and are thrown together at the end. With the single check
        // here, at most one message is ever present.
        StringBuilder err = new StringBuilder();

        if (CollectionUtils.eitherNullOrEmpty(teamAssignmentRule.getTeamsAssigned())) {
            // The message takes the field name teamsAssigned as its parameter, and the same code
            // and argument are logged.
            err.append(LOG_RES.newMessage("0001.0130", new Object[]{"teamsAssigned"}).getMessage());
            logger.info("0001.0130", new Object[]{"teamsAssigned"});
        }

        if (err.length() > 0) {
            throw new BadRequestException(err.toString());
        }

        return true;
    }
}
