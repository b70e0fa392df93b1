/*
 * Each per-operation validator implements this contract: isValidCommand takes the parsed option
 * map and reports whether it passes. The default validateGenericArgs supplies the -logLevel and
 * -debug checks, which every implementation here calls first.
 */
package com.zallador.apigateway.utility.validator;

import java.util.HashMap;

public interface IValidator{

    boolean isValidCommand(HashMap<String, String> cmdArgs);

    default boolean validateGenericArgs(HashMap<String, String> cmdArgs) {
        Boolean isValid = true;
        if(cmdArgs.containsKey("-logLevel") && !ValidatorUtils.validateLogLevel(cmdArgs.get("-logLevel"))) {
            isValid = false;
        }
        if(cmdArgs.containsKey("-debug") && !ValidatorUtils.validateDebugFlag(cmdArgs.get("-debug"))) {
            isValid = false;
        }
        return isValid;
    }

}
