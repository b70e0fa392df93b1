/*
 * Flushes performance metrics for every API that the apiManager bean reports as active. It calls
 * flushPerfDataPolicies on a deployer built for those APIs, then waits until the shared interval
 * counter has advanced by at least waitingInterval. It always restores the policies in finally
 * once the deployer exists. Errors are not thrown; they come back as a FAILURE report.
 */
package com.zallador.apigateway.quiesce;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.quiesce.FlushType;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.migration.Status;
import com.zallador.apigateway.webhook.QuiesceModeDataFlusherReport;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.policy.BaseIntervalManager;
import com.zallador.pg.pgmen.processors.PerformanceDataDeployer;
import com.webmethods.sc.LocalizedMessage;

import java.util.Collection;

public class QuiesceModePerformanceMetricsFlusher implements IQuiesceModeDataFlusher{

	private static final PGLoggingResources LOG_RES =  new PGLoggingResources(QuiesceModePerformanceMetricsFlusher.class,ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	
	/**
	 * A **minimum** waiting interval from issuing a command to flush the performance metrics data,
	 * until the execution of this command has completed.
	 * */
	private long waitingInterval;

	/**
	 * The int is widened to the long field; zero or a negative value makes the wait loop in flush
	 * exit at once.
	 */
	public void setWaitingInterval(final int waitingInterval) {
		this.waitingInterval = waitingInterval;
	}

	@Override
	public QuiesceModeDataFlusherReport flush() {
		LOG_RES.logger().traceString("Running QuiesceModeDataFlusherReport");
		PerformanceDataDeployer deployer = null;
		try {
			final int startInterval = BaseIntervalManager.inst().getCurrentInterval();
			final APIManager apiManager = (APIManager) BeanConfigUtil.getInstance()
					.getBean("apiManager");
			Collection<? extends GatewayAPI> apis = apiManager.getActiveAPIS();
			// The raw Collection cast lets the wildcard-typed API collection be passed to the
			// deployer's constructor.
			deployer = new PerformanceDataDeployer((Collection) apis);
			deployer.flushPerfDataPolicies();

			// Counts elapsed intervals, not milliseconds, polling once a second: with
			// startInterval 10 and waitingInterval 2, the loop sleeps until the counter reads 12.
			while (BaseIntervalManager.inst().getCurrentInterval() - startInterval < waitingInterval) {
				Thread.sleep(1000);
			}
			
			return new QuiesceModeDataFlusherReport(FlushType.PERFORMANCE_METRICS, Status.SUCCESS);
			
		} catch (final Exception e){
			// The message names the flush type and the exception text. It is logged with its stack
			// trace only at debug level and is returned in the failure report.
			final LocalizedMessage localizedMessage = LOG_RES.newMessage("0300.0227", new Object[]{FlushType.PERFORMANCE_METRICS, e.getLocalizedMessage()}); 
			LOG_RES.logger().debugStackTrace(localizedMessage.getMessage(), e);
			
			return new QuiesceModeDataFlusherReport(FlushType.PERFORMANCE_METRICS, Status.FAILURE,localizedMessage.getMessage());
			
		} finally {
			// The deployer is null only if the failure happened before it was built. Otherwise the
			// policies are restored after success, after any exception and after an interrupted
			// sleep.
			if (deployer != null) {
				deployer.restorePerfDataPolicies();
			}
		}
	}
}
