/*
 * Builds a Package from flat pipeline fields and writes a package back as "packageResponse". While
 * reading, a missing id gets a generated UUID and missing API and plan id arrays become empty
 * sets. Teams and custom fields are converted best-effort, and their failures are logged rather
 * than thrown. While writing, the object goes through a NON_NULL JSON round trip, then each entry
 * in the "apis" and "plans" arrays is flagged when the current user may not act on it.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;
import com.zallador.apigateway.core.utils.TeamUtils;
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

public class PackageConverter extends AbstractConverter {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(PackageConverter.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    @Override
    public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
        String name = IDataUtil.getString(pipelineCursor, "name");
        String description = IDataUtil.getString(pipelineCursor, "description");
        String icon = IDataUtil.getString(pipelineCursor, "icon");
        Boolean deprecated = IDataUtil.getBoolean(pipelineCursor, "deprecated");
        // With no $resourceID, a freshly generated id is used, so a new package gets one while an
        // existing id passed in is kept.
        String packageId = Optional.ofNullable(IDataUtil.getString(pipelineCursor, "$resourceID")).orElse(PGUuidStringGenerator.generate());
        // Empty defaults keep Sets.newHashSet from receiving null; duplicates collapse, for
        // example ["a","a","b"] becomes {a, b}, and order is lost.
        String[] apiIds = Optional.ofNullable(IDataUtil.getStringArray(pipelineCursor, "apiIds")).orElse(new String[0]);
        String[] planIds = Optional.ofNullable(IDataUtil.getStringArray(pipelineCursor, "planIds")).orElse(new String[0]);
        String version = IDataUtil.getString(pipelineCursor, "version");
        String[] tags = IDataUtil.getStringArray(pipelineCursor, "tags");
        IData customFields = IDataUtil.getIData(pipelineCursor, "customFields");
        IData[] teamsIdataArray = IDataUtil.getIDataArray(pipelineCursor, "teams");
        // "active" defaults to false when absent, whereas "deprecated" above has no default and
        // can stay null.
        Boolean isActive = IDataUtil.getBoolean(pipelineCursor, "active",false);

        com.zallador.apigateway.packages.Package packageObj = new com.zallador.apigateway.packages.Package(packageId, name, description, icon, deprecated, Sets.newHashSet(apiIds),
          Sets.newHashSet(planIds), version);

        packageObj.setActive(isActive);
        try {
            // A team conversion failure is logged, and the package is still returned with no teams
            // added.
            packageObj.getTeams().addAll(convertDocumentToTeam(teamsIdataArray));
        } catch (Exception e) {
            LOG_RES.logger().errorStackTrace(e.getMessage(), e);
        }
        // A null or empty tags array leaves the package's tags unset instead of setting an empty
        // list.
        if (CollectionUtils.neitherNullNorEmpty(tags)) {
            packageObj.setTags(Arrays.asList(tags));
        }

        // Goes from document to JSON to a Map<String, Object>; on failure the error is logged and
        // custom fields stay unset.
        if(customFields != null) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                String s = documentToJsonString(customFields);
                packageObj.setCustomFields(mapper.readValue(s, new TypeReference<Map<String, Object>>(){}));
            } catch (Exception e){
                LOG_RES.logger().errorStackTrace(e.getMessage(), e);
            }
        }
        return packageObj;
    }

    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        String packageResponsePayload = mapper.writeValueAsString(object);
        IData packageResponseOutput = jsonStringToDocument(packageResponsePayload);

        // The arrays are read from the serialized response, so flags set on their entries show up
        // in the output that is put into the pipeline below.
        addRestrictView(IDataUtil.getIDataArray(packageResponseOutput.getCursor(), "apis"));
        addRestrictView(IDataUtil.getIDataArray(packageResponseOutput.getCursor(), "plans"));

        IDataUtil.put(pipelineCursor, "packageResponse", packageResponseOutput);
    }

    /**
     * Looks up each entry's "id" with TeamUtils and adds restrictViewAsset=true only where the
     * current user may not act on that asset; permitted entries get no key. A null or empty array
     * is skipped.
     */
    private void addRestrictView(IData[] dataArray) {
        if (dataArray != null && dataArray.length > 0 ){
            for (IData iData : dataArray) {
                String apiId = IDataUtil.getString(iData.getCursor(), "id");
                if (!TeamUtils.canCurrentUserPerformActionOnAsset(apiId)){
                    IDataUtil.put(iData.getCursor(), "restrictViewAsset", true);
                }
            }
        }
    }


    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {

    }
}
