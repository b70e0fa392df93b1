/*
 * Validates createbackup arguments with the shared -logLevel and -debug checks, then checks -sync,
 * which must be true or false in any case when present.
 */
package com.zallador.apigateway.utility.validator;

import java.util.HashMap;

public class CreateBackupValidator implements IValidator {

    @Override
    public boolean isValidCommand(HashMap<String, String> cmdArgs) {

        boolean isValid = validateGenericArgs(cmdArgs);
        if(cmdArgs.containsKey("-sync") && !ValidatorUtils.validateSync(cmdArgs.get("-sync"))) {
            isValid = false;
        }
        return isValid;
    }

}
