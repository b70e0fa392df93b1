/*
 * Serves the events-and-logs migration REST resource with the same flow as the core handler. A
 * POST on source or target converts the pipeline to a MigrateRequest and asks the MigrationManager
 * to start that side. A GET on status returns the workflow stored under migrateEventsLogs. Results
 * go back through APIGatewayServiceResponseUtils: a status code is set on refusal or failure, and
 * the body is either written as JSON or left in the pipeline.
 */
package com.zallador.apigateway.is.rest.resource.handler.migrationv2;

import java.util.Objects;

import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.migration.model.MigrateRequest;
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

public class MigrationEventsAndLogsResourceHandler extends AbstractMigrationResourceHandler {

	/**
	 * Key under which the manager keeps this workflow's status; GET reads it.
	 */
	public static final String MIGRATE_EVENTS_LOGS = "migrateEventsLogs";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(
			MigrationEventsAndLogsResourceHandler.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");

		IDataCursor cursor = pipeline.getCursor();

		String pathParam = IDataUtil.getString(cursor, "$resourceID");
		LOG_RES.logger().infoString(
				"MigrationEventsAndLogsResourceHandler handlePostRequest invoked with path param: " + pathParam);

		// Unmatched path parameters leave this false and fall through to the 409 response.
		boolean accepted = false;

		if (Objects.equals(SOURCE, pathParam)) {
			Converter<Object, ?> convertor = convFactory.getConverter(ResourceType.MIGRATIONV2_REQUEST);
			// Reads the request from the pipeline before the pipeline is cleared below.
			MigrateRequest migrateRequest = (MigrateRequest) convertor.convertAndValidate(pipeline);
			accepted = migrationManager.migrateSource(migrateRequest);
		} else if (Objects.equals(TARGET, pathParam)) {
			Converter<Object, ?> convertor = convFactory.getConverter(ResourceType.MIGRATIONV2_REQUEST);
			MigrateRequest migrateTargetRequest = (MigrateRequest) convertor.convertAndValidate(pipeline);
			accepted = migrationManager.migrateTarget(migrateTargetRequest);
		}

		if (!accepted) {
			APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(409, "Migration in-progress");
		}

		// Clears the inputs so that the JSON body that follows is built from the cleared pipeline
		// and does not echo the request.
		Service.doInvoke("pub.flow", "clearPipeline", pipeline);

		APIGatewayServiceResponseUtils.getInstance().populateResponse(CommonUtils.documentToJsonString(pipeline),
				"application/json");
	}

	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");

		String pathParam = IDataUtil.getString(pipeline.getCursor(), "$resourceID");

		// A missing or different $resourceID throws, since only status is served.
		if (!Objects.equals(pathParam, STATUS)) {
			throw new UnsupportedOperationException();
		}

		Service.doInvoke("pub.flow", "clearPipeline", pipeline);

		Converter<Object, ?> converter = convFactory.getConverter(ResourceType.MIGRATIONV2_STATUS_RESPONSE);

		// A null result is answered with 409, and no status fields are written.
		MigrationWorkFlowContext context = migrationManager.getStatus(MIGRATE_EVENTS_LOGS);

		if (context == null) {
			APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(409, "No status to show");
		} else {
			// A failed workflow still has its context written after the 500 is set.
			if (context.getWorkFlowState() == MigrationState.FAILURE)
				APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(500, "Migration failed");
			// Writes the status fields into the cleared pipeline for the response.
			converter.convertToIData(context, pipeline.getCursor());
		}
	}

}
