/*
 * Groups the logging settings of the gateway: one overall level, two maps of levels keyed by
 * component and by facility, and three on or off switches. Every property is an object type, so
 * any of them left null is dropped from the JSON. A serialized object therefore shows only the
 * settings that were actually set.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.fasterxml.jackson.annotation.JsonInclude;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "LogConfiguration", description = "This defines the log settings of API Gateway")
public class LogConfiguration {
    @ApiModelProperty(value = "Log level of API Gateway")
    private String logLevel;

    /**
     * Map from component name to level. The map is stored as passed in, not copied, and its keys
     * and levels are not checked.
     */
    @ApiModelProperty(value = "Log level per component")
    private Map<String, String> componentLogLevel;

    /**
     * Same shape as the component map, but keyed by logging facility.
     */
    @ApiModelProperty(value = "Log level per logging facility")
    private Map<String, String> facilityLogLevel;

    /**
     * This switch and the two below are strings, not booleans, so values such as true or false are
     * neither validated nor parsed here.
     */
    @ApiModelProperty(value = "Whether logs of all nodes are aggregated")
    private String enableLogAggregation;

    @ApiModelProperty(value = "Whether security events are logged")
    private String enableSecurityLogger;

    @ApiModelProperty(value = "Whether sessions are logged")
    private String enableSessionLogger;

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public Map<String, String> getComponentLogLevel() {
        return componentLogLevel;
    }

    public void setComponentLogLevel(Map<String, String> componentLogLevel) {
        this.componentLogLevel = componentLogLevel;
    }

    public Map<String, String> getFacilityLogLevel() {
        return facilityLogLevel;
    }

    public void setFacilityLogLevel(Map<String, String> facilityLogLevel) {
        this.facilityLogLevel = facilityLogLevel;
    }

    public String getEnableLogAggregation() {
        return enableLogAggregation;
    }

    public void setEnableLogAggregation(String enableLogAggregation) {
        this.enableLogAggregation = enableLogAggregation;
    }

    public String getEnableSecurityLogger() {
        return enableSecurityLogger;
    }

    public void setEnableSecurityLogger(String enableSecurityLogger) {
        this.enableSecurityLogger = enableSecurityLogger;
    }

    public String getEnableSessionLogger() {
        return enableSessionLogger;
    }

    public void setEnableSessionLogger(String enableSessionLogger) {
        this.enableSessionLogger = enableSessionLogger;
    }
}
