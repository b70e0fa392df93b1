/*
 * Converts assertion configurations between the pipeline and the AssertionConfiguration model.
 * Reading does not go through JSON: it takes configurationName, configurationElement and
 * assertionType as pipeline strings and checks each one. It also checks that the element text
 * parses through stringToOM, and only then fills the target object. Writing serialises with
 * Jackson and stores the result under assertionConfiguration, or under assertionConfigurations for
 * an array. The protected two-argument convertToObject lets a caller fill an instance it already
 * holds.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.policy.AssertionConfiguration;
import com.zallador.apigateway.api.model.policy.AssertionType;
import com.zallador.apigateway.api.util.CommonUtils;
import com.zallador.apigateway.core.importer.impl.SwaggerImporter;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.IOException;

public class AssertionConvertor extends AbstractConverter {
    protected static final LogUtils log = new LogUtils(SwaggerImporter.class,
            ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
    /**
     * Supplies the message bundle for serialisation failures. Validation failures are reported
     * through log instead.
     */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyActionConverter.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
        if (object == null) {
            return; // NO_OP
        }
        AssertionConfiguration configuration = (AssertionConfiguration) object;
        ObjectMapper mapper = new ObjectMapper();
        String assertionConfigurationPayload = null;
        try {
            assertionConfigurationPayload = mapper.writeValueAsString(configuration);
            IData policyActionIData = jsonStringToDocument(assertionConfigurationPayload);
            IDataUtil.put(pipelineCursor, "assertionConfiguration", policyActionIData);
            // After the result is stored, $resourceID is removed from the pipeline, so a caller
            // needs to read it before converting.
            IDataUtil.remove(pipelineCursor, "$resourceID");
        } catch (IOException e) {
            LocalizedMessage msg = new LocalizedMessage("0002.0001",
                    new Object[] { "", assertionConfigurationPayload, e.getMessage() }, LOG_RES.bundleName(), getClass().getClassLoader());
            LOG_RES.logger().error("0002.9999", msg.getMessage());
            throw new BadRequestException(e);
        }

    }

    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
        // The output array is sized from the input and filled by position, so it keeps input order
        // and length. objects must be non-null.
        IData[] dataArr = new IData[objects.length];
        String inputJsonString;
        AssertionConfiguration response;
        int i = 0;
        ObjectMapper mapper = new ObjectMapper();
        for (Object object : objects) {
            response = (AssertionConfiguration) object;
            inputJsonString = mapper.writeValueAsString(response);
            dataArr[i++] = jsonStringToDocument(inputJsonString);
        }
        LOG_RES.logger().traceString("Convert to IData array is done");
        IDataUtil.put(pipelineCursor, "assertionConfigurations", dataArr);
    }

    @Override
    public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
        // Always fills a fresh instance, so this form never carries state from an earlier object.
        AssertionConfiguration config = new AssertionConfiguration();
        convertToObject(pipelineCursor, config);
        return config;
    }

    protected void convertToObject(IDataCursor pipelineCursor,
            AssertionConfiguration assertionConfiguration) throws Exception {
        // Local pipeline key names. Each one is also the second message argument in its error.
        String ASSERTION_NAME = "configurationName";
        String ASSERTION_CONTENT = "configurationElement";
        String ASSERTION_TYPE = "assertionType";

        String assertionName = IDataUtil.getString(pipelineCursor, ASSERTION_NAME);
        String assertionContent = IDataUtil.getString(pipelineCursor, ASSERTION_CONTENT);
        // valueOf runs before the name and content checks. A missing or unknown assertionType
        // is reported as a badRequest error, like the fields below.
        AssertionType assertionType = null;
        try {
            assertionType = AssertionType.valueOf(IDataUtil.getString(pipelineCursor, ASSERTION_TYPE));
        } catch (IllegalArgumentException | NullPointerException e) {
            log.logAndThrowException("0001.0014", new Object[] { "request", ASSERTION_TYPE }, "info", "badRequest");
        }

        // An empty string counts as missing, the same as null.
        if (assertionName == null || assertionName.isEmpty()) {
            log.logAndThrowException("0001.0014", new Object[] { "request", ASSERTION_NAME }, "info", "badRequest");
        }

        if (assertionContent == null || assertionContent.isEmpty()) {
            log.logAndThrowException("0001.0014", new Object[] { "request", ASSERTION_CONTENT }, "info", "badRequest");
        }
        try {
            // The parsed result is discarded. The call only shows whether stringToOM accepts the
            // text, and any failure is reported as 0001.0062 with XML as its argument.
            CommonUtils.stringToOM(assertionContent);
        } catch (Exception e) {
            log.logAndThrowException("0001.0062", new Object[] { "XML", ASSERTION_CONTENT }, "info", "badRequest");
        }

        // The target is written only at the end, so if any check above throws, the object is left
        // untouched.
        assertionConfiguration.setConfigurationName(assertionName);
        assertionConfiguration.setConfigurationElement(assertionContent);
        assertionConfiguration.setAssertionType(assertionType);
    }
}
