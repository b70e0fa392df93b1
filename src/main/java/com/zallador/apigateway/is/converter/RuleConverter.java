/*
 * Maps between webMethods IData documents and Rule model objects by way of a JSON string, with
 * documentToJsonString and jsonStringToDocument on either side of a Jackson ObjectMapper. Inbound
 * conversion goes through the IData overload of convertToObject; the cursor overload returns null.
 * Outbound conversion writes either one document or an IData array under the pipeline key "rule".
 * Every error that is caught is logged as a localized message and rethrown as BadRequestException.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.rule.Rule;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts an IS 'document' From IS pipeline into the respective {@link com.zallador.apigateway.api.model.rule.Rule} instance and vice versa
 */
public class RuleConverter extends AbstractConverter {

    public final static String BEAN_NAME = "ruleConverter";
    
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(RuleConverter.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    @Override
    public Object convertToObject(IData pipelineData) throws BadRequestException {
        String rulePayload = null;
        Rule rule = null;

        try {
            rulePayload = documentToJsonString(pipelineData);
            // With default settings, a key that Rule does not declare makes readValue throw a
            // JsonMappingException, which the second handler catches.
            ObjectMapper mapper = new ObjectMapper();
            rule = mapper.readValue(rulePayload, Rule.class);
            
            return rule;

          } catch (JsonParseException e) {
            // The message is built straight from the bundle name and class loader. Its arguments
            // are an empty first argument, then the payload, then the error text; the payload is
            // still null if documentToJsonString failed.
            LocalizedMessage msg = new LocalizedMessage("0004.0001", new Object[]{"", rulePayload, e.getMessage()}, 
                            LOG_RES.bundleName(), this.getClass().getClassLoader());
            LOG_RES.logger().errorString(msg);
            
            throw new BadRequestException(e);
          } catch (JsonMappingException e) {
            LocalizedMessage msg = new LocalizedMessage("0004.0001", new Object[]{"", rulePayload, e.getMessage()}, 
                            LOG_RES.bundleName(), this.getClass().getClassLoader());
            LOG_RES.logger().errorString(msg);
            
            throw new BadRequestException(e);
          } catch (IOException e) {
            LocalizedMessage msg = new LocalizedMessage("0004.0001", new Object[]{"", rulePayload, e.getMessage()}, 
                            LOG_RES.bundleName(), this.getClass().getClassLoader());
            LOG_RES.logger().errorString(msg);
            
            throw new BadRequestException(e);
          } catch (Exception e) {
            LocalizedMessage msg = new LocalizedMessage("0004.0001", new Object[]{"", rulePayload, e.getMessage()}, 
                            LOG_RES.bundleName(), this.getClass().getClassLoader());
            LOG_RES.logger().errorString(msg);
            
            throw new BadRequestException(e);
          }
    }

	/**
	 * Not used
	 */
    @Override
    public Object convertToObject(IDataCursor ruleCursor) throws BadRequestException
    {
    return null;
    }
    
    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
        // A null object leaves the pipeline untouched.
        if(object == null) return;

        // This cast is outside the try, so a non-Rule argument throws ClassCastException without
        // logging or wrapping.
        Rule rule = (Rule) object;
        ObjectMapper mapper = new ObjectMapper();
        String ruleResponsePayload = null;

        try {
            // Serialization reads Rule's fields directly, private ones included, and skips
            // getters, so the output reflects stored field values rather than what the getters
            // return.
            mapper.setVisibility(mapper.getSerializationConfig().getDefaultVisibilityChecker().
                    withFieldVisibility(JsonAutoDetect.Visibility.ANY).
                    withGetterVisibility(JsonAutoDetect.Visibility.NONE));
            ruleResponsePayload = mapper.writeValueAsString(rule);
            IData ruleData = jsonStringToDocument(ruleResponsePayload);
            // The single-object result goes under "rule" as one IData document.
            IDataUtil.put(pipelineCursor, "rule", ruleData);
          } catch (JsonGenerationException e) {
        	  LocalizedMessage msg = new LocalizedMessage("0004.0001", new Object[]{"", ruleResponsePayload, e.getMessage()}, 
                              LOG_RES.bundleName(), this.getClass().getClassLoader());
              LOG_RES.logger().errorString(msg);
              
              throw new BadRequestException(e);
          } catch (JsonMappingException e) {
        	  LocalizedMessage msg = new LocalizedMessage("0004.0001", new Object[]{"", ruleResponsePayload, e.getMessage()}, 
                              LOG_RES.bundleName(), this.getClass().getClassLoader());
              LOG_RES.logger().errorString(msg);
              
              throw new BadRequestException(e);
          } catch (IOException e) {
        	  LocalizedMessage msg = new LocalizedMessage("0004.0001", new Object[]{"", ruleResponsePayload, e.getMessage()}, 
                              LOG_RES.bundleName(), this.getClass().getClassLoader());
              LOG_RES.logger().errorString(msg);
              
              throw new BadRequestException(e);
          }
    }

    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
        // This mapper keeps default visibility, so each Rule is written through Jackson's default
        // getter and public-field detection, not the field-only setup used in convertToIData.
        List<IData> rulesIData = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();

        // Input order is kept, and an empty input yields an empty IData[] under "rule". Any cast
        // or Jackson error propagates without logging or wrapping.
        for (Object object : objects) {
            Rule rule = (Rule) object;
            String ruleResponsePayload = mapper.writeValueAsString(rule);
            IData ruleIData = jsonStringToDocument(ruleResponsePayload);
            rulesIData.add(ruleIData);
        }

        IDataUtil.put(pipelineCursor, "rule", rulesIData.toArray(new IData[rulesIData.size()]));
    }
}
