/*
 * Serves rollback of a migration. A POST on source or target asks the MigrationManager to roll
 * back that side, without converting any request body. A GET on status reports the workflow kept
 * under migrateRollback. A refused rollback or an unknown path parameter gives 409, and a failed
 * workflow gives 500 with its context still returned.
 */
package com.zallador.apigateway.is.rest.resource.handler.migrationv2;

import java.util.Objects;

import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.migration.model.MigrationState;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class MigrationRollbackResourceHandler extends AbstractMigrationResourceHandler {

	/**
	 * Status key read by handleGetRequest.
	 */
	public static final String MIGRATE_ROLLBACK = "migrateRollback";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(MigrationRollbackResourceHandler.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		IDataCursor cursor = pipeline.getCursor();

		String pathParam = IDataUtil.getString(cursor, "$resourceID");
		LOG_RES.logger()
				.infoString("MigrationCoreResourceHandler handlePostRequest invoked with path param: " + pathParam);

		boolean accepted = false;

		if (Objects.equals(SOURCE, pathParam)) {
			// Rollback takes no arguments, so the path parameter alone decides which side is
			// rolled back.
			accepted = migrationManager.rollbackSource();
		} else if (Objects.equals(TARGET, pathParam)) {
			accepted = migrationManager.rollbackTarget();
		}

		if (!accepted) {
			APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(409, "Migration in-progress");
		}

		// Clearing before serialisation means the JSON body reflects the cleared pipeline, not the
		// request inputs.
		Service.doInvoke("pub.flow", "clearPipeline", pipeline);

		APIGatewayServiceResponseUtils.getInstance().populateResponse(CommonUtils.documentToJsonString(pipeline),
				"application/json");
	}

	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");

		// The parameter is read before clearPipeline below removes it.
		String pathParam = IDataUtil.getString(pipeline.getCursor(), "$resourceID");

		if (!Objects.equals(pathParam, STATUS)) {
			throw new UnsupportedOperationException();
		}

		Service.doInvoke("pub.flow", "clearPipeline", pipeline);

		// Used only when a workflow context exists, to copy its fields into the pipeline.
		Converter<Object, ?> converter = convFactory.getConverter(ResourceType.MIGRATIONV2_STATUS_RESPONSE);

		MigrationWorkFlowContext context = migrationManager.getStatus(MIGRATE_ROLLBACK);

		// With no recorded rollback workflow the reply is 409, and no status fields are added.
		if (context == null) {
			APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(409, "No status to show");
		} else {
			if (context.getWorkFlowState() == MigrationState.FAILURE)
				APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(500, "Migration failed");
			converter.convertToIData(context, pipeline.getCursor());
		}
	}

}
