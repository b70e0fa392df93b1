/*
 * Serves dashboard REST calls. GET reads every stored dashboard from the persistence bean, narrows
 * the list by resource ID, sorts it by title and converts each entry into an IData record under
 * "dashboard". A PUT with resource ID "restore" hands off to the dashboard manager, while POST and
 * DELETE do nothing. The persistence handler is fetched once in the constructor; the service
 * manager, dashboard manager and converter are looked up from the bean registry on each call.
 */
package com.zallador.apigateway.is.rest.resource.handler.dashboard;

import com.zallador.apigateway.api.model.dashboard.Dashboard;
import com.zallador.apigateway.core.manager.DashboardManager;
import com.zallador.apigateway.core.persistence.handlers.DashboardPersistenceHandler;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A handler to process the dashboard rest operations done using the API
 *
 */
public class DashboardResourceHandler implements IResourceHandler {

    private DashboardPersistenceHandler dashboardPersistenceHandler;
    /**
     * IDs removed by the "custom" filter. The list is empty unless setDefaultDashboards replaces
     * it, and while empty "custom" returns every dashboard.
     */
    List<String> defaultDashboards = new ArrayList<>();

    public DashboardResourceHandler() {
        this.dashboardPersistenceHandler = (DashboardPersistenceHandler) BeanConfigUtil.getInstance()
                .getBean("dashboardPersistenceHandler");
    }

    @Override
    public void handlePostRequest(IData pipeline) throws Exception {
    	// no POST requests
    }

    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();

        final ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance()
                .getBean("serviceManager");
        final String resourceId = IDataUtil.getString(pipelineCursor, "$resourceID");
        // Any resource ID other than "restore", null included, returns at once and leaves the
        // pipeline as received.
        if (!"restore".equals(resourceId)) {
            return;
        }
        serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
        // Restore all dashboard objects
        DashboardManager dashboardManager = (DashboardManager) BeanConfigUtil.getInstance()
                .getBean("dashboardManager");
        dashboardManager.restoreDashboardObjects();
    }

    @Override
    public void handleGetRequest(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();

        final ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance()
                .getBean("serviceManager");
        // Read before clearPipeline runs below, because the cleared pipeline no longer holds the
        // request inputs.
        String dashboardId = IDataUtil.getString(pipelineCursor, "$resourceID");

        final List<Dashboard> dashboards = this.dashboardPersistenceHandler.fetchAllDashboards();

        serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
        // A resource ID other than "api" or "custom", null included, skips both filters and
        // returns all dashboards.
        if ("api".equals(dashboardId)) {
            // For "api", keep only API-specific dashboards, then drop the three built-in IDs. For
            // example, A (API-specific), API-specific-dashboard and B (not API-specific) leave
            // only A.
            dashboards.removeIf(argument -> !argument.isAPISpecificDashboard());
            dashboards.removeIf(argument -> "API-specific-dashboard".equals(argument.getDashboardId())
                    || "Websocket-dashboard".equals(argument.getDashboardId())
                    || "GraphQL-API-specific-dashboard".equals(argument.getDashboardId()));
        }
        if ("custom".equals(dashboardId)) {
            dashboards.removeIf(argument -> defaultDashboards.contains(argument.getDashboardId()));
        }
        // sort by Dashboard title in the dashboard list
        dashboards.sort(Comparator.comparing(Dashboard::getDashboardTitle));
        // Sized to the filtered list, so index i follows the sorted order one to one.
        final IData[] dashboardArr = new IData[dashboards.size()];
        int i = 0;
        for (Dashboard dashboard : dashboards) {
            dashboardArr[i] = IDataFactory.create();
            final IDataCursor dashboardDataCur = dashboardArr[i].getCursor();
            Converter dashboardConverter = getDashboardConverter();
            dashboardConverter.convertToIData(dashboard, dashboardDataCur);
            i++;
        }
        // Written through the cursor opened before the clear, so this array is the only response
        // key.
        IDataUtil.put(pipelineCursor, "dashboard", dashboardArr);

        pipelineCursor.destroy();
    }

    /**
     * Returns the converter registered for ResourceType.DASHBOARD in the converterFactory bean;
     * the GET loop calls it once per dashboard.
     */
    private Converter getDashboardConverter() {
        // Get dashboard converter
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance()
                .getBean("converterFactory");
        return convFactory.getConverter(ResourceType.DASHBOARD);
    }

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		// no DELETE requests
		return 0;
	}

	public List<String> getDefaultDashboards() {
		return defaultDashboards;
	}

	public void setDefaultDashboards(List<String> defaultDashboards) {
		this.defaultDashboards = defaultDashboards;
	}

}
