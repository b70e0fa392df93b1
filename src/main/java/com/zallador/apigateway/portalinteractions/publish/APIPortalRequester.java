/*
 * Publishes a package of APIs to an API portal over REST, or unpublishes them, and tracks progress
 * in a shared APIPackageResponse that callers read through getResponse. publish posts the package
 * with async=true, and the returned acknowledgement link becomes the status URI. A
 * PublishAsyncTask polls that URI every 5 s, and each poll replaces the response. Each newly
 * published API gets a deployment entry and its access tokens. unpublish returns a generated
 * handle at once, and an UnpublishAsyncTask then deletes each API and builds a report. Both tasks
 * run on one executor thread, wait 120 s after finishing, and then call the listener with the link
 * or handle.
 */
package com.zallador.apigateway.portalinteractions.publish;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.gson.Gson;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.managers.ApplicationPublisher;
import com.zallador.apigateway.managers.PortalDeploymentManager;
import com.zallador.apigateway.managers.PortalGatewayManager;
import com.zallador.apigateway.model.MediaType;
import com.zallador.apigateway.model.PortalDeploymentEntry;
import com.zallador.apigateway.portalgateway.model.APIPackageResponse;
import com.zallador.apigateway.portalgateway.model.APIPortalPublishACK;
import com.zallador.apigateway.portalgateway.model.APIPublishUnpublishStatus;
import com.zallador.apigateway.portalgateway.model.ExecutionStatus;
import com.zallador.apigateway.portalgateway.model.PortalAPI;
import com.zallador.apigateway.portalgateway.model.PortalGateway;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestMethod;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestRequestBuilder;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestResponse;
import com.zallador.apigateway.portalinteractions.data.ApiPublishMetaData;
import com.zallador.apigateway.portalinteractions.exceptions.ApiGatewayPublishException;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The <code>APIPortalRequester</code> handles the interaction between the APIGateway and
 * APIPortal
 */
public class APIPortalRequester {

    /**
     * Logging resources under the portal configuration facility; they supply both the logger and
     * the coded localized messages used below.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            APIPortalRequester.class, ILoggerProvider.LoggingFacility.PORTAL_CONFIGURATION);

    private static final PGLogger logger = LOG_RES.logger();

    /**
     * Volatile because the executor thread replaces this object while other threads read it
     * through getResponse.
     */
    private volatile APIPackageResponse response = null;

    /**
     * Delay between status polls while the portal job is still running, in milliseconds (5 s).
     */
    private static final long POLLING_DURATION = 5000;
    /**
     * Wait after a terminal status before the listener is notified, in milliseconds (120 s).
     */
    private static final long FINALIZING_DURATION = 120000;

    /**
     * Core size 0 and maximum 1 with an unbounded queue, so tasks run one at a time in the order
     * they were submitted. With a zero keep-alive, the thread may end once the queue is empty.
     */
    private Executor executor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());

    /**
     * Keyed by gateway API id, so status maps returned by the portal can be matched back to
     * PortalAPI objects; a duplicate id keeps the last one.
     */
    private Map<String,PortalAPI> apiMap = new HashMap<String, PortalAPI>();

    // quick access to the APIPortal details
    private PortalGateway portal;

    // GSON object for manipulating JSON objects
    private Gson gson = new Gson();

    /**
     * Called once per completed run, with the status link for publish and the UUID handle for
     * unpublish.
     */
    private APIPackageRequesterListener publisher;

    /**
     * The same list given to the constructor; the tasks set error and published flags on its
     * elements.
     */
    private List<PortalAPI> portalAPIs = null;

    /**
     * Shared scratch field holding the last localized message built by the report and task code.
     */
    private LocalizedMessage localizedMessage = null;

    /**
     * Name passed to UserManager when the executor thread needs an invoke state.
     */
    private String user = null;

    /**
     * The APIPortalRequester for handling the interaction with APIPortal.
     *
     * @param user the user the asynchronous tasks run as
     * @param portal the {@link PortalGateway} object for server details
     * @param portalAPIs the list of APIs to deal with
     * @param publisher the listener notified on completion
     */
    public APIPortalRequester(String user, PortalGateway portal, List<PortalAPI> portalAPIs,
    		APIPackageRequesterListener publisher) {
        // The list must be non-null; it is indexed here before any field is set.
        portalAPIs.forEach(api -> apiMap.put(api.getGatewayAPI().getId(), api));
        // Starts with an empty response so getResponse returns an object before the first poll.
        response = new APIPackageResponse();
        this.portal = portal;
        this.publisher = publisher;
        this.portalAPIs = portalAPIs;
        this.user = user;
    }

