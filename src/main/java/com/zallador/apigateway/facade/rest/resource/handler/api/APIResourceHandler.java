/*
 * Serves an API's combined update and its applicable-policies lookup by handing work to other
 * resource handlers taken from the bean factory. A PUT runs fixed steps in order: it registers and
 * unregisters applications, adds and removes package associations, creates policies, and then
 * updates the API itself. Each step reads its own key from the pipeline and builds a fresh
 * sub-pipeline for the handler it calls. Application and package failures are collected in a
 * shared error buffer so later items still run, while the policy and API steps do nothing once an
 * errorDetails entry is in the pipeline. A GET on the applicablePolicies path merges global
 * policies with policies built from the API's packages and plans, and returns them as policy
 * documents.
 */
package com.zallador.apigateway.facade.rest.resource.handler.api;

import com.zallador.apigateway.api.model.InternationalizedString;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.policy.FacadePolicy;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.core.api.engine.DefaultAPIGatewayEngine;
import com.zallador.apigateway.core.manager.PackageManager;
import com.zallador.apigateway.core.manager.PlanManager;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.facade.rest.resource.handler.policy.PolicyResourceHandler;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.RestResourceHandlerFactory;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.MethodType;
import com.zallador.pg.service.IPackageRuntimeManager;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Handles the REST resources defined for the API domain.
 *
 */
public class APIResourceHandler implements IResourceHandler {

	/**
	 * Message catalog for the log keys used here, such as the not-found message raised in
	 * handleGetRequest.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(APIResourceHandler.class,
			ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

	/**
	 * Shared helper used here to write error responses, clone package policies and parse the api
	 * JSON string.
	 */
	private static APIGatewayServiceResponseUtils responseUtils = APIGatewayServiceResponseUtils.getInstance();

	private static final String ERROR_DETAILS = "errorDetails";
	public static final String FROM = "from";
	public static final String SIZE = "size";
	public static final String MASHUP_POLICIES = "mashupPolicies";
	/**
	 * Manager beans are looked up once for each handler instance; getAssociatedPackagePolicies
	 * returns an empty list if the package, plan or runtime manager is null.
	 */
	PackageManager packageManager = (PackageManager) BeanConfigUtil.getInstance()
			.getBean("packageManager");

	PlanManager planManager = (PlanManager) BeanConfigUtil.getInstance().getBean("planManager");

	PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance()
			.getBean("policyManager");

	IPackageRuntimeManager packageRuntimeManager = (IPackageRuntimeManager) BeanConfigUtil.getInstance()
			.getBean("packageDeploymentManager");

	/**
	 * @see com.zallador.apigateway.is.rest.resource.handler.IResourceHandler#handlePostRequest(com.wm.data.IData)
	 */
	public void handlePostRequest(IData pipeline) throws Exception {
	}

	/**
	 * 
	 * @see com.zallador.apigateway.is.rest.resource.handler.IResourceHandler#handlePutRequest(com.wm.data.IData)
	 */
	public void handlePutRequest(IData pipeline) throws Exception {
		// Any exception from the cluster check or from the policy and API steps ends up in this
		// catch and becomes an error response with status 500. Application and package failures
		// never reach it, because they are only recorded in error.
		try {
			DefaultAPIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
			// Runs before any change is made, so a failed check stops the whole update.
			engine.getApiNotificationManager().checkAliveClusterSynchronization();
			StringBuilder error = new StringBuilder();
			// Steps run in this order. The policy and API steps check for errorDetails before
			// doing anything, so an error response written by the policy step stops the API
			// update.
			processAPPRegistering(pipeline, error);
			processAPPDeletion(pipeline, error);
			processPackageAssociationCreation(pipeline, error);
			processPackageAssociationDeletion(pipeline, error);
			processPolicyOperation(pipeline);
			processAPIUpdate(pipeline, error);
			// Buffered application and package failures are reported only when no earlier step has
			// already put errorDetails, so an existing error response is kept.
			if (error.length() > 0 && IDataUtil.get(pipeline.getCursor(), ERROR_DETAILS) == null) {
				responseUtils.populateErrorResponse(500, new Exception(error.toString()), pipeline);
			}
		} catch (Exception e) {
			responseUtils.populateErrorResponse(500, e, pipeline);
		}
	}

