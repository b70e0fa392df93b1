/*
 * Loads a stored gateway API by id and runs the OData metadata analyzer over its definition,
 * passing in both the metadata URL and the stored metadata document. The APIManager it uses is
 * looked up once, when the class is first loaded.
 */
package com.zallador.apigateway.acdl.odata.parser;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.odata.ODataAPI;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.odata.edm.EdmEntityContainerData;
import com.zallador.apigateway.core.odata.parser.ODataAnalyzer;
import com.zallador.pg.init.BeanConfigUtil;

public class ODataParser {
	
	/**
	 * This looks up the bean named apiManager during class initialization, so that bean must be
	 * registered before ODataParser is first used. A failed lookup or cast makes the class fail to
	 * load.
	 */
	private static APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");

	public static void parse(String apiId) throws Exception {
		GatewayAPI gatewayAPI = apiManager.getApi(apiId);
		// The cast throws if the stored API is not an OData API.
		ODataAPI api = (ODataAPI) gatewayAPI.getApiDefinition();
		ODataAnalyzer analyzer = new ODataAnalyzer(api.getMetadataURL(), api.getMetaDataDocument());
		EdmEntityContainerData edmEntityContainerData = analyzer.analyze();
		edmEntityContainerData.getActions();
	}

}
