/*
 * Validates the arguments of the operation keyed exportplatformconfiguration by applying only the
 * shared -logLevel and -debug checks.
 */
package com.zallador.apigateway.utility.validator;

import java.util.HashMap;

public class ExportPlatformConfigValidator implements IValidator {

    @Override
    public boolean isValidCommand(HashMap<String, String> cmdArgs) {

        return validateGenericArgs(cmdArgs);
    }

}
