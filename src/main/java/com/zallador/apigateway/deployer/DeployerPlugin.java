/*
 * Static entry points for the Deployer's registered services. Each one creates a new task object
 * and passes the caller's pipeline to process, which logs the call and delegates to the task. Each
 * task reads its parameters from that same IData and writes its results back into it, so callers
 * find the output in the pipeline they passed in. Since every call builds a new task, nothing
 * stored in a task's fields carries over from one service call to the next.
 */
package com.zallador.apigateway.deployer;

import com.zallador.apigateway.deployer.task.ActivateCheckpoint;
import com.zallador.apigateway.deployer.task.ActivateDeployment;
import com.zallador.apigateway.deployer.task.Checkpoints;
import com.zallador.apigateway.deployer.task.DeleteAsset;
import com.zallador.apigateway.deployer.task.DeleteCheckpoints;
import com.zallador.apigateway.deployer.task.DeleteDeliverArtifacts;
import com.zallador.apigateway.deployer.task.DeliverArtifacts;
import com.zallador.apigateway.deployer.task.DeployerTask;
import com.zallador.apigateway.deployer.task.ListAssets;
import com.zallador.apigateway.deployer.task.Ping;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

/**
 * 
 * 
 * This class is the entry point for the servcies being called from the
 * Deployment plugin. All public methods of this class are accessible through
 * ISer API Gateway by Deployer's registered servcies. These APIs are used to
 * deploy Deployment projects to API Gateway.
 * 
 * 
 *
 */
public class DeployerPlugin {

	/**
	 * Uses the same archive export/import facility as the shared constants, and the logger below
	 * is obtained from it.
	 */
	private static final LogUtils log = new LogUtils(DeployerPlugin.class,
			ILoggerProvider.LoggingFacility.ARCHIVE_EXPORT_IMPORT);

	private static final PGLogger logger = log.getLogger();

	public static void ping(IData input) throws ServiceException {
		process(new Ping(), input);
	}

	public static void deliverArtifacts(IData input) throws ServiceException {
		process(new DeliverArtifacts(), input);
	}

	public static void deleteDeliveredArtifacts(IData input) throws ServiceException {
		process(new DeleteDeliverArtifacts(), input);
	}

	public static void activateDeployment(IData input) throws ServiceException {
		process(new ActivateDeployment(), input);
	}

	public static void checkpoints(IData input) throws ServiceException {
		process(new Checkpoints(), input);
	}

	public static void deleteCheckpoints(IData input) throws ServiceException {
		process(new DeleteCheckpoints(), input);
	}

	public static void activateCheckpoint(IData input) throws ServiceException {
		process(new ActivateCheckpoint(), input);
	}

	public static void listAssets(IData input) throws ServiceException {
		process(new ListAssets(), input);
	}

	public static void deleteAssets(IData input) throws ServiceException {
		process(new DeleteAsset(), input);
	}

	/**
	 * The debug check stops the message string, including the pipeline's text form, from being
	 * built when debug logging is off.
	 */
	private static void process(DeployerTask task, IData input) throws ServiceException {
		if (logger.isDebugEnabled()) {
			logger.debugString("Deployer Task:" + task.getClass() + ".Input:" + input);
		}
		// A ServiceException thrown by the task passes through to the service caller unchanged.
		task.process(input);
	}

}
