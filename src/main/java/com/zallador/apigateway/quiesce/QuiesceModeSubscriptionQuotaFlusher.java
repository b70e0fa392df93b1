/*
 * Flushes subscription quota data through the QuotaSurvivalProcessor singleton. It returns a
 * SUCCESS report when the flush completes, or a FAILURE report with a localized message when the
 * flush throws. Nothing here needs restoring afterwards.
 */
package com.zallador.apigateway.quiesce;

import com.zallador.apigateway.api.model.quiesce.FlushType;
import com.zallador.apigateway.migration.Status;
import com.zallador.apigateway.webhook.QuiesceModeDataFlusherReport;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.processors.QuotaSurvivalProcessor;
import com.webmethods.sc.LocalizedMessage;

public class QuiesceModeSubscriptionQuotaFlusher implements IQuiesceModeDataFlusher{

	private static final PGLoggingResources LOG_RES =  new PGLoggingResources(QuiesceModeSubscriptionQuotaFlusher.class,ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	
	@Override
	public QuiesceModeDataFlusherReport flush() {
		LOG_RES.logger().traceString("Running QuiesceModeDataFlusherReport");
		
		try {
			QuotaSurvivalProcessor.getInstance().flush(); 
			return new QuiesceModeDataFlusherReport(FlushType.SUBSCRIPTION_QUOTA, Status.SUCCESS);
			
		} catch (final Exception e){
			// Uses the same message key as the performance metrics flusher; only the flush type
			// argument tells the two failures apart.
			final LocalizedMessage localizedMessage = LOG_RES.newMessage("0300.0227", new Object[]{FlushType.SUBSCRIPTION_QUOTA, e.getLocalizedMessage()}); 
			LOG_RES.logger().debugStackTrace(localizedMessage.getMessage(), e);
			
			return new QuiesceModeDataFlusherReport(FlushType.SUBSCRIPTION_QUOTA, Status.FAILURE,localizedMessage.getMessage());
			
		} 
		
	}
}
