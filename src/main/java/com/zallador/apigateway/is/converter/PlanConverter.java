/*
 * Builds a Plan from flat pipeline fields and optional nested "cost" and "quota" documents, then
 * adds teams, tags and custom fields. It writes a plan back as "planResponse" through a NON_NULL
 * JSON round trip, without the restrict-view marking that packages get. Failures while converting
 * teams or custom fields are logged and the plan is still returned, while failures elsewhere
 * propagate to the caller.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.packages.Cost;
import com.zallador.apigateway.packages.Plan;
import com.zallador.apigateway.packages.Quota;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

public class PlanConverter extends AbstractConverter {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(PlanConverter.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    @Override
    public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {

        String name = IDataUtil.getString(pipelineCursor, "name");
        String description = IDataUtil.getString(pipelineCursor, "description");
        String icon = IDataUtil.getString(pipelineCursor, "icon");
        String version = IDataUtil.getString(pipelineCursor, "version");
        // Neither flag has a default, so each stays null when its key is absent.
        Boolean deprecated = IDataUtil.getBoolean(pipelineCursor, "deprecated");
        Boolean isProtected = IDataUtil.getBoolean(pipelineCursor, "protected");
        IData costIData = IDataUtil.getIData(pipelineCursor, "cost");
        IData[] teamsIdataArray = IDataUtil.getIDataArray(pipelineCursor, "teams");
        Cost cost = null;
        // Cost is built only when a cost document exists. Its three values are copied as strings
        // and any of them may be null; the constructor takes them in the order currency, value,
        // duration.
        if(costIData != null){
            IDataCursor costCursor = costIData.getCursor();
            String value = IDataUtil.getString(costCursor, "value");
            String currency = IDataUtil.getString(costCursor, "currency");
            String duration = IDataUtil.getString(costCursor, "duration");
            cost = new Cost(currency, value, duration);
        }
        IData quotaIData = IDataUtil.getIData(pipelineCursor, "quota");
        Quota quota = null;
        // Only enforcementPolicy is read from the quota document, and any other keys in it are
        // ignored.
        if(quotaIData != null){
            IDataCursor costCursor = quotaIData.getCursor();
            String enforcementPolicy = IDataUtil.getString(costCursor, "enforcementPolicy");
            quota = new Quota(enforcementPolicy);
        }
        String terms = IDataUtil.getString(pipelineCursor, "terms");
        String license = IDataUtil.getString(pipelineCursor, "license");
        // refId is simply null when the key is absent.
        String refId = Optional.ofNullable(IDataUtil.getString(pipelineCursor, "refId")).orElse(null);
        // With no $resourceID, a newly generated id is used; a supplied one is kept.
        String planId = Optional.ofNullable(IDataUtil.getString(pipelineCursor, "$resourceID")).orElse(PGUuidStringGenerator.generate());

        String[] tags = IDataUtil.getStringArray(pipelineCursor, "tags");
        IData customFields = IDataUtil.getIData(pipelineCursor, "customFields");
        Plan plan = new Plan(planId, name, description, icon, version, deprecated, isProtected, cost, quota, terms, license, refId);
        try {
            // A team conversion failure is logged, and the plan keeps whatever teams it had.
            plan.getTeams().addAll(convertDocumentToTeam(teamsIdataArray));
        } catch (Exception e) {
            LOG_RES.logger().errorStackTrace(e.getMessage(), e);
        }
        // A null or empty tags array leaves the plan's tags unset.
        if (CollectionUtils.neitherNullNorEmpty(tags)) {
            plan.setTags(Arrays.asList(tags));
        }

        // Custom fields go from document to JSON to a Map<String, Object>; a conversion failure is
        // logged and leaves them unset.
        if(customFields != null) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                String s = documentToJsonString(customFields);
                plan.setCustomFields(mapper.readValue(s, new TypeReference<Map<String, Object>>(){}));
            } catch (Exception e){
                LOG_RES.logger().errorStackTrace(e.getMessage(), e);
            }
        }

        return plan;

    }

    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // NON_NULL keeps unset plan fields, such as a missing cost or quota, out of the response
        // document.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        String packageResponsePayload = mapper.writeValueAsString(object);
        IData packageResponseOutput = jsonStringToDocument(packageResponsePayload);
        // IDataUtil.put overwrites an existing "planResponse" entry or adds a new one.
        IDataUtil.put(pipelineCursor, "planResponse", packageResponseOutput);

    }

    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {

    }
}
