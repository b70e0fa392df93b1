/*
 * Serves a search POST that returns summary documents for APIs, applications or both under the
 * pipeline key searchResult. handlePostRequest picks the asset kind from type and passes optional
 * ids to one of two builders. Each builder fetches assets from its manager bean, turns each one
 * into a summary through buildIdata, clears the pipeline and then writes its array. Because each
 * builder clears the pipeline, the combined path reads the API array back out before building
 * applications and then joins the two. Other HTTP methods throw UnsupportedOperationException.
 */
package com.zallador.apigateway.facade.rest.resource.handler.search;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class SearchFacadeResourceHandler implements IResourceHandler {

    @Override
    public void handlePostRequest(IData pipeline) throws Exception {

        IDataCursor pipelineCursor = pipeline.getCursor();
        // An empty or missing type means no id filter: ids are not read and both builders list
        // every asset. searchResult then holds the APIs followed by the applications.
        String type = IDataUtil.getString(pipelineCursor, "type");

        if (StringUtils.isEmpty(type)) {
            buildApiSearchResponse(null, pipeline, pipelineCursor);
            // The API array must be read out here because the application builder clears the whole
            // pipeline before writing its own searchResult.
            IData[] apiDataArr = IDataUtil.getIDataArray(pipelineCursor, "searchResult");
            buildApplicationSearchResponse(null, pipeline, pipelineCursor);
            // ArrayUtils.addAll returns a new array with the APIs first; for 3 APIs and 2
            // applications the result has 5 entries, indexes 0 to 2 being APIs.
            IDataUtil.put(pipelineCursor, "searchResult",
                    (IData[]) ArrayUtils.addAll(apiDataArr, IDataUtil.getIDataArray(pipelineCursor, "searchResult")));
            pipelineCursor.destroy();
            return;
        } else {
            // ids is read only in this branch; a type other than api or application calls neither
            // builder, so the pipeline is not cleared and gets no searchResult.
            String[] ids = IDataUtil.getStringArray(pipelineCursor, "ids");
            if (type.equals("api"))
                buildApiSearchResponse(ids, pipeline, pipelineCursor);
            else if (type.equals("application"))
                buildApplicationSearchResponse(ids, pipeline, pipelineCursor);
        }

        pipelineCursor.destroy();

    }

    /**
     * Builds the API result: with no ids it lists every stored API sorted by name and system
     * version; with ids it looks each one up and reports unknown ids as error entries.
     */
    private void buildApiSearchResponse(String[] ids, IData pipeline, IDataCursor pipelineCursor) throws Exception {
        IData[] apiDataArr;

        APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        int i = 0;

        // A null or zero-length ids array is treated as list-all, so a request with type api but
        // no ids returns every API.
        if (ids == null || ids.length == 0) {
            List<BaseGatewayAPI> gatewayAPIList = apiManager.getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
            gatewayAPIList.sort(GatewayAPI.API_NAME_AND_SYSTEM_VERSION_COMPARATOR);
            apiDataArr = new IData[gatewayAPIList.size()];
            for (BaseGatewayAPI gatewayAPI : gatewayAPIList) {
                apiDataArr[i] = buildIdata(gatewayAPI.getApiName(), gatewayAPI.getId(), gatewayAPI.getApiVersion(), gatewayAPI.getApiDescription());

                // Only the list-all path attaches scopes. They are serialised to JSON with Jackson
                // and converted to a nested document, and the key is absent when the API has no
                // scopes.
                if (CollectionUtils.neitherNullNorEmpty(gatewayAPI.getScopes())) {
                    ObjectMapper objectMapper = new ObjectMapper();
                    String jsonStr = objectMapper.writeValueAsString(gatewayAPI.getScopes());
                    IDataUtil.put(apiDataArr[i].getCursor(), "scopes", CommonUtils.jsonStringToDocument(jsonStr));
                }

                i++;
            }

        } else {
            // One slot per requested id. Error entries fill from the front in request order, then
            // valid APIs follow sorted; for ids [a, x, b] with x unknown, the result is x's error
            // entry, then a and b in comparator order.
            apiDataArr = new IData[ids.length];
            List<GatewayAPI> gatewayAPIList = new ArrayList<>();

            for (String apiId : ids) {
                GatewayAPI gatewayAPI = apiManager.getApi(apiId);
                if (gatewayAPI != null)
                    gatewayAPIList.add(gatewayAPI);
                else {
                    apiDataArr[i] = IDataFactory.create();
                    IDataUtil.put(apiDataArr[i].getCursor(), "id", apiId);
                    // The post-increment advances the shared index only after the second put, so
                    // the id and error keys land in the same entry.
                    IDataUtil.put(apiDataArr[i++].getCursor(), "error", "Invalid id.");
                }
            }
            gatewayAPIList.sort(GatewayAPI.API_NAME_AND_SYSTEM_VERSION_COMPARATOR);

            for (GatewayAPI gatewayAPI : gatewayAPIList)
                apiDataArr[i++] = buildIdata(gatewayAPI.getApiName(), gatewayAPI.getId(), gatewayAPI.getApiVersion(), gatewayAPI.getApiDescription());

        }
        // Clearing comes after all lookups, so the result replaces every input key, including type
        // and ids.
        Service.doInvoke("pub.flow", "clearPipeline", pipeline);
        IDataUtil.put(pipelineCursor, "searchResult", apiDataArr);
    }

    /**
     * Builds the application result like the API builder, but without sorting. Listed applications
     * keep the persistence order, and requested ids keep the request order, with each unknown id
     * at its own position as an id plus error entry.
     */
    private void buildApplicationSearchResponse(String[] ids, IData pipeline, IDataCursor pipelineCursor) throws Exception {
        IData[] applicationDataArr;

        ApplicationManager applicationManager = (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
        int i = 0;
        Application application;

        if (ids == null || ids.length == 0) {
            List<Application> applicationList = applicationManager.getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
            applicationDataArr = new IData[applicationList.size()];
            for (Application application_ : applicationList) {
                applicationDataArr[i] = buildIdata(application_.getName(), application_.getApplicationID(), application_.getVersion(), application_.getDescription());
                i++;
            }
        } else {
            applicationDataArr = new IData[ids.length];
            for (String applicationId : ids) {
                application = applicationManager.getApplication(applicationId);
                if (application != null)
                    applicationDataArr[i] = buildIdata(application.getName(), application.getApplicationID(), application.getVersion(), application.getDescription());
                else {
                    applicationDataArr[i] = IDataFactory.create();
                    IDataUtil.put(applicationDataArr[i].getCursor(), "id", applicationId);
                    IDataUtil.put(applicationDataArr[i].getCursor(), "error", "Invalid id.");
                }
                i++;
            }

        }

        Service.doInvoke("pub.flow", "clearPipeline", pipeline);
        IDataUtil.put(pipelineCursor, "searchResult", applicationDataArr);
    }

    /**
     * Creates one summary entry. version is omitted when null or empty. restrictViewAsset is set
     * to true only when the current user may not act on the asset with this id; otherwise the key
     * is absent.
     */
    private IData buildIdata(String name, String id, String version, String description) {
        IData iData = IDataFactory.create();
        IDataUtil.put(iData.getCursor(), "id", id);
        IDataUtil.put(iData.getCursor(), "name", name);
        IDataUtil.put(iData.getCursor(), "description", description);
        if (StringUtils.isNotEmpty(version)) {
            IDataUtil.put(iData.getCursor(), "version", version);
        }

        if (!TeamUtils.canCurrentUserPerformActionOnAsset(id)) {
            IDataUtil.put(iData.getCursor(), "restrictViewAsset", true);
        }

        return iData;
    }

    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void handleGetRequest(IData pipeline) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        throw new UnsupportedOperationException();
    }
}