/**
 * Publishes the given ACDL package to the portal asynchronously and starts
 * polling for its status.
 * @param acdlData the ACDL package content
 * @return the acknowledgement of the portal, or null if the request failed
 * @throws ApiGatewayPublishException
 */
public APIPortalPublishACK publish(byte[] acdlData)
			throws ApiGatewayPublishException {

		// Bulk endpoint of the portal API repository; the package goes up as multipart file data.
		String uri = "/abs/apirepository/v1/apis";

		ApiGatewayRestRequestBuilder builder = null ;
		builder = this.generateRestRequestBuilderForApiPublishToPortal(portal, uri,
				ApiGatewayRestMethod.POST, null);

		builder.addFileData(acdlData);
		builder.addAcceptType(MediaType.TEXT_PLAIN_TYPE);
		builder.addContentType(MediaType.MULTIPART_FORM_DATA);
		// With async=true the portal answers at once with an acknowledgement whose link is polled
		// for progress.
		builder.addQueryParam("async", "true");
		builder.addQueryParam("type", "acdl");
		builder.addQueryParam("providerid", portal.getId());

		LOG_RES.logger().debugString(LOG_RES.newMessage("0007.0021", "Build the Gateway builder and execute").getMessage());

		ApiGatewayRestResponse apiRestResponse = builder.build().execute();
		// Only a 2xx answer starts polling; any other code, or no response, returns null and
		// queues no task.
		if (null != apiRestResponse && apiRestResponse.getCode() >= 200
				&& apiRestResponse.getCode() < 300) {

			LOG_RES.logger().debugString(LOG_RES.newMessage("0007.0021",
					String.format("Successfully published API to portal. PortalResponse Status : %s",
							apiRestResponse.getCode())).getMessage());

			// Get the response data.
			// e.g. the content of a response body in an HTTP request
			byte[] responseData = apiRestResponse.getData();

			// A local acknowledgement, separate from the field response that tracks progress.
			APIPortalPublishACK  response = null;

			// Transform the JSON response into the acknowledgement object.
			response = gson
					.fromJson(getDataString(responseData), APIPortalPublishACK.class);

			// Async Thread to poll the status.
			executor.execute(new PublishAsyncTask(response.getLink()));

			return response;
		}

		return null;

	}

	public APIPortalPublishACK unpublish() throws ApiGatewayPublishException {

		// No portal call happens here; the random UUID is only a handle that the task later passes
		// to notifyComplete.
		String guid =UUID.randomUUID().toString();

		APIPortalPublishACK  response = new APIPortalPublishACK();
		response.setLink(guid);
		response.setMessage("");
		// SUCCESS here only means the unpublish run was queued; per-API results appear later in
		// the status report.
		response.setStatus("SUCCESS");

		executor.execute(new UnpublishAsyncTask(response.getLink()));

		return response;

	}

	public APIPackageResponse getResponse() {

		return response;
	}

	/**
	 * Runs one poll, called repeatedly by PublishAsyncTask. Any non-2xx or missing response
	 * throws, and that ends the polling loop.
	 */
	private void getStatus(String uri) throws ApiGatewayPublishException, Exception{

		ApiGatewayRestRequestBuilder builder = generateRestRequestBuilderForApiPublishToPortal(
				portal, uri, ApiGatewayRestMethod.GET, null);

		builder.addAcceptType(MediaType.APPLICATION_JSON_TYPE);
		builder.addQueryParam("providerid", portal.getId());

		LOG_RES.logger().debugString(LOG_RES.newMessage("0007.0021", "Build the Gateway builder and execute").getMessage());

		ApiGatewayRestResponse apiRestResponse = builder.build().execute();
		if (null != apiRestResponse && apiRestResponse.getCode() >= 200
				&& apiRestResponse.getCode() < 300) {

			LOG_RES.logger().debugString(LOG_RES.newMessage("0007.0021",
					String.format("Successfully published API to portal. PortalResponse Status : %s",
							apiRestResponse.getCode())).getMessage());

			// Get the response data.
			// e.g. the content of a response body in an HTTP request
			byte[] responseData = apiRestResponse.getData();

			// Set the ApiPublish response object
			String portalResponse = this.getDataString(responseData);

			LOG_RES.logger().debugString("Portal Response for Bulk publish status: " + portalResponse);


			// Each poll replaces the whole response, so report entries and counts always come from
			// the latest portal answer.
			this.response = gson.fromJson(portalResponse, APIPackageResponse.class);

			if(null != response && this.response.getProcessedCount() > 0) {

				// The status report is built only when nothing is pending, and updateStatusReport
				// also requires a terminal status.
				if(this.response.getPendingCount() == 0)
					updateStatusReport();

				// Worked example: with 5 APIs, the portal reporting 3 processed and 1 pending
				// gives a total of 4 and 1 unaccounted. Processed becomes 4, so APIs the portal
				// never counted still move the progress forward.
				int totalPublishedAPIs = this.response.getProcessedCount() +this.response.getPendingCount();

				// if failed in response then update the processed count
				int failedAPIsCount = this.portalAPIs.size() - totalPublishedAPIs;
				this.response.setProcessedCount(this.response.getProcessedCount()+failedAPIsCount);

				Map<String,Map<String,String>> publishedAPIs = this.response.getPublishedAPIs();
				if ( null != publishedAPIs && !publishedAPIs.isEmpty() ) {

					Set<Map.Entry<String, Map<String,String>>> entrySet = publishedAPIs.entrySet();
					for (Map.Entry<String, Map<String,String>> entry : entrySet) {
						String key = entry.getKey();
						Map<String,String> valueMap = entry.getValue();
						PortalAPI api = apiMap.get(key);
						// Because the portal keeps listing already published APIs on every poll,
						// the published flag makes each API get its deployment entry and tokens
						// only once.
						if(!api.isPublished()) {
							api.setPublished(true);
							// The portal's own id for the API, stored as the external reference
							// that unpublish later looks up.
							String refId = valueMap.get("apiGUID");
							updateDeploymentMap(key, refId, portal.getId(),
									api.getPubSOAPMethods(), api.getCommunities(), api.getGatewayEndPoints());

							// Publish Access tokens if any
							publishAssociatedTokens(key, refId, portal);
						}
					}
				}

			}else {
				// Reached when the body parsed to null or nothing has been processed yet; a fresh
				// object keeps later calls from failing on null.
				if(null == this.response) this.response = new APIPackageResponse();

				if (this.response.getPendingCount() == 0)
					updateStatusReport();
				
				int erroredAPIs = 0;
				// Worked example: with 4 APIs of which 1 is flagged in error, processed is set to
				// 1 and pending to 3.
				if(portalAPIs.size()>0 )
				erroredAPIs = portalAPIs.stream().filter(api -> api.isError()).collect(Collectors.toList()).size();
				this.response.setProcessedCount(erroredAPIs);
				this.response.setPendingCount(portalAPIs.size() - erroredAPIs);
				
			}

		}else {
			// The message is the HTTP code, or a fixed text when there was no response at all.
			throw new ApiGatewayPublishException((null!=apiRestResponse)? String.valueOf(apiRestResponse.getCode()) : "Null response");
		}

	}


	/**
	 * Adds one entry per API in apiMap, but only once the portal job has SUCCEEDED or FAILED. An
	 * API listed in publishedAPIs counts as SUCCESS before its error flag is checked. Other APIs
	 * are FAILED, with their own error reason or a generic message.
	 */
	private void updateStatusReport() {
		if(this.response.getStatus() == ExecutionStatus.SUCCEEDED || this.response.getStatus() ==ExecutionStatus.FAILED) {
			Set<String> apiKeys =apiMap.keySet();

			apiKeys.stream().forEach(key ->{
				APIPublishUnpublishStatus apiStatus = new APIPublishUnpublishStatus();
				Map<String,Map<String,String>> publishedMap = this.response.getPublishedAPIs();
				PortalAPI api = apiMap.get(key);
				apiStatus.setApiId(api.getGatewayAPI().getId());
				apiStatus.setApiName(api.getGatewayAPI().getApiName());
				apiStatus.setVersion(api.getGatewayAPI().getApiVersion());
				if(null != publishedMap && publishedMap.get(key) != null) {
					localizedMessage = LOG_RES.newMessage("0007.0034");
					apiStatus.setMessage(localizedMessage.getMessage());
					apiStatus.setStatus("SUCCESS");
				}else if(api.isError()){
					apiStatus.setMessage(api.getErrorReason());
					apiStatus.setStatus("FAILED");
				}else{
					localizedMessage = LOG_RES.newMessage("0007.0035"); 
					apiStatus.setMessage(localizedMessage.getMessage());
					apiStatus.setStatus("FAILED");
				}

				this.response.getStatusReport().add(apiStatus);
			});
		}

	}

	/**
	 * Generate the ApiGatewayRestRequestBuilder
	 *
	 * @param gateway the portal gateway
	 * @param pathparam
	 * @param method
	 * @param payload
	 * @return
	 */
	private ApiGatewayRestRequestBuilder generateRestRequestBuilderForApiPublishToPortal(
			PortalGateway gateway, String pathparam, ApiGatewayRestMethod method, String payload)
					throws ApiGatewayPublishException {
		// A null gateway means no portal is configured, and it becomes an
		// ApiGatewayPublishException.
		if(null != gateway) {

			// Logged at warn level on every call, including the payload, which is null for all
			// callers here.
			LOG_RES.logger().warnString(
					LOG_RES.newMessage("0007.0021", String.format("Generating the builder for gateway : %s, with path : %s , payload: %s and method : %s", gateway.getGatewayName(), pathparam, payload, method)).getMessage());

			// The portal must know this gateway before API calls go to it, so an unpublished
			// configuration is pushed first.
			if(!gateway.isPublished()) {
				LOG_RES.logger().debugString(LOG_RES.newMessage("0007.0021", "Portal Configuration not published. Publishing it").getMessage());

				PortalGatewayManager portalGatewayManager = (PortalGatewayManager) BeanConfigUtil.getInstance().getBean("portalGatewayManager");
				portalGatewayManager.publishGatewayToPortal(gateway);
			}

			PortalPublishManagerIF portalPublishManager = (PortalPublishManagerIF) BeanConfigUtil.getInstance().getBean(
					"portalPublishManager");
			// The bean builds the request from the gateway id, method, payload and path; the
			// callers then add headers and query parameters.
			return portalPublishManager.generateRestRequestBuilderForApiPortal(gateway.getId(), method,
					payload, pathparam);
		} else {

			// portal not configured, throw exception
			throw new ApiGatewayPublishException("API Portal not configured. Cannot continue");
		}
	}

	/**
	 * Records which portal API id belongs to a gateway API on a given portal, with its SOAP
	 * methods, communities and endpoints. unpublishFromApiPortal reads this entry back through
	 * getExternalRefId.
	 */
	private void updateDeploymentMap(String apiId, String portalref, String portalId, String pubSoapMethods, List<String> communities, List<String> endpoints ) throws Exception{

		PortalDeploymentEntry deploymentMap = new PortalDeploymentEntry(apiId,portalref,portalId);
		ApiPublishMetaData entry = new ApiPublishMetaData(communities, endpoints);
		entry.setPubSOAPMethods(pubSoapMethods);
		deploymentMap.setMetaData(entry);
		getPortalDeploymentMapManager().store(deploymentMap);
	}

	/**
	 * Only applications without subscription keys get their tokens pushed. A failure is logged and
	 * marked on the PortalAPI as an error rather than rethrown, so the polling loop keeps running.
	 */
	private void publishAssociatedTokens(String apiId, String portalApiId, PortalGateway portal) throws ApiGatewayPublishException, JsonProcessingException {

		// Get the portal API object
				PortalAPI api = apiMap.get(apiId);
		// first find the registered application for this api
		List<Application> applications = getApplicationManager().getRegisteredApplications(apiId);

		// filter out subscription key based applications
		applications = applications.stream()
				.filter(application -> !application.getSubscription())
				.collect(Collectors.toList());

		if ((null != applications) && !applications.isEmpty()) {

			ApplicationPublisher applicationPublisher = new ApplicationPublisher();
			try {
				applicationPublisher.publishAccessTokens(applications, portal.getId(), portalApiId);
			} catch (Exception e) {
				// publishing failed
				logger.error("Publish Access token failed: " + e.getMessage());
				api.setErrorReason(LOG_RES.newMessage("0007.0039").getMessage());
				api.setError(true);
			}
		}else {
			logger.debugString("No Associated Tokens to publish");
		}
	}

	private void unpublishFromApiPortal(GatewayAPI api, PortalGateway portal)
			throws ApiGatewayPublishException, BadRequestException {

		// Without a stored external reference, the API is treated as never published here and a
		// BadRequestException is thrown.
		String apiExternalRef = getPortalDeploymentMapManager().getExternalRefId(api.getId(), portal.getId());

		if(apiExternalRef != null) {

			ApiGatewayRestRequestBuilder builder = generateRestRequestBuilderForApiPublishToPortal(portal,
					"/abs/apirepository/apis/" + apiExternalRef,
					ApiGatewayRestMethod.DELETE, null);

			ApiGatewayRestResponse apiRestResponse = builder.build().execute();

			if(null == apiRestResponse) {
				throw new ApiGatewayPublishException("Unable to unpublish API " + api.getApiName());
			}
			// On 2xx, and on 404 where the portal no longer has the API, the deployment entry is
			// removed so the gateway no longer links the API to this portal.
			if (apiRestResponse.getCode() >= 200 && apiRestResponse.getCode() < 300) {
				
				logger.debugString(LOG_RES.newMessage("0007.0022", String.format("Successfully unpublished API from portal. PortalResponse Status : %s",apiRestResponse.getCode())).getMessage());
				// remove the api from deployment map
				getPortalDeploymentMapManager().remove(api.getId(), portal.getId());

			}else if (apiRestResponse.getCode() == 404){
				
				logger.debugString(LOG_RES.newMessage("0007.0022", String.format("Successfully unpublished API from portal. PortalResponse Status : %s",apiRestResponse.getCode())).getMessage());
				// remove the api from deployment map
				getPortalDeploymentMapManager().remove(api.getId(), portal.getId());
				
			}else if (apiRestResponse.getCode() == 400){
				
				// A 400 is turned into a BadRequestException with a localized message, after the
				// portal's response body is logged.
				LocalizedMessage msg = null;
				byte[] data = apiRestResponse.getData();
				msg = LOG_RES.newMessage("0007.0022",String.format("Unable to unpublish API: '%s' to portal. PortalResponse status : %s, PortalResponse Message : %s",
						api.getApiName(),apiRestResponse.getCode(),(data!=null)?this.getDataString(data):""));
				LOG_RES.logger().errorString(msg);

				LocalizedMessage errormsg = LOG_RES.newMessage("0001.0068", api.getApiName());
				logger.error("0001.0068", api.getApiName());

				throw new BadRequestException(errormsg.getMessage());
				
			}else {
				
				// Any other code keeps the deployment entry and throws ApiGatewayPublishException.
				LocalizedMessage msg = null;
				byte[] data = apiRestResponse.getData();
				msg = LOG_RES.newMessage("0007.0022",String.format("Unable to unpublish API: '%s' to portal. PortalResponse status : %s, PortalResponse Message : %s",
						api.getApiName(),apiRestResponse.getCode(),(data!=null)?this.getDataString(data):""));
				LOG_RES.logger().errorString(msg);

				LOG_RES.logger().errorString(LOG_RES.newMessage("0007.0022",String.format("Unable to unpublish API: %s from portal", apiRestResponse.getCode())));

				throw new ApiGatewayPublishException("Unable to unpublish API " + api.getApiName());

			}

		}else {

			LocalizedMessage msg = LOG_RES.newMessage("0001.0068", api.getApiName());
			logger.error("0001.0068", api.getApiName());

			throw new BadRequestException(msg.getMessage());
		}
	}

	/**
	 * Builds one entry per API: FAILED with its error reason if flagged, otherwise SUCCESS. The
	 * overall status is set to SUCCEEDED whatever the per-API results are.
	 */
	private void generateUnpublishReport(List<PortalAPI> portalAPIs) {

		portalAPIs.stream().forEach(api ->{
			APIPublishUnpublishStatus apiStatus = new APIPublishUnpublishStatus();
			apiStatus.setApiId(api.getGatewayAPI().getId());
			apiStatus.setApiName(api.getGatewayAPI().getApiName());
			apiStatus.setVersion(api.getGatewayAPI().getApiVersion());
			if(api.isError()){
				apiStatus.setMessage(api.getErrorReason());
				apiStatus.setStatus("FAILED");
			}else {
				localizedMessage = LOG_RES.newMessage("0007.0036");
				apiStatus.setMessage(localizedMessage.getMessage());
				apiStatus.setStatus("SUCCESS");
			}
			this.response.setStatus(ExecutionStatus.SUCCEEDED);
			this.response.getStatusReport().add(apiStatus);
		});

	}

	/**
	 * Background poller for a publish run; it stops on a terminal status or on the first
	 * exception.
	 */
	private class PublishAsyncTask implements Runnable {

		private String statusUri;

		public PublishAsyncTask(String uri) {
			this.statusUri = uri;
		}

		@Override
		public void run() {

			try {

				// Gives the executor thread an invoke state before any portal or manager call.
				initISState();

				// poll the portal until the publish has finished
				while (true) {

					getStatus(statusUri);

					// Reads the field after getStatus has replaced it, so the check sees the
					// latest portal status.
					if ((response != null)
							&& ((response.getStatus() == ExecutionStatus.FAILED)
							|| (response.getStatus() == ExecutionStatus.SUCCEEDED))) {

						// Waits the finalizing period so readers of getResponse can see the final
						// report before the listener is told.
						Thread.sleep(FINALIZING_DURATION);

						publisher.notifyComplete(statusUri);

						break;
					} else {

						Thread.sleep(POLLING_DURATION);
					}
				}
			} catch (Exception e) {
				// Any failure, including a thrown getStatus, marks the run FAILED, and the
				// listener is not called on this path.
				response.setStatus(ExecutionStatus.FAILED);
				localizedMessage = LOG_RES.newMessage("0007.0038");
				response.setMessage(localizedMessage.getMessage());
				logger.error("0007.0038", new Object[0], e);
			}
		}

	}

	/**
	 * Background run for unpublish: it deletes each API in list order and updates the counts after
	 * every API.
	 */
	private class UnpublishAsyncTask implements Runnable {

		private String handle;

		public UnpublishAsyncTask(String handle) {
			this.handle = handle;
		}

		@Override
		public void run() {

			try {

				if(null != portalAPIs) {

					// A fresh response replaces the previous one, so getResponse shows this run's
					// progress from the start.
					response = new APIPackageResponse();
					response.setStatus(ExecutionStatus.INPROGRESS);
					response.setProcessedCount(0);
					response.setPendingCount(portalAPIs.size());

					for(int i = 0;i< portalAPIs.size();i++) {

						// unpublish only the APIs that are not in error
						try {
							// APIs already flagged in error are skipped but still counted as
							// processed.
							if(!portalAPIs.get(i).isError()) {
								unpublishFromApiPortal(portalAPIs.get(i).getGatewayAPI(), portal);
							}
						}catch(Exception ex) {
							// A failure for one API is recorded on that API and the loop goes on
							// to the next.
							portalAPIs.get(i).setError(true);
							portalAPIs.get(i).setErrorReason(ex.getMessage());
						}
						// generate the processed and pending APIs count

						int pendingCount = portalAPIs.size()-(i+1);
						// Worked example: with 3 APIs, after index 0 processed is 1 and pending is
						// 2. At index 2 pending is 0, so the report is built before the counts are
						// set.
						if (pendingCount == 0) generateUnpublishReport(portalAPIs);
						response.setProcessedCount(i+1);
						response.setPendingCount(pendingCount);
					}

				}

				// The listener hears of completion only after the finalizing wait; an interrupt
				// during it marks FAILED and skips the notification.
				Thread.sleep(FINALIZING_DURATION);
				//notify the listener about completion
				publisher.notifyComplete(handle);

			} catch (InterruptedException e) {
				response.setStatus(ExecutionStatus.FAILED);
				localizedMessage = LOG_RES.newMessage("0007.0037");
				response.setMessage(localizedMessage.getMessage());
			}
		}

	}


	/**
	 * Only creates a state if the thread has none. While the executor's single thread stays alive,
	 * later tasks keep the first state, which has access checks turned off for the configured user.
	 */
	private void initISState() throws Exception {

		InvokeState is = InvokeState.getCurrentState();   // Check if invoke state is already there

		if (is == null) { // create an invoke state for the configured user without access checks

			// Looks up the user by the name given to the constructor.
			User user = UserManager.getUser(this.user);

			is = new InvokeState();
			is.setCheckAccess(false);
			// The order matters: the thread's state is created first, and then this state and user
			// are attached to it.
			InvokeState.create();
			InvokeState.setCurrentState(is);
			InvokeState.setCurrentUser(user);
		}
	}

	/**
	 * Each call looks the bean up again from the bean registry; nothing is cached.
	 */
	private static PortalDeploymentManager getPortalDeploymentMapManager() {
		return ((PortalDeploymentManager) BeanConfigUtil.getInstance().getBean("portalDeploymentMapManager"));
	}

	private static ApplicationManager getApplicationManager() {
		return ((ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager"));
	}

	/**
	 * Decodes a response body as UTF-8, a charset every Java platform must support. If the catch
	 * is reached, it returns an empty string.
	 */
	private String getDataString(byte[] data) {
        
		String str = "";
		try {
			str = new String(data,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOG_RES.logger().error("Encoding Exception thrown while unmarshalling Portal response: "+ e.getMessage());
		}
		return str;
        
    }

}
