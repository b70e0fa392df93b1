/*
 * Reports this node's cluster health as an ordered string map, wrapped in a HealthResult, or in a
 * HealthErrorResult when the check fails. When the shared cache manager bean reports Ignite, the
 * state and node count come from it. Otherwise the server's cluster settings and cluster node
 * services are invoked. Those invocations run under a temporary InvokeState with access checks
 * off, and the caller's state is put back in finally.
 */
package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class ClusterHealth extends AbstractHealthCheck {

	public static final String STR_NODE_NOT_IN_CLUSTER = "Node is not in cluster";
	private static final String IS_SVC_QUERY = "wm.server.query";
	private static final String IS_SVC_GET_CLUSTER_SETTINGS = "getClusterSettings";
	private static final String IS_SVC_GET_CLUSTER_NODES = "getClusterNodes";
	private static final String IS_SVC_SERVER = "wm.server";
	private static final String STR_CLUSTER_AWARE = "clusterAware";
	private static final String STR_IS_CLUSTER_AWARE = "isClusterAware";
	private static final String STR_MEMBERS = "members";
	private static final String STR_NODES = "nodes";
	private static final String STR_NON_CLUSTER = "Non-Clustered node";
	private static final String STR_IGNITE = "Ignite";
	
	
	@Override
	public HealthResult checkHealth() {
		
		CacheManager cacheManager = (CacheManager)BeanConfigUtil.getInstance().getBean("PgMenSharedCacheManager");
		// The Ignite branch returns early, so none of the server-service calls below run for it.
		if (cacheManager.isIgnite()) {
			return checkIgniteHealth(cacheManager);
		}
			
		boolean success = true;
		// LinkedHashMap keeps keys in insertion order, so status, which is put first, leads the
		// output.
		Map<String, String> resultMap = new LinkedHashMap<String, String>();
		IData pipeline = IDataFactory.create();
		InvokeState currentState = InvokeState.getCurrentState();
		try {
			// A fresh InvokeState with access checking off lets the internal query services run
			// regardless of the caller's permissions. The saved currentState is restored in
			// finally so the thread does not keep this state.
			InvokeState is = new InvokeState();
			is.setCheckAccess(false);
			InvokeState.setCurrentState(is);
			resultMap.put(JSON_ELEMENT_STATUS, HealthState.GREEN.getName());
			IData clusterSettings = Service.doInvoke(IS_SVC_QUERY, IS_SVC_GET_CLUSTER_SETTINGS, pipeline);
			IDataCursor idcForclusterAware = clusterSettings.getCursor();
			String isClusterAware = IDataUtil.getString(idcForclusterAware, STR_CLUSTER_AWARE);
			IDataUtil.put(idcForclusterAware,STR_IS_CLUSTER_AWARE, isClusterAware);
			idcForclusterAware.destroy();
			resultMap.put(STR_IS_CLUSTER_AWARE, isClusterAware);

			if ("true".equalsIgnoreCase(isClusterAware)) {
				IData idClrNodes = Service.doInvoke(IS_SVC_SERVER, IS_SVC_GET_CLUSTER_NODES, pipeline);
				IDataCursor idCursorForNodes = idClrNodes.getCursor();
				String[] clusterNodes = IDataUtil.getStringArray(idCursorForNodes, STR_MEMBERS);
				// A missing or single-member list counts as not clustered. With one member the
				// status turns RED and the result becomes an error; with 3 members, nodes is "3".
				if (clusterNodes == null || clusterNodes.length <= 1) {
					success = false;
					resultMap.put(JSON_ELEMENT_STATUS, HealthState.RED.getName());
					resultMap.put("message", STR_NODE_NOT_IN_CLUSTER);
				} else {
					resultMap.put(STR_NODES, "" + clusterNodes.length);
				}
				idCursorForNodes.destroy();
			} else {
				resultMap.put("message", STR_NON_CLUSTER);
			}
			// Response time is added only on paths that finish without an exception.
			putResponseTime(resultMap);

		} catch (Exception e) {
			success = false;
			resultMap.put(JSON_ELEMENT_STATUS, HealthState.RED.getName());
			resultMap.put("message", e.getMessage());
		}
		finally {
			InvokeState.setCurrentState(currentState);
		}

		return success ? new HealthResult(resultMap) : new HealthErrorResult(resultMap, resultMap.get("message"));
	}

	private HealthResult checkIgniteHealth(CacheManager cacheManager) {
		boolean success = true;
		Map<String, String> resultMap = new LinkedHashMap<String, String>();
		
		try {
			resultMap.put(STR_IS_CLUSTER_AWARE, "true");
			resultMap.put("type", STR_IGNITE);
			
			CacheManager.State state = cacheManager.getClusterHealthState();
			// Any state other than STARTED sets status RED, yet success stays true, so a plain
			// HealthResult is still returned. Only an exception yields a HealthErrorResult.
			if ( state == CacheManager.State.STARTED) {
				resultMap.put(JSON_ELEMENT_STATUS, HealthState.GREEN.getName());
				resultMap.put(STR_NODES, "" + cacheManager.getClusterNodeCount());
			} else {
				resultMap.put(JSON_ELEMENT_STATUS, HealthState.RED.getName());
				resultMap.put("message", "cluster is " + state);
			}

			putResponseTime(resultMap);
		}
		catch(Exception e)
		{
			success = false;
			resultMap.put(JSON_ELEMENT_STATUS, HealthState.RED.getName());
			resultMap.put("message", e.getMessage());
		}
		
		return success ? new HealthResult(resultMap) : new HealthErrorResult(resultMap, resultMap.get("message"));
	}

}
