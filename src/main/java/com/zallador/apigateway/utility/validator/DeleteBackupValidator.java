/*
 * Validates deletebackup arguments with the shared -logLevel and -debug checks, then checks
 * -olderThan when it is present.
 */
package com.zallador.apigateway.utility.validator;

import java.util.HashMap;

public class DeleteBackupValidator implements IValidator {

    @Override
    public boolean isValidCommand(HashMap<String, String> cmdArgs) {

        boolean isValid = validateGenericArgs(cmdArgs);
        if(cmdArgs.containsKey("-olderThan") && !validateOlderthan(cmdArgs.get("-olderThan"))){
            isValid = false;
        }
        return isValid;
    }

    public static boolean validateOlderthan(String value) {
        boolean isValid = true;
        try {
            // Every "d" is removed and the rest must parse as an int, so "50d" becomes "50" and
            // passes, while "fiftyd" fails. A null value also ends up in the catch and yields
            // false.
            Integer.valueOf(value.replace("d",""));
        } catch (Exception e) {
            isValid = false;
        }
        if(!isValid){
            ValidatorUtils.printError("Validation failed for given argument: -olderThan. Value must be in days. Example: 50d");
        }
        return isValid;
    }

}
