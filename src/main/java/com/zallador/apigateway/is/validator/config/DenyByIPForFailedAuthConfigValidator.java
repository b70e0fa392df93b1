/*
 * Validates the settings for denyByIPForFailedAuthConfig and lets input for any other configId
 * pass unchecked. Checks run in a fixed order and stop at the first failure, each raising a
 * BadRequestException with its own message. The order is the enabled flag, then, only when
 * enabled, the limit action, the two positive-integer thresholds, a block interval for BLOCK, and
 * finally that every submitted denied IP is already in the stored configuration.
 * isValidPositiveInteger supplies the numeric checks, and the stored list is read through the
 * configManager bean.
 */
package com.zallador.apigateway.is.validator.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.is.validator.IInputValidator;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DenyByIPForFailedAuthConfigValidator implements IInputValidator {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(DenyByIPForFailedAuthConfigValidator.class,
            ILoggerProvider.LoggingFacility.ADMINISTRATION);

    private static final PGLogger logger = LOG_RES.logger();

    @Override
    public void validate(IDataCursor pipelineCursor){

        String configId = IDataUtil.getString(pipelineCursor, "configId");

        logger.debugString(() -> "validating for config id : " + configId);

        // The equals test already excludes blank values, so this branch runs only for that exact
        // configId string.
        if(!CollectionUtils.isBlank(configId) && "denyByIPForFailedAuthConfig".equals(configId)){
            // validate isEnabled
            String isEnabled = IDataUtil.getString(pipelineCursor, "isEnabled");

            logger.debugString(() -> "isEnabled : " + isEnabled);

            // isEnabled must be true or false in any letter case. A missing or blank value, or
            // other text such as yes, is rejected with 0005.0107.
            if(CollectionUtils.isBlank(isEnabled) || (!"true".equalsIgnoreCase(isEnabled) && !"false".equalsIgnoreCase(isEnabled))){
                throw new BadRequestException(LOG_RES.newMessage("0005.0107").getMessage());
            }

            // if isEnabled false, no other validations needed
            if("false".equalsIgnoreCase(isEnabled)){
                return;
            }

            //validate whenLimitExceeds
            String whenLimitExceeds = IDataUtil.getString(pipelineCursor, "whenLimitExceeds");

            logger.debugString(() -> "whenLimitExceeds : " + whenLimitExceeds);

            // whenLimitExceeds accepts only DENY or BLOCK, ignoring case. For example, block
            // passes but THROTTLE fails with 0005.0108.
            if(CollectionUtils.isBlank(whenLimitExceeds) || (!"DENY".equalsIgnoreCase(whenLimitExceeds) && !"BLOCK".equalsIgnoreCase(whenLimitExceeds))){
                throw new BadRequestException(LOG_RES.newMessage("0005.0108").getMessage());
            }

            //validate maximumFailedAuthRequests
            final String maximumFailedAuthRequests = IDataUtil.getString(pipelineCursor, "maximumFailedAuthRequests");

            logger.debugString(() -> "maximumFailedAuthRequests : " + maximumFailedAuthRequests);

            if(!isValidPositiveInteger(maximumFailedAuthRequests)){
                throw new BadRequestException(LOG_RES.newMessage("0005.0109").getMessage());
            }

            //validate maximumFailedAuthRequestsDuration
            final String maximumFailedAuthRequestsDuration = IDataUtil.getString(pipelineCursor, "maximumFailedAuthRequestsDuration");

            logger.debugString(() -> "maximumFailedAuthRequestsDuration : " + maximumFailedAuthRequestsDuration);

            if(!isValidPositiveInteger(maximumFailedAuthRequestsDuration)){
                throw new BadRequestException(LOG_RES.newMessage("0005.0110").getMessage());
            }

            // validate blockIntervalInSeconds if whenLimitExceeds is BLOCK
            if("BLOCK".equalsIgnoreCase(whenLimitExceeds)){
                final String blockIntervalInSeconds = IDataUtil.getString(pipelineCursor, "blockIntervalInSeconds");

                logger.debugString(() -> "blockIntervalInSeconds : " + blockIntervalInSeconds);

                if(!isValidPositiveInteger(blockIntervalInSeconds)){
                    throw new BadRequestException(LOG_RES.newMessage("0005.0111").getMessage());
                }
            }

            // A missing or empty deniedIPList ends validation successfully, so the stored
            // configuration is looked up only when IPs are submitted.
            final String[] deniedIPList = IDataUtil.getStringArray(pipelineCursor, "deniedIPList");
            if(CollectionUtils.eitherNullOrEmpty(deniedIPList)){
                return;
            }

            logger.debugString(() -> "deniedIPList : " + Arrays.toString(deniedIPList));
            
            // check current list contains all the new deniedIPList
            IConfigurationManager configurationManager = (IConfigurationManager) ConfigProvider.getInstance().getBeanProvider().getBean("configManager");
            Configuration oldConfiguration = configurationManager.getConfiguration(configId);
            Object deniedIPObject = oldConfiguration.getProperties().get("deniedIPList");
            // Stays empty when the stored properties have no deniedIPList, in which case any
            // submitted IP fails the check below.
            List<String> oldDeniedIPList = Collections.EMPTY_LIST;
            if(deniedIPObject != null){
            	ObjectMapper objectMapper = new ObjectMapper();
                // Jackson converts whatever object the stored property holds into a List so that
                // contains can be used on it.
                oldDeniedIPList = objectMapper.convertValue(deniedIPObject, List.class);
            }
            
            for (String deniedIp : deniedIPList) {
                if(!oldDeniedIPList.contains(deniedIp)){
                    throw new BadRequestException(LOG_RES.newMessage("0005.0112").getMessage());
                }
            }
            
            logger.debugString(() -> "validating complete for " + "denyByIPForFailedAuthConfig" + " config id");
        }
    }
    
    /**
     * Returns true only for text that Integer.parseInt accepts and that is at least 1. For
     * example, "5" passes, while "0", "-3", blank or null fail. "abc", or a number above
     * Integer.MAX_VALUE, also logs an error before failing.
     */
    private boolean isValidPositiveInteger(String field){
    	
        if(CollectionUtils.isBlank(field)) {
        	return false;
        }
        
        Integer value = -1;
        
        try{
            value = Integer.parseInt(field);
        } catch (NumberFormatException exception){
            logger.errorString((ILogger.LazyDebugString) () -> "The field : " + field + " is not an integer.");
            return false;
        }
        
        if (value <= 0) {
        	return false;
        }
        
        return true;
        
    }
}
