/*
 * Serves the core migration REST resource through the shared MigrationManager. A POST on the
 * source or target path parameter converts the request pipeline into a MigrateRequest and starts
 * that side of the migration. A GET on the status path reports the workflow recorded under the
 * migrateCore key. Both methods read $resourceID before they clear the pipeline and build output,
 * because the clear would remove the parameter.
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

public class MigrationCoreResourceHandler extends AbstractMigrationResourceHandler {

	/**
	 * Key passed to getStatus to select the core workflow from the manager.
	 */
	public static final String MIGRATE_CORE = "migrateCore";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(MigrationCoreResourceHandler.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	@Override
	public void handlePostRequest(IData pipeline) throws Exception {

		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");

		IDataCursor cursor = pipeline.getCursor();

		String pathParam = IDataUtil.getString(cursor, "$resourceID");
		cursor.destroy();
		LOG_RES.logger().infoString("MigrationCoreResourceHandler handlePostRequest invoked with path param: " + pathParam);

		// Stays false when the parameter is neither source nor target, so such a request also gets
		// the 409 below.
		boolean accepted = false;

		if (Objects.equals(SOURCE, pathParam)) {
			Converter<Object, ?> convertor = convFactory.getConverter(ResourceType.MIGRATIONV2_REQUEST);
			// Conversion reads the request body from the pipeline before it is cleared, so it has
			// to come before clearPipeline.
			MigrateRequest migrateRequest = (MigrateRequest) convertor.convertAndValidate(pipeline);
			accepted = migrationManager.migrateSource(migrateRequest);
		} else if (Objects.equals(TARGET, pathParam)) {
			Converter<Object, ?> convertor = convFactory.getConverter(ResourceType.MIGRATIONV2_REQUEST);
			MigrateRequest migrateTargetRequest = (MigrateRequest) convertor.convertAndValidate(pipeline);
			accepted = migrationManager.migrateTarget(migrateTargetRequest);
		}

		// False means the manager did not accept the request. The reply is then 409, and the JSON
		// body is still written after it.
		if (!accepted) {
			APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(409, "Migration in-progress");
		}

		// Clearing before serialisation keeps the request's inputs out of the JSON reply, which is
		// built from whatever the cleared pipeline holds.
		Service.doInvoke("pub.flow", "clearPipeline", pipeline);

		APIGatewayServiceResponseUtils.getInstance().populateResponse(CommonUtils.documentToJsonString(pipeline),
				"application/json");
	}

	@Override
	public void handleGetRequest(IData pipeline) throws Exception {

		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");

		IDataCursor cursor = pipeline.getCursor();
		String pathParam = IDataUtil.getString(cursor, "$resourceID");
		cursor.destroy();

		// Only the status path is served. Any other value, including a missing one, throws.
		if (!Objects.equals(pathParam, STATUS)) {
			throw new UnsupportedOperationException();
		}

		Service.doInvoke("pub.flow", "clearPipeline", pipeline);

		Converter<Object, ?> converter = convFactory.getConverter(ResourceType.MIGRATIONV2_STATUS_RESPONSE);

		MigrationWorkFlowContext context = migrationManager.getStatus(MIGRATE_CORE);

		if (context == null) {
			APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(409, "No status to show");
		} else {
			// A failed workflow gets 500, but its context is still written to the pipeline so the
			// caller sees the details.
			if (context.getWorkFlowState() == MigrationState.FAILURE)
				APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(500, "Migration failed");
			IDataCursor statusCursor = pipeline.getCursor();
			converter.convertToIData(context, statusCursor);
			statusCursor.destroy();
		}
	}

}
