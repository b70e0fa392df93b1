/*
 * Validates rolloverindex arguments. After the shared checks, each rollover option that is present
 * (-type, -maxAge, -maxSize, -maxPrimaryShardSize, -maxDocs, -dryRun) goes to its own static
 * check. The checks do not short-circuit, so every invalid option prints its own error before
 * false is returned. The size and boolean checks delegate to ValidatorUtils, and -type is looked
 * up in ALIAS_TYPE_MAP.
 */
package com.zallador.apigateway.utility.validator;

import com.zallador.apigateway.utility.util.BackupAndRestoreUtil;

import java.util.HashMap;

public class RolloverValidator implements IValidator {

    @Override
    public boolean isValidCommand(HashMap<String, String> cmdArgs) {

        boolean isValid = validateGenericArgs(cmdArgs);
        if(cmdArgs.containsKey("-type") && !validateType(cmdArgs.get("-type"))) {
            isValid = false;
        }
        if(cmdArgs.containsKey("-maxAge") && !validateMaxAge(cmdArgs.get("-maxAge"))) {
            isValid = false;
        }
        if(cmdArgs.containsKey("-maxSize") && !validateMaxSize(cmdArgs.get("-maxSize"))) {
            isValid = false;
        }
        if(cmdArgs.containsKey("-maxPrimaryShardSize") && !validateMaxPrimaryShardSize(cmdArgs.get("-maxPrimaryShardSize"))) {
            isValid = false;
        }
        if(cmdArgs.containsKey("-maxDocs") && !validateMaxDocs(cmdArgs.get("-maxDocs"))) {
            isValid = false;
        }
        if(cmdArgs.containsKey("-dryRun") && !validateDryRun(cmdArgs.get("-dryRun"))) {
            isValid = false;
        }
        return isValid;
    }

    public static boolean validateType(String value) {
        Boolean isValid = true;
        // -type must be an exact key of ALIAS_TYPE_MAP. The error message prints that map's
        // current key set, so the list of allowed values follows the map's contents.
        if(!BackupAndRestoreUtil.ALIAS_TYPE_MAP.containsKey(value)) {
            ValidatorUtils.printError("Validation failed for given argument: -type. Possible values are "+BackupAndRestoreUtil.ALIAS_TYPE_MAP.keySet());
            isValid = false;
        }
        return isValid;
    }

    public static boolean validateMaxAge(String value) {
        Boolean isValid = true;
        // Only the unit suffix is tested, not the number before it. So "2d" and "30s" pass, while
        // "2w" fails.
        if(!value.endsWith("d") && !value.endsWith("h") && !value.endsWith("m") && !value.endsWith("s") &&
                !value.endsWith("ms") && !value.endsWith("micros") && !value.endsWith("nanos")){
            ValidatorUtils.printError("Validation failed for given argument: -maxAge. Possible types are d(days),h(hours),m(minutes),s(seconds),ms(milliseconds),micros(microseconds),nanos(nanoseconds). Example: 2d for 2 days");
            isValid = false;
        }
        return isValid;
    }

    /**
     * Both size options share ValidatorUtils.validateSize and differ only in the option name shown
     * in the error.
     */
    public static boolean validateMaxSize(String value) {
        return ValidatorUtils.validateSize(value,"-maxSize");
    }

    public static boolean validateMaxPrimaryShardSize(String value) {
        return ValidatorUtils.validateSize(value,"-maxPrimaryShardSize");
    }

    public static boolean validateMaxDocs(String value) {
        Boolean isValid = true;
        try {
            // Integer.valueOf rejects decimals and values beyond int range. "1.5" and "3000000000"
            // fail, and 2147483647 is the largest value accepted.
            Integer.valueOf(value);
        } catch (Exception e) {
            ValidatorUtils.printError("Validation failed for given argument: -maxDocs. Value must be a Integer");
            isValid = false;
        }
        return isValid;
    }

    /**
     * Accepts true or false in any letter case, and reports any other value under the -dryRun
     * name.
     */
    public static boolean validateDryRun(String value) {
        return ValidatorUtils.isValidBooleanValue("-dryRun", value);
    }

}
