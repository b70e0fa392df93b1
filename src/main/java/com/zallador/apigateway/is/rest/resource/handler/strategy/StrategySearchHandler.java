/*
 * Serves GET /strategies/_search by resolving the comma-separated "ids" input into stored
 * strategies and writing them to the pipeline as an array. IDs that match nothing are skipped.
 * includeSecrets is read before the pipeline is cleared and chooses whether secrets are included.
 * POST, PUT and DELETE do nothing.
 */
package com.zallador.apigateway.is.rest.resource.handler.strategy;

import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.apigateway.api.model.security.strategy.IStrategyManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.converter.StrategyConverter;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.SubResourceHandler;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StrategySearchHandler implements SubResourceHandler {

	@Override
	public void handleGetRequest(IData pipeline, String applicationID) throws Exception {
		IDataCursor cursor = pipeline.getCursor();
		// IDs go into a HashSet, so duplicates collapse and the order is not kept. For example,
		// "a,b,a" is looked up as {a, b}. No trimming is done, so "a, b" looks up " b".
		String strategyIds = IDataUtil.getString(cursor, "ids");
		Set<String> idsSet = new HashSet<String>();
		if (!CollectionUtils.isEmpty(strategyIds)) {
			idsSet.addAll(Arrays.asList(strategyIds.split(",")));
		}
		IStrategyManager strategyManager = (IStrategyManager) BeanConfigUtil.getInstance().getBean("strategyManager");
		List<BaseStrategy> strategies = new ArrayList<BaseStrategy>();
		for (String id : idsSet) {
			BaseStrategy strategy = strategyManager.getStrategy(id);
			// IDs with no stored strategy are dropped silently, so the result may be shorter than
			// the list requested, or empty.
			if (strategy != null) {
				strategies.add(strategyManager.getStrategy(id));
			}
		}
	    // Read before the clear below, which would remove it. A missing value defaults to false.
	    Boolean includeSecrets = IDataUtil.getBoolean(pipeline.getCursor(), "includeSecrets");
	    StrategyConverter.StrategyConverterContext context = new StrategyConverter.StrategyConverterContext(includeSecrets == null ? false : includeSecrets);

		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
        // Clearing drops "ids" and all other inputs, so the response holds only the strategy array
        // written next.
        serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		StrategyConverter converter = convFactory.getConverter(ResourceType.STRATEGY, StrategyConverter.class);
		converter.convertToIDataArray(strategies.toArray(new BaseStrategy[0]), pipeline.getCursor(), context);
	}
	
    @Override
    public void handlePostRequest(IData pipeline, String applicationID) throws Exception {
        // Not Implemented
    }

    @Override
    public void handlePutRequest(IData pipeline, String applicationID) throws Exception {
        // Not Implemented
    }

    @Override
    public void handleDeleteRequest(IData pipeline, String applicationID) throws Exception {
    	// Not Implemented
    }

}
