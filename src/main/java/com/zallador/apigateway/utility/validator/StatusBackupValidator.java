/*
 * Validates statusbackup arguments with the shared -logLevel and -debug checks. When present,
 * -verbose must be a true or false value and -format must be an OUTPUT_FORMAT name.
 */
package com.zallador.apigateway.utility.validator;

import java.util.HashMap;

public class StatusBackupValidator implements IValidator {

    @Override
    public boolean isValidCommand(HashMap<String, String> cmdArgs) {

        boolean isValid = validateGenericArgs(cmdArgs);
        if(cmdArgs.containsKey("-verbose") && !ValidatorUtils.validateVerbose(cmdArgs.get("-verbose"))) {
            isValid = false;
        }
        if(cmdArgs.containsKey("-format") && !ValidatorUtils.validateFormat(cmdArgs.get("-format"))) {
            isValid = false;
        }
        return isValid;
    }

}
