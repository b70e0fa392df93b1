/*
 * Reads the settings of an AWS Lambda call from the child parameters of a policy parameter. build
 * takes the function, invocation type, region and keys as trimmed strings.
 * buildClientConfiguration turns the numeric and protocol settings into an SDK ClientConfiguration
 * and keeps the SDK defaults for absent ones. An invalid numeric or protocol value raises a
 * PGException that carries the setting's name and value.
 */
package com.zallador.pg.mediators.custom.extension.callout.model;

import java.util.List;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.policy.ConvertorHelper;

/**
 * The settings of an AWS Lambda callout of a custom extension policy (the "awsLambda" parameter):
 * the function and how to invoke it, the AWS region and keys (added from the AWS alias), and the
 * client settings (connectionTimeout, socketTimeout, maxErrorRetry, maxConnections in plain numbers,
 * protocol HTTP or HTTPS).
 */
public class AWSLambdaCalloutConfig {

    private String functionName;

    /**
     * Kept when the "invocationType" parameter is absent or blank.
     */
    private String invocationType = "RequestResponse";

    private String region;

    private String accessKeyId;

    private String secretAccessKey;

    private ClientConfiguration clientConfiguration;

    /**
     * Each setting is looked up by parameter id; an absent or blank value leaves its field null,
     * except invocationType, which keeps its default.
     */
    public static AWSLambdaCalloutConfig build(PolicyActionParameter awsLambda) throws PGException {
        AWSLambdaCalloutConfig config = new AWSLambdaCalloutConfig();
        List<PolicyActionParameter> params = awsLambda.getParameters();
        config.functionName = value(params, "functionName");
        String invocationType = value(params, "invocationType");
        if (invocationType != null) {
            config.invocationType = invocationType;
        }
        config.region = value(params, "region");
        config.accessKeyId = value(params, "accessKeyId");
        config.secretAccessKey = value(params, "secretAccessKey");
        config.clientConfiguration = buildClientConfiguration(awsLambda);
        return config;
    }

    /**
     * @return the AWS client settings of the callout
     * @throws PGException when a setting has an invalid value
     */
    public static ClientConfiguration buildClientConfiguration(PolicyActionParameter awsLambda) throws PGException {
        // Starts from the SDK defaults; a setting overrides them only when present.
        ClientConfiguration clientConfig = new ClientConfiguration();
        List<PolicyActionParameter> params = awsLambda.getParameters();
        Integer connectionTimeout = intValue(params, "connectionTimeout");
        if (connectionTimeout != null) {
            clientConfig.setConnectionTimeout(connectionTimeout);
        }
        Integer socketTimeout = intValue(params, "socketTimeout");
        if (socketTimeout != null) {
            clientConfig.setSocketTimeout(socketTimeout);
        }
        Integer maxErrorRetry = intValue(params, "maxErrorRetry");
        if (maxErrorRetry != null) {
            clientConfig.setMaxErrorRetry(maxErrorRetry);
        }
        Integer maxConnections = intValue(params, "maxConnections");
        if (maxConnections != null) {
            // intValue already refuses negatives; maxConnections also refuses 0, while the
            // timeouts and maxErrorRetry accept it.
            if (maxConnections < 1) {
                throw new PGException(AWSLambdaCalloutConfig.class, "0002.0130", "maxConnections", maxConnections);
            }
            clientConfig.setMaxConnections(maxConnections);
        }
        String protocol = value(params, "protocol");
        if (protocol != null) {
            try {
                // " https " becomes "HTTPS" and so Protocol.HTTPS; a name outside Protocol's
                // constants makes valueOf throw IllegalArgumentException, reported as PGException.
                clientConfig.setProtocol(Protocol.valueOf(protocol.trim().toUpperCase(java.util.Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                throw new PGException(AWSLambdaCalloutConfig.class, "0002.0130", "protocol", protocol);
            }
        }
        return clientConfig;
    }

    /**
     * Uses the first value only, trimmed: " us-east-1 " gives "us-east-1". A null list, a missing
     * parameter, an empty value list or a null or blank first value gives null.
     */
    private static String value(List<PolicyActionParameter> params, String key) {
        PolicyActionParameter param = params == null ? null : ConvertorHelper.getPolicyParameterByID(key, params);
        if (param == null || param.getValues() == null || param.getValues().isEmpty()) {
            return null;
        }
        Object value = param.getValues().get(0);
        return value == null || value.toString().trim().isEmpty() ? null : value.toString().trim();
    }

    /**
     * "5000" gives 5000. "-1" is rethrown as NumberFormatException, so it ends in the same
     * PGException as "abc" or a number beyond the int range.
     */
    private static Integer intValue(List<PolicyActionParameter> params, String key) throws PGException {
        String value = value(params, key);
        if (value == null) {
            return null;
        }
        try {
            int result = Integer.parseInt(value);
            if (result < 0) {
                throw new NumberFormatException(value);
            }
            return result;
        } catch (NumberFormatException e) {
            throw new PGException(AWSLambdaCalloutConfig.class, "0002.0130", key, value);
        }
    }

    public String getFunctionName() {
        return functionName;
    }

    public String getInvocationType() {
        return invocationType;
    }

    public String getRegion() {
        return region;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public ClientConfiguration getClientConfiguration() {
        return clientConfiguration;
    }
}
