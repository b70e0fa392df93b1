/*
 * Converts stage definitions between pipeline documents and Stage objects via JSON. On input,
 * convertToObject(IData) binds the document to a Stage while ignoring unknown properties. validate
 * then checks the required fields and, for https URLs, that the named keystore exists and holds
 * the named key. A validation failure is recorded as a failed audit event before being rethrown.
 * On output, one stage is written under stage and many under stages. logError logs and always
 * throws, so validate stops at the first failing check.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.administration.KeyStore;
import com.zallador.apigateway.api.model.stage.Stage;
import com.zallador.apigateway.core.manager.KeyStoreManager;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.AuditlogActionType;
import com.zallador.pg.pgmen.events.AuditlogEventStatus;
import com.zallador.pg.pgmen.events.AuditlogObjectType;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StageConverter extends AbstractConverter {

    public static final String BEAN_NAME = "stageConverter";
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(StageConverter.class, ILoggerProvider.LoggingFacility.STAGE_MANAGEMENT);

    @Override
    public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
        // Returns null; conversion from a pipeline happens in the IData overload below.
        return null;
    }

    @Override
    public Object convertToObject(IData pipelineData) throws BadRequestException {
        String stagePayload = null;
        Stage stage = null;
        try {
            stagePayload = documentToJsonString(pipelineData);
            // Unknown JSON properties are ignored here, so extra fields in the document do not
            // cause a stage to be rejected.
            ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            stage = mapper.readValue(stagePayload, Stage.class);
        } catch (Exception e) {
            // Neither the payload nor the parser's message, which quotes it, is logged here, as it
            // holds the stage password.
            String reason = e instanceof JsonProcessingException ? ((JsonProcessingException) e).getOriginalMessage() : e.getMessage();
            LocalizedMessage msg = LOG_RES.newMessage("0011.0001", new Object[] { "stage", reason });
            LOG_RES.logger().errorString(msg);
            throw new BadRequestException(e);

        }

        // Only validation failures are audited; a document that cannot be parsed is rejected above
        // without an audit event.
        try {
            validate(stage);
        } catch (Exception e) {
            CoreUtils.createAuditlogEvent("", AuditlogObjectType.PROMOTION_MANAGEMENT.name(), stage,
                    AuditlogActionType.CREATE.name(), AuditlogEventStatus.FAILED, "Stage create operation has been failed");
            // The try block throws only BadRequestException or unchecked exceptions, so Java's
            // precise rethrow lets this method keep its narrower throws clause.
            throw e;
        }

        return stage;
    }

    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
        // A null result writes nothing, leaving the stage key absent from the pipeline.
        if (object == null) {
            return;
        }
        Stage stage = (Stage) object;
        ObjectMapper mapper = new ObjectMapper();
        String stageResponsePayload = null;
        try {
            stageResponsePayload = mapper.writeValueAsString(stage);
            IData stageData = jsonStringToDocument(stageResponsePayload);
            IDataUtil.put(pipelineCursor, "stage", stageData);
        } catch (IOException e) {
            LocalizedMessage msg = LOG_RES.newMessage("0011.0001", new Object[] { stageResponsePayload, e.getMessage() });
            LOG_RES.logger().errorString(msg);
            throw new BadRequestException(e);
        }

    }

    /**
     * Never returns normally. It logs the localized message for inKey and throws a
     * BadRequestException with that text, which is why callers need no return or else after
     * calling it.
     */
    private void logError(String inKey, Object... params) throws BadRequestException {
        LocalizedMessage msg = LOG_RES.newMessage(inKey, params);
        LOG_RES.logger().errorString(msg);
        throw new BadRequestException(msg.getMessage());
    }

    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
        // Each stage is serialized and converted on its own, with one mapper reused. An empty
        // input array puts an empty stages array on the pipeline.
        List<IData> stagesIData = new ArrayList<IData>();
        ObjectMapper mapper = new ObjectMapper();
        for (Object object : objects) {
            Stage stage = (Stage) object;
            String stageResponsePayload = mapper.writeValueAsString(stage);
            IData stageIData = jsonStringToDocument(stageResponsePayload);
            stagesIData.add(stageIData);
        }
        IDataUtil.put(pipelineCursor, "stages", stagesIData.toArray(new IData[stagesIData.size()]));
    }

    private void validate(Stage stage) throws BadRequestException {
        String inKey = "0011.0003";

        // The required-field checks run in this order and stop at the first failure, since
        // logError throws.
        if (!CollectionUtils.neitherNullNorEmpty(stage.getName())) {
            logError(inKey, "stage", "name");
        }

        if (!CollectionUtils.neitherNullNorEmpty(stage.getUrl())) {
            logError(inKey, "stage", "url");
        }

        if (!CollectionUtils.neitherNullNorEmpty(stage.getUsername())) {
            logError(inKey, "stage", "username");
        }

        if (!CollectionUtils.neitherNullNorEmpty(stage.getPassword())) {
            logError(inKey, "stage", "password");
        }

        String keystoreAlias = stage.getKeystoreAlias();
        String keyAlias = stage.getKeyAlias();
        // Reached only with a non-empty URL, because the url check above throws otherwise. The
        // prefix test is case-sensitive, so a URL starting with HTTPS skips the keystore checks.
        if (stage.getUrl().startsWith("https")) {
            if (!CollectionUtils.neitherNullNorEmpty(keystoreAlias)) {
                logError(inKey, "stage", "keystore alias");
            }
            if (!CollectionUtils.neitherNullNorEmpty(keyAlias)) {
                logError(inKey, "stage", "key alias");
            }
            // The key store manager is looked up from the bean registry on each validation rather
            // than held in a field.
            KeyStoreManager manager = (KeyStoreManager) BeanConfigUtil.getInstance().getBean("keyStoreManager");
            KeyStore keyStore = manager.get(keystoreAlias);
            // A missing keystore ends validation here, so the next line never dereferences a null
            // keyStore.
            if (keyStore == null) {
                logError("0011.0011", "keystore alias", keystoreAlias);
            }
            // The keystore's private key aliases are a comma-separated string matched exactly. For
            // aliases "a,b" the key alias "b" passes, but with "a, b" the split gives " b", so "b"
            // fails.
            if (keyStore.getPkAliasesList() == null || false == Arrays.asList(keyStore.getPkAliasesList().split(",")).contains(keyAlias)) {
                logError("0011.0011", "key alias", keyAlias);
            }
        }
    }
}