	/**
	 * Each entry under createPackageAssociation supplies a package id, and the API id comes from
	 * the top-level apiId key.
	 */
	private void processPackageAssociationCreation(IData pipeline, StringBuilder error) {
		IDataCursor cur = pipeline.getCursor();
		IData[] packages = IDataUtil.getIDataArray(cur, "createPackageAssociation");
		if (packages != null && packages.length > 0) {
			String apiId = IDataUtil.getString(cur, "apiId");
			for (IData apackage : packages) {
				packageOperation(apackage, apiId, true, error);
			}
		}
	}

	private void processPackageAssociationDeletion(IData pipeline, StringBuilder error) {
		IDataCursor cur = pipeline.getCursor();
		IData[] packages = IDataUtil.getIDataArray(cur, "deletePackageAssociation");
		if (packages != null && packages.length > 0) {
			String apiId = IDataUtil.getString(cur, "apiId");
			for (IData apackage : packages) {
				packageOperation(apackage, apiId, false, error);
			}
		}
	}

	private void packageOperation(IData apackage, String apiId, boolean isCreate, StringBuilder error) {
		try {
			String[] packageId = { IDataUtil.getString(apackage.getCursor(), "id") };
			IData packData = IDataFactory.create();
			RestResourceHandlerFactory factory = (RestResourceHandlerFactory) BeanConfigUtil.getInstance()
					.getBean("restResourceHandlerFactory");
			IResourceHandler resourceHandler = factory.getResourceHandler(ResourceType.PACKAGE);
			IDataCursor appCur = packData.getCursor();
			// The sub-pipeline addresses the package by id under the path apis/<apiId>; PUT links
			// the package to the API and DELETE unlinks it.
			IDataUtil.put(appCur, "$resourceID", packageId[0]);
			IDataUtil.put(appCur, "$path", "apis/" + apiId);
			if (isCreate) {
				resourceHandler.handlePutRequest(packData);
			} else {
				resourceHandler.handleDeleteRequest(packData);
			}
		} catch (Exception e) {
			// A failure is recorded and the loop moves on. For example, a package named Gold
			// failing with the message Timeout adds the line "Timeout - Failed while package
			// operation: Gold".
			error.append(e.getLocalizedMessage());
			error.append(" - Failed while package operation: ");
			error.append(IDataUtil.getString(apackage.getCursor(), "name"));
			error.append('\n');
		}
	}

	/**
	 * Answers only a GET whose $path is applicablePolicies and whose $resourceID holds the API id.
	 * On success the pipeline is replaced by a policy array with one document for each applicable
	 * policy.
	 */
	public void handleGetRequest(IData pipeline) throws Exception {
		try {
			IDataCursor pipelineCursor = pipeline.getCursor();
			String apiID = IDataUtil.getString(pipelineCursor, "$resourceID");
			String path = IDataUtil.getString(pipelineCursor, "$path");
			// Any other path, or a missing id, clears the pipeline and throws NotFoundException,
			// which the catch below turns into an error response.
			if (apiID == null || !"applicablePolicies".equals(path)) {
				Service.doInvoke("pub.flow", "clearPipeline", pipeline);
				LocalizedMessage msg = LOG_RES.newMessage("0001.0006", new Object[] { MethodType.GET });
				LOG_RES.logger().info("0001.0006", new Object[] { MethodType.GET });
				throw new NotFoundException(msg.getMessage());
			}

			PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
			Collection<Policy> policies = policyManager.getGlobalPoliciesForAPI(apiID, true);
			Collection<Policy> packagePolicies = getAssociatedPackagePolicies(apiID);

			// A null global list is swapped for an empty one so that package policies can still be
			// added.
			Collection<Policy> associatedPolicies = (policies != null ? policies : new ArrayList<>());

			if (packagePolicies != null) {
				associatedPolicies.addAll(packagePolicies);
			}
			// When no policy applies, the pipeline is left as it is and no policy key is written.
			if (!associatedPolicies.isEmpty()) {
				List<Policy> mashupPolicies = new ArrayList<>();
				List<Object> idata = getPolicyAction(associatedPolicies, mashupPolicies);
				Service.doInvoke("pub.flow", "clearPipeline", pipeline);
				IDataUtil.put(pipelineCursor, "policy", idata.toArray());
				pipelineCursor.destroy();
			}
		} catch (Exception e) {
			responseUtils.populateErrorResponse(500, e, pipeline);
		}
	}

