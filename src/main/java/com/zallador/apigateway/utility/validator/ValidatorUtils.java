/*
 * Serves as the entry point and shared helper set for command-line argument validation. isValid
 * joins the first two arguments into a lowercase operation key and parses the rest into an option
 * map. It then looks up the matching IValidator in a static registry that is filled once at class
 * load. Validators call back into the static value checks here, and each failed check reports
 * through printError to both the log and standard output. Operations with no registered validator
 * are accepted with only an info log.
 */
package com.zallador.apigateway.utility.validator;

import com.zallador.apigateway.utility.command.CommandLineUtilityConstants;
import com.zallador.apigateway.utility.util.BackupAndRestoreUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang3.EnumUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ValidatorUtils {

    static Logger logger = LogManager.getLogger(ValidatorUtils.class);
    /**
     * Keys are the lowercase concatenation of the two command words, matching how isValid builds
     * its lookup key. The shown validators hold no fields, so one instance per key serves every
     * call.
     */
    private static final HashMap<String, IValidator> VALIDATOR_MAP = new HashMap<>();
    static{
        VALIDATOR_MAP.put("createbackup", new CreateBackupValidator());
        VALIDATOR_MAP.put("restorebackup", new RestoreBackupValidator());
        VALIDATOR_MAP.put("deletebackup", new DeleteBackupValidator());
        VALIDATOR_MAP.put("listbackup",new ListBackupValidator());
        VALIDATOR_MAP.put("rolloverindex",new RolloverValidator());
        VALIDATOR_MAP.put("statusbackup", new StatusBackupValidator());
        VALIDATOR_MAP.put("statusrestore", new StatusRestoreValidator());
        VALIDATOR_MAP.put("performopen_indices", new PerformOpenIndicesValidator());
        // Lowercasing the suffix keeps these keys all lowercase, which they must be to match the
        // lowercased lookup key in isValid.
        VALIDATOR_MAP.put("configure"+"manageRepo".toLowerCase(), new ConfigureManageRepoValidator());
        VALIDATOR_MAP.put("delete"+"manageRepo".toLowerCase(), new DeleteManageRepoValidator());
        VALIDATOR_MAP.put("list"+"manageRepo".toLowerCase(), new ListManageRepoValidator());
        VALIDATOR_MAP.put("configurefs_path",new ConfigureFSPathValidator());
        VALIDATOR_MAP.put("export"+"platformConfiguration".toLowerCase(), new ExportPlatformConfigValidator());
    }

    /**
     * The private constructor means the class is used only through its static members.
     */
    private ValidatorUtils(){

    }

    public static boolean validateVerbose(String value){
        return isValidBooleanValue("-verbose", value);
    }

    public static boolean validateSync(String value){
        return isValidBooleanValue("-sync", value);
    }

    public static boolean validateDebugFlag(String value){
        return isValidBooleanValue("-debug", value);
    }

    public static boolean isValidBooleanValue(String key, String value){
        Boolean isValid = true;
        // The comparison ignores case, so "TRUE" and "False" pass. A null value fails both
        // comparisons and is reported as invalid.
        if(!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)){
            printError("Validation failed for given argument: "+key+". Value must be either true or false");
            isValid = false;
        }
        return isValid;
    }

    public static boolean validateFormat(String value){
        Boolean isValid = true;
        // The value is lowercased before the lookup, so "JSON" is matched as "json". Only
        // lowercase OUTPUT_FORMAT constant names can ever match.
        if(!EnumUtils.isValidEnum(CommandLineUtilityConstants.OUTPUT_FORMAT.class, value.toLowerCase())) {
            printError("Validation failed for given argument: -format. Possible values are text, json");
            isValid = false;
        }
        return isValid;
    }

    public static boolean validateLogLevel(String value){
        Boolean isValid = true;
        // This uses the same lowercase lookup, against LOGLEVELS, so "INFO" is checked as "info".
        if(!EnumUtils.isValidEnum(CommandLineUtilityConstants.LOGLEVELS.class, value.toLowerCase())) {
            printError("Validation failed for given argument: -logLevel. Possible values are trace, info, debug, warn, fatal, error, all, off");
            isValid = false;
        }
        return isValid;
    }

    public static boolean validateSize(String value, String key){
        Boolean isValid = true;
        // Every digit is removed and the remainder is lowercased before matching a SIZE constant
        // name. "10KB" becomes "kb", while "10 kb" becomes " kb" and keeps its space.
        if(!EnumUtils.isValidEnum(CommandLineUtilityConstants.SIZE.class, value.replaceAll("\\d","").toLowerCase())){
            printError("Validation failed for given argument: "+key+". Possible types are b(bytes),kb(kilobytes),mb(megabytes),gb(gigabytes),tb(terabytes),pb(petabytes). Example: 10kb for 10 kilobytes");
            isValid = false;
        }
        return isValid;
    }

    public static boolean isValid(String[] args){
        ArrayList<String> arguments = new ArrayList<String>();
        arguments.addAll(Arrays.asList(args));
        // The operation key joins the first two arguments in lowercase, so "create" and "Backup"
        // give "createbackup". Callers must pass at least two arguments.
        String operation = args[0].toLowerCase()+args[1].toLowerCase();
        // subList(2, args.length) skips the two command words and hands only the option tokens to
        // the parser.
        HashMap<String, String> cmdArgs = BackupAndRestoreUtil.validateAndFetchCommandArgsMap(arguments.subList(2, args.length));
        // A registered validator that returns false has already printed its specific errors. This
        // adds a generic hint and rejects the command.
        if ((VALIDATOR_MAP.containsKey(operation) && !VALIDATOR_MAP.get(operation).isValidCommand(cmdArgs))) {
            printError("\nInvalid command\nType -help for information on command options");
            return false;
        } else if (!VALIDATOR_MAP.containsKey(operation)) {
            // Operations without a registered validator are not rejected. They are logged at info
            // level and accepted.
            logger.info("IValidator not defined for the operation- {}",operation);
        }
        return true;
    }

    /**
     * Logs the message as an error and prints it to standard output.
     */
    public static void printError(String message){
        logger.error(message);
        System.out.println(message);
    }
}
