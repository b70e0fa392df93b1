/*
 * Undoes the import of a rule asset by deleting the rule through the rule manager bean and then
 * running the base importer's undo on the asset.
 */
package com.zallador.apigateway.core.acdl;

import com.zallador.apigateway.api.model.rule.Rule;
import com.zallador.apigateway.archiveimport.acdl.AssetImporter;
import com.zallador.apigateway.archiveimport.acdl.exception.AssetNotFoundException;
import com.zallador.apigateway.core.manager.RuleManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.deployer.common.acdl.AcdlAsset;

public class RuleImporter extends AssetImporter {
	/**
	 * Logs under the RuleManager class in the archive export/import facility.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(RuleManager.class, ILoggerProvider.LoggingFacility.ARCHIVE_EXPORT_IMPORT);

	/**
	 * Does undo import on rule object
	 *
	 * @param asset
	 * @throws AssetNotFoundException
	 */
	@Override
	public void undoImport(AcdlAsset asset) throws AssetNotFoundException  {
		Rule rule = AssetImportHelper.getAPIGatewayModel(asset, getAssetList(), Rule.class);
		RuleManager ruleManager = (RuleManager) BeanConfigUtil.getInstance().getBean("ruleManager");
		try {
			// Any failure, including a null rule, is caught and logged at info level, so the base
			// undo below still runs.
			ruleManager.deleteRule(rule.getId());
		} catch(Exception e) {
			LOG_RES.logger().infoString("Error while doing undo import of rule object : " + (rule != null ? rule.getId() : null));
		}
		super.undoImport(asset);
	}
}