	/**
	 * Returns an empty list when a manager bean is missing and null when the API has no packages.
	 * Otherwise it returns one policy for each package whose first policy can be cloned.
	 */
	private Collection<Policy> getAssociatedPackagePolicies(String apiId) throws Exception {
		if ((packageManager != null) && (planManager != null && packageRuntimeManager != null)) {
			List<String> associatedPackageIds = packageRuntimeManager.getPackages(apiId);
			List<com.zallador.apigateway.packages.Package> associatedPackages = null;
			if (associatedPackageIds != null && !associatedPackageIds.isEmpty()) {
				associatedPackages = associatedPackageIds.stream().map(id -> packageManager.get(id))
						.collect(Collectors.toList());
			}
			return (associatedPackages != null && !associatedPackages.isEmpty())
					? generateAssociatedPackagePolicies(associatedPackages)
					: null;
		} else {
			LOG_RES.logger().traceString("Package manager or plan manager or both are null");
			return Collections.emptyList();
		}
	}

	/**
	 * Each package contributes a clone of its first policy, renamed to the package name. In that
	 * clone, the enforcements of the LMT stage are replaced by the enforcements of the policies in
	 * the package's plans.
	 */
	private Collection<Policy> generateAssociatedPackagePolicies(
			List<com.zallador.apigateway.packages.Package> associatedPackages) {
		List<Policy> policies = new ArrayList<>();
		associatedPackages.forEach(pkg -> {
			Set<String> planIds = pkg.getPlanIds();
			String packageName = pkg.getName();
			Policy pkgPolicy = APIGatewayServiceResponseUtils.getInstance().clone(
					pkg.getPolicyIds().stream().map(id -> policyManager.getPolicy(id)).findFirst().orElse(null),
					Policy.class);
			if (pkgPolicy != null) {
				pkgPolicy.setNames(
						Collections.singletonList(InternationalizedString.createInternationalizedString(packageName)));
				policies.add(pkgPolicy);
				// The LMT stage list is emptied first so that only plan enforcements remain. For a
				// package whose plans hold policies p1, p2 and p3, the list ends up with the
				// first-stage enforcements of each of those three policies.
				PolicyEnforcements lmtEnforcement = pkgPolicy.getPolicyEnforcements().stream()
						.filter(enfmnt -> "LMT".equals(enfmnt.getStageKey())).findFirst().orElse(null);
				lmtEnforcement.setEnforcements(new ArrayList<>());
				if (planIds != null && !planIds.isEmpty()) {
					// Null policy ids in a plan are dropped before lookup, and only the first
					// PolicyEnforcements entry of each plan policy is read.
					planIds.stream()
							.flatMap(id -> planManager.get(id).getPolicies().stream().filter(Objects::nonNull)
									.map(pId -> policyManager.getPolicy(pId)))
							.forEach(policy -> {
								PolicyEnforcements policyEnforcements = policy.getPolicyEnforcements().stream()
										.findFirst().orElse(null);
								if (policyEnforcements != null) {
									lmtEnforcement.getEnforcements().addAll(policyEnforcements.getEnforcements());
								}
							});
				}
			}
		});
		return policies;
	}

	/**
	 * Returns 204 without reading the pipeline.
	 */
	public int handleDeleteRequest(IData pipeline) throws Exception {
		return 204;
	}

	/**
	 * Collects the policy documents for the given policies; mashup policies are
	 * also added to {@code mashupPolicies}.
	 */
	private List<Object> getPolicyAction(Collection<Policy> policies, List<Policy> mashupPolicies) throws Exception {

		RestResourceHandlerFactory factory = (RestResourceHandlerFactory) BeanConfigUtil.getInstance()
				.getBean("restResourceHandlerFactory");

		// The cast further down requires the factory to return a PolicyResourceHandler for this
		// resource type.
		IResourceHandler resourceHandler = factory.getResourceHandler(ResourceType.BUSINESS_SERVICE_POLICY);
		List<Object> idata = new ArrayList<>();
		for (Policy pol : policies) {
			IData policyData = IDataFactory.create();
			IDataCursor polCur = policyData.getCursor();
			if (PolicyResourceHandler.isMashupPolicy(pol)) {
				mashupPolicies.add(pol);
			}
			// Package-scoped policies are converted directly from their facade form. Other
			// policies are fetched by id through the policy handler's GET. Both paths leave the
			// document under the policy key, which is read after the branch.
			if (pol.getPolicyScope() == PolicyScope.PACKAGE) {
				PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance()
						.getBean("policyManager");
				FacadePolicy singleFacadePolicy = ((PolicyResourceHandler) resourceHandler)
						.getSingleFacadePolicy(policyManager, pol);
				Converter policyConverter = getPolicyConverter();
				policyConverter.convertToIData(singleFacadePolicy, polCur);
			} else {
				IDataUtil.put(polCur, "$resourceID", pol.getId());
				resourceHandler.handleGetRequest(policyData);
			}
			idata.add(IDataUtil.getIData(polCur, "policy"));
		}
		return idata;
	}

