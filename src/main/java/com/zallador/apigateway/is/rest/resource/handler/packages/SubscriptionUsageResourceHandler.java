/*
 * Serves read-only usage data for subscriptions. A GET reads the filter and paging parameters from
 * the pipeline and removes them. It then builds a query over quota accumulators whose
 * multipleEntry term is "false", sorted by application name. The query either returns the matching
 * accumulators, converted into the pipeline by the subscription converter, or returns only their
 * total under "count". POST, PUT and DELETE are rejected with MethodNotAllowedException.
 */
package com.zallador.apigateway.is.rest.resource.handler.packages;

import com.zallador.apigateway.core.datastore.RegexQueryFilter;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.converter.SubscriptionConverter;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.SubResourceHandler;
import com.zallador.apigateway.packages.QuotaAccumulator;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.pgmen.processors.QuotaAccumulatorUtils;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.app.b2b.server.MethodNotAllowedException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscriptionUsageResourceHandler implements SubResourceHandler {

    /**
     * Shared instance handed out by getInstance. Its serviceManager field is looked up from the
     * bean configuration when this instance is created.
     */
    public static final SubscriptionUsageResourceHandler instance = new SubscriptionUsageResourceHandler();
    private static final String NAME = "name";
    private static final String FROM = "from";
    private static final String SIZE = "size";
    private static final String APPLICATION_NAME = "applicationName";
    private static final String APPLICATION_ID = "applicationId";
    public static final String PACKAGE = "package";
    public static final String PLAN = "plan";
    public static final String PACKAGE_NAME = "packageName";
    public static final String PLAN_NAME = "planName";
    private static final String COUNT = "count";
    public static final String PREVIOUS_USAGE = "previousUsage";
    /**
     * Used only to clear the pipeline before the not-found error for a single application.
     */
    ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");

    public static SubscriptionUsageResourceHandler getInstance() {
        return instance;
    }

    @Override
    public void handleGetRequest(IData pipeline, String resource) throws Exception {
        IDataCursor cursor = pipeline.getCursor();
        // A resource of "usage" (in any letter case) is the collection path, so it becomes null,
        // meaning no application id. Any other value is treated as an application id.
        getUSage(pipeline, "usage".equalsIgnoreCase(resource) ? null : resource, cursor);
    }

    @Override
    public void handlePostRequest(IData pipeline, String applicationID) throws Exception {
        // All write methods are rejected; this handler only reads usage.
        throw new MethodNotAllowedException();
    }

    @Override
    public void handlePutRequest(IData pipeline, String applicationID) throws Exception {
        throw new MethodNotAllowedException();
    }

    @Override
    public void handleDeleteRequest(IData pipeline, String applicationID) throws Exception {
        throw new MethodNotAllowedException();
    }

    private Converter<Object, SubscriptionConverter.SubscriptionConverterContext> getSubscriptionConverter() {
        // The factory is looked up on every call rather than cached, so each conversion fetches
        // its converter afresh.
        ConverterFactory convFactory = (ConverterFactory) ConfigProvider.getInstance().getBeanProvider().getBean("converterFactory");
        return convFactory.getConverter(ResourceType.SUBSCRIPTION);
    }

    /**
     * When an application id is given, it is the only filter applied. The name, package and plan
     * parameters are still read and removed, but they are ignored. The id must match whole, while
     * name, package and plan are each wrapped as ".*value.*" so they match as a substring. For
     * example, package "Gold" becomes ".*gold.*", since name, package and plan are lower-cased and
     * the id is not.
     */
    private void getUSage(IData pipeline, String resource, IDataCursor cursor) throws Exception {
        Map<String, Object> filter = new HashMap();
        boolean isApplicationIdEmpty = CollectionUtils.eitherNullOrEmpty(resource);
        if (!isApplicationIdEmpty) {
            filter.put(APPLICATION_ID, resource);
        }
        String name = IDataUtil.getString(cursor, NAME);
        if (isApplicationIdEmpty && name != null) {
            filter.put(APPLICATION_NAME, ".*" + name.toLowerCase() + ".*");
        }
        // Each parameter is removed after being read, even when the application id made it
        // irrelevant. This keeps the query inputs out of the pipeline, which is later handed to
        // the converter as its source and receives the output.
        IDataUtil.remove(cursor, NAME);
        String pkg = IDataUtil.getString(cursor, PACKAGE);
        if (isApplicationIdEmpty && pkg != null) {
            filter.put(PACKAGE_NAME, ".*" + pkg.toLowerCase() + ".*");
        }
        IDataUtil.remove(cursor, PACKAGE);
        String plan = IDataUtil.getString(cursor, PLAN);
        if (isApplicationIdEmpty && plan != null) {
            filter.put(PLAN_NAME, ".*" + plan.toLowerCase() + ".*");
        }
        IDataUtil.remove(cursor, PLAN);
        // Paging starts at 0 when "from" is absent.
        int from = IDataUtil.getInt(cursor, FROM, 0);
        IDataUtil.remove(cursor, FROM);
        boolean count = IDataUtil.getBoolean(cursor, COUNT, false);
        IDataUtil.remove(cursor, COUNT);
        // Count mode forces size 0 because only the total is needed. Otherwise an absent "size"
        // gives -1, which is passed unchanged to the root query.
        int size = count ? 0 : IDataUtil.getInt(cursor, SIZE, -1);
        IDataUtil.remove(cursor, SIZE);
        // With no id and no name, package or plan, the filter would be empty. The ".*" pattern on
        // applicationName stands in for it and matches every name, so a bare usage GET lists
        // everything.
        if (filter.size() == 0) {
            filter.put(APPLICATION_NAME, ".*");
        }
        if (!count) {
            GatewayQuery.BooleanQuery<QuotaAccumulator> quotaUsageQuery = getQuotaAccumulatorBooleanQuery(filter);
            GatewayQuery.RootQuery<QuotaAccumulator> rootQuery = getQuotaAccumulatorRootQuery(from, size, quotaUsageQuery);
            List<QuotaAccumulator> quotas = QuotaAccumulatorUtils.getQuotaAccumulatorManager().getAllQuotaAccumulatorsByQuery(rootQuery);
            // A non-empty resource means one application was asked for, and an empty result for it
            // is an error rather than an empty list.
            boolean isSingleAppUsage = CollectionUtils.neitherNullNorEmpty(resource);
            if(isSingleAppUsage && CollectionUtils.eitherNullOrEmpty(quotas)){
                // The pipeline is cleared through pub.flow:clearPipeline before the
                // NotFoundException is thrown.
                this.serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
                throw new NotFoundException("Usage details not found the application id - "+resource);
            }
            convertQuotaToIData(pipeline, quotas, isSingleAppUsage);
        } else {
            // In count mode the resource id is removed, and only the total is written back.
            IDataUtil.remove(cursor, "$resourceID");
            GatewayQuery.BooleanQuery<Integer> quotaUsageQuery = getQuotaAccumulatorBooleanQuery(filter);
            GatewayQuery.RootQuery<Integer> rootQuery = getQuotaAccumulatorRootQuery(from, size, quotaUsageQuery);
            int quotaUsageCount = QuotaAccumulatorUtils.getQuotaAccumulatorManager().count(rootQuery);
            // The total is stored under the same "count" key that was read and removed as the mode
            // flag above.
            IDataUtil.put(pipeline.getCursor(), COUNT, quotaUsageCount);
        }
    }

    private void convertQuotaToIData(IData pipeline, List<QuotaAccumulator> quotas, boolean isSingleAppUsage) throws Exception {
        // The query already kept only accumulators whose multipleEntry term is "false". The field
        // is then nulled on each result before conversion.
        quotas.forEach(qa -> {
            qa.setMultipleEntry(null);
        });
        Converter<Object, SubscriptionConverter.SubscriptionConverterContext> subscriptionConverter = getSubscriptionConverter();
        SubscriptionConverter.SubscriptionConverterContext context = new SubscriptionConverter.SubscriptionConverterContext();
        context.addContextParam("quota", true);
        context.setSrcIData(pipeline);
        // For a single application, only the first accumulator in the list is converted as one
        // object. Otherwise the whole list is converted.
        if(isSingleAppUsage) {
            subscriptionConverter.convertToIData(quotas.get(0), pipeline.getCursor(), context);
        } else {
            subscriptionConverter.convertToIData(quotas, pipeline.getCursor(), context);
        }
    }

    /**
     * Builds an AND of the multipleEntry = "false" term and the regex filter. The filter's entries
     * are joined with the "OR" operator passed to CoreUtils. For example, {packageName:
     * ".*gold.*", planName: ".*basic.*"} gives multipleEntry=false AND (packageName ~ .*gold.* OR
     * planName ~ .*basic.*). getUSage never passes a null map, so the filter branch is always
     * taken from there. The AND query is wrapped in an outer boolean query before it is returned.
     */
    private <T> GatewayQuery.BooleanQuery<T> getQuotaAccumulatorBooleanQuery(Map<String, Object> filter) {
        RegexQueryFilter queryFilter = CoreUtils.getRegexQueryFilter(filter, "OR");
        GatewayQuery.TermsQuery<T> termsQuery = (GatewayQuery.TermsQuery<T>) (Object) ((GatewayQuery.TermsQuery.TermsQueryBuilder) (Object) new GatewayQuery.TermsQuery.TermsQueryBuilder().withKey("multipleEntry")).withTerms(Collections.singletonList("false")).build();
        GatewayQuery.BooleanQuery.BooleanQueryBuilder<GatewayQuery.ANDQuery<T>, T> andQueryBuilder = new GatewayQuery.BooleanQuery.BooleanQueryBuilder(new GatewayQuery.ANDQuery());
        GatewayQuery.ANDQuery<T> andQuery = andQueryBuilder.withChild(termsQuery).build();
        if (filter != null) {
            GatewayQuery.BooleanQuery.BooleanQueryBuilder<GatewayQuery.BooleanQuery<T>, T> subscriptionFilterQuery = GatewayQueryHelper.getBooleanQueryBuilder(queryFilter);
            andQuery = andQueryBuilder.withChild(termsQuery).withChild(subscriptionFilterQuery.build()).build();
        }
        return (GatewayQuery.BooleanQuery<T>) new GatewayQuery.BooleanQuery.BooleanQueryBuilder(andQuery).build();
    }

    /**
     * Applies the from/size paging and an ascending sort on applicationName. Four timing and
     * action-key fields are left out of the returned documents.
     */
    private <T> GatewayQuery.RootQuery<T> getQuotaAccumulatorRootQuery(int from, int size, GatewayQuery.BooleanQuery<T> quotaUsageQuery) {
        return new GatewayQuery.RootQuery.RootQueryBuilder()
                .withQuery(quotaUsageQuery)
                .withSize(size)
                .withFrom(from)
                .withSortBy(new GatewayQuery.SortBy(APPLICATION_NAME, GatewayQuery.GatewaySortOrder.ASC))
                .excludeField("policyActionKey")
                .excludeField("lastTickInterval")
                .excludeField("startTickInterval")
                .excludeField("lastSurvivalTime")
                .build();
    }
}
