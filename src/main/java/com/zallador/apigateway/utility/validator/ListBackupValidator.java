/*
 * Validates listbackup arguments. After the shared checks, it checks -verbose as true or false,
 * -format as an OUTPUT_FORMAT name, and -status as a FILTER_STATUS constant. Each check runs only
 * when its option is present. The checks do not short-circuit, so one run can print several errors
 * before false is returned.
 */
package com.zallador.apigateway.utility.validator;

import com.zallador.apigateway.utility.command.CommandLineUtilityConstants;

import java.util.HashMap;

import org.apache.commons.lang3.EnumUtils;

public class ListBackupValidator implements IValidator {

    @Override
    public boolean isValidCommand(HashMap<String, String> cmdArgs) {

        boolean isValid = validateGenericArgs(cmdArgs);
        if(cmdArgs.containsKey("-verbose") && !ValidatorUtils.validateVerbose(cmdArgs.get("-verbose"))) {
            isValid = false;
        }
        if(cmdArgs.containsKey("-format") && !ValidatorUtils.validateFormat(cmdArgs.get("-format"))) {
            isValid = false;
        }
        if(cmdArgs.containsKey("-status") && !validateStatus(cmdArgs.get("-status"))) {
            isValid = false;
        }
        return isValid;
    }

    public static boolean validateStatus(String value) {
        Boolean isValid = true;
        // isValidEnum matches the constant name exactly, and the value is not lowercased first. So
        // "success" is checked as written, and a null value returns false.
        if(!EnumUtils.isValidEnum(CommandLineUtilityConstants.FILTER_STATUS.class, value)) {
            ValidatorUtils.printError("Validation failed for given argument: -status. Possible values are SUCCESS, FAILED, IN_PROGRESS, PARTIAL");
            isValid = false;
        }
        return isValid;
    }

}