	private Converter getPolicyConverter() {
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.POLICY);
	}

	/**
	 * Creates each policy listed under policies, and takes the mashup branch when mashupPolicies
	 * names that policy's id. Nothing happens when an errorDetails entry already exists.
	 */
	private void processPolicyOperation(IData pipeline) throws BadRequestException, Exception {
		IDataCursor cur = pipeline.getCursor();
		if (IDataUtil.get(cur, ERROR_DETAILS) == null) {
			Map<String, IData[]> allMashupPolicies = new HashMap<>();
			Object[] mashupPolicies = IDataUtil.getIDataArray(cur, MASHUP_POLICIES);
			if (mashupPolicies != null && mashupPolicies.length > 0) {
				for (Object pol : mashupPolicies) {
					IDataCursor mashupPolicy = ((IData) pol).getCursor();
					String policyID = IDataUtil.getString(mashupPolicy, "policyId");
					IData[] policyActions = IDataUtil.getIDataArray(mashupPolicy, "policyActions");
					// If a policyId appears twice, only the last policyActions array is kept.
					allMashupPolicies.put(policyID, policyActions);
				}
			}
			Object[] policiesArray = IDataUtil.getObjectArray(cur, "policies");
			if (policiesArray != null && policiesArray.length > 0) {
				for (Object pol : policiesArray) {

					// Each policy gets its own new pipeline holding only policyActions and policy,
					// so one handler call never sees another call's keys.
					IData clonePipeline = IDataFactory.create();
					IDataCursor cloneCur = clonePipeline.getCursor();
					IDataCursor polCur = ((IData) pol).getCursor();
					IDataUtil.put(cloneCur, "policyActions", IDataUtil.get(polCur, "policyActions"));
					IDataUtil.put(cloneCur, "policy", IDataUtil.get(polCur, "policy"));

					Converter policyConverter = getPolicyConverter();
					// The id that selects the mashup branch comes from converting the original
					// entry, not the copy.
					Policy polObj = (Policy) policyConverter.convertToObject(polCur);

					RestResourceHandlerFactory factory = (RestResourceHandlerFactory) BeanConfigUtil.getInstance()
							.getBean("restResourceHandlerFactory");

					IResourceHandler resourceHandler = factory
							.getResourceHandler(ResourceType.BUSINESS_SERVICE_POLICY);

					if (polObj != null && allMashupPolicies.containsKey(polObj.getId())) {
						((PolicyResourceHandler) resourceHandler).handlePostForMashupPolicy(clonePipeline,
								allMashupPolicies.get(polObj.getId()), polObj);
					} else {
						resourceHandler.handlePostRequest(clonePipeline);
						// Only the non-mashup branch copies the handler's message back;
						// processAPIUpdate keeps this message when it resets the pipeline.
						IDataUtil.put(cur, "message", IDataUtil.getString(cloneCur, "message"));
					}

					// An error in one policy writes an error response but does not end the loop,
					// so later policies are still posted.
					if (IDataUtil.get(cloneCur, ERROR_DETAILS) != null) {
						responseUtils.populateErrorResponse(500,
								new Exception(IDataUtil.getString(cloneCur, ERROR_DETAILS)), pipeline);
					}

				}
			}
		}
	}

	/**
	 * Links or unlinks one application and the API through the application handler with the path
	 * apis. Create posts apiIDs as a one-element array, while delete passes apiIDs as a plain
	 * string.
	 */
	private void appOperation(IData app, String apiId, boolean isCreate, StringBuilder error) {
		try {
			String[] appIds = { IDataUtil.getString(app.getCursor(), "id") };
			IData appData = IDataFactory.create();
			RestResourceHandlerFactory factory = (RestResourceHandlerFactory) BeanConfigUtil.getInstance()
					.getBean("restResourceHandlerFactory");
			IResourceHandler resourceHandler = factory.getResourceHandler(ResourceType.APPLICATION);
			IDataCursor appCur = appData.getCursor();
			if (isCreate) {
				String[] apiIDs = { apiId };
				IDataUtil.put(appCur, "apiIDs", apiIDs);
				IDataUtil.put(appCur, "$resourceID", appIds[0]);
				IDataUtil.put(appCur, "$path", "apis");
				resourceHandler.handlePostRequest(appData);
			} else {
				IDataUtil.put(appCur, "apiIDs", apiId);
				IDataUtil.put(appCur, "$resourceID", appIds[0]);
				IDataUtil.put(appCur, "$path", "apis");
				resourceHandler.handleDeleteRequest(appData);
			}
		} catch (Exception e) {
			// Failures are buffered in the same way as package failures, ending with " - Failed
			// while APP operation: " and the application's name.
			error.append(e.getLocalizedMessage());
			error.append(" - Failed while APP operation: ");
			error.append(IDataUtil.getString(app.getCursor(), "name"));
			error.append('\n');
		}
	}

	/**
	 * Links come from the application key; processAPPDeletion reads unlinks from
	 * deleteApplication.
	 */
	private void processAPPRegistering(IData pipeline, StringBuilder error) {
		IDataCursor cur = pipeline.getCursor();
		IData[] apps = IDataUtil.getIDataArray(cur, "application");
		if (apps != null && apps.length > 0) {
			String apiId = IDataUtil.getString(cur, "apiId");
			for (IData app : apps) {
				appOperation(app, apiId, true, error);
			}
		}
	}

	private void processAPPDeletion(IData pipeline, StringBuilder error) {
		IDataCursor cur = pipeline.getCursor();
		IData[] apps = IDataUtil.getIDataArray(cur, "deleteApplication");
		if (apps != null && apps.length > 0) {
			String apiId = IDataUtil.getString(cur, "apiId");
			for (IData app : apps) {
				appOperation(app, apiId, false, error);
			}
		}
	}

	/**
	 * Parses the api JSON string into a new pipeline, adds the API id and any teams, and runs the
	 * API handler's PUT. The whole step is skipped when errorDetails is already present.
	 */
	private void processAPIUpdate(IData pipeline, StringBuilder error) throws Exception {
		IDataCursor cur = pipeline.getCursor();
		if (IDataUtil.get(cur, ERROR_DETAILS) == null) {
			try {
				String api = IDataUtil.getString(cur, "api");
				IData apiPipeline = responseUtils.jsonStringToDocument(api);
				IDataCursor apiCur = apiPipeline.getCursor();
				String apiId = IDataUtil.getString(cur, "apiId");
				IDataUtil.put(apiCur, "$resourceID", apiId);
				IData[] teamsIdataArray = IDataUtil.getIDataArray(cur, "teams");
				if (teamsIdataArray != null && teamsIdataArray.length > 0) {
					IDataUtil.put(apiCur, "teams", teamsIdataArray);
				}
				RestResourceHandlerFactory factory = (RestResourceHandlerFactory) BeanConfigUtil.getInstance()
						.getBean("restResourceHandlerFactory");
				IResourceHandler resourceHandler = factory.getResourceHandler(ResourceType.API);
				resourceHandler.handlePutRequest(apiPipeline);

				// The message is saved first because clearing the pipeline removes it. It is put
				// back, if not empty, after the API handler's output is copied in.
				String message = IDataUtil.getString(cur, "message");
				Service.doInvoke("pub.flow", "clearPipeline", pipeline);
				IDataUtil.copy(apiPipeline, pipeline);
				if (StringUtils.isNotEmpty(message)) {
					IDataUtil.put(cur, "message", message);
				}

				// An error that the API handler reported inside its own pipeline is written to the
				// request pipeline as an error response.
				if (IDataUtil.get(apiCur, ERROR_DETAILS) != null) {
					responseUtils.populateErrorResponse(500,
							new Exception(IDataUtil.getString(apiCur, ERROR_DETAILS)), pipeline);
				}
			} catch (Exception e) {
				// The buffered application and package errors are reported here together with this
				// one.
				error.append(e.getLocalizedMessage());
				error.append('\n');
				responseUtils.populateErrorResponse(500,
						new Exception(error.toString()), pipeline);
			}
		}
	}

}
