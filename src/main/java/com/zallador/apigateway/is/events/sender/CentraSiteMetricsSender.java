/*
 * Sends service metrics to a CentraSite endpoint as JSON, and checks through a version-finder GET
 * whether that server is new enough for this REST path. sendEvent builds an ordered map holding
 * the creation time, service key, target id, nine metric key/value pairs and the interval bounds,
 * serializes it with Jackson, and posts it through CommonUtils.invokeGatewayClient.
 * canSendEventViaRESTAPI reads an XML reply, takes the text of message/messageline, turns
 * "major.minor" into an integer and compares it with 1011. Both calls authenticate with the
 * username and a password read from the shared PassmanStore reader, plus trust store and key store
 * settings.
 */
package com.zallador.apigateway.is.events.sender;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.IContentFactory;
import com.zallador.pg.common.ICentraSiteMetricsSender;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.EventsException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.events.MetricsInfoWrapper;
import com.zallador.pg.pgmen.events.uddi.KeyedReferenceTypes;
import com.zallador.pg.utils.Utils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.lang.StringUtils;

public class CentraSiteMetricsSender implements ICentraSiteMetricsSender {
	
	/**
	 * Built once at class load from ConfigProvider and routed to the MEN_EVENTS logging facility.
	 */
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().
			getLoggingResources(CentraSiteMetricsSender.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);
	
	private static final String STR_CONTENT_TYPE = "Content-Type";
	private static final String STR_ACCEPT = "Accept";


	/**
	 * Created eagerly, and getInstance hands this same object to every caller.
	 */
	private static CentraSiteMetricsSender instance = new CentraSiteMetricsSender();
	public static CentraSiteMetricsSender getInstance(){
		return instance;
	}

	/**
	 * Shared by all callers; getPassword asks it for the secret on each call instead of keeping a
	 * copy here.
	 */
	private static PassmanStore.PassmanStoreReader passmanStoreReader = new PassmanStore.PassmanStoreReader();
	
	/**
	 * Compared with the result of convertVersionStrAsInt: "10.11" yields 1011 and passes, while
	 * "10.9" yields 1009 and fails.
	 */
	private static final int CENTRASITE_VERSION_MATCH = 1011;

	/**
	 * JSON keys of the posted body; STR_STATUS and STR_MESSAGE_LINE below are used instead to read
	 * responses.
	 */
	private static final String STR_CREATED_TIME ="re:createdTime";
	private static final String STR_SERVICE_KEY ="re:serviceKey";
	private static final String STR_TARGET_ID ="re:targetId";
	private static final String STR_METRICS_DETAIL ="re:metricsDetail";
	private static final String STR_METRICS_KEY ="re:metricsKey";
	private static final String STR_METRICS_VALUE ="re:metricsValue";
	private static final String STR_START_TIME ="re:startTime";
	private static final String STR_END_TIME ="re:endTime";
	private static final String STR_STATUS ="status";
	private static final String STR_MESSAGE_LINE = "messageline";

	/**
	 * A serialization failure is rethrown as EventsException, but any failure of the HTTP call is
	 * only logged at debug level, and the method returns normally.
	 */
	public void sendEvent(MetricsInfoWrapper metrics, String serviceKey, String serviceName) {
		
		LOG_RES.logger().debugString(() -> "Send Metrics to CentraSite Invoked ");

		String csUrl = getCentraSiteUrl();

		// StringUtils.isEmpty treats both null and "" as empty, so no request is built or sent.
		if(StringUtils.isEmpty(csUrl)) {
			
			LOG_RES.logger().debugString(() -> "CentraSite event destination URL is empty ");
			
			return;
		}

		// Only Content-Type is sent, since the reply body is never read; only its status is
		// logged.
		String [][] headers = {{STR_CONTENT_TYPE, "application/json"}};

		IData eventInput = IDataFactory.create();
		IDataCursor edc = eventInput.getCursor();

		// set body
		ObjectMapper mapperObj = new ObjectMapper();
		// Serializing before the network call lets a JSON failure reach the caller, instead of
		// being swallowed by the catch-all around the request.
		try {
			String jsonResp = mapperObj.writeValueAsString(getMetricsWrapperAsMap(metrics, serviceKey));
			// The JSON text goes under key "string" of the input document handed to
			// invokeGatewayClient.
			edc.insertAfter("string", jsonResp);
		} catch (JsonProcessingException jsonProcessingException) {
			throw new EventsException(JsonProcessingException.class, jsonProcessingException, jsonProcessingException.getLocalizedMessage(), null);
		}

		try {
			
			LOG_RES.logger().debugString(() -> "Invoke REST API of Metrics to CentraSite  ");
			
			IData iData = CommonUtils.invokeGatewayClient(csUrl, "post", CommonUtils.createAuthIData( getUsername() , getPassword()) , eventInput, headers, getTrustStore(), getKeyStore(), getKeyStoreAlias() );

			LOG_RES.logger().debugString(() -> "Invoked REST API of Metrics to CentraSite  ");
			
			IDataCursor cursor = iData.getCursor();
			IData responseHeader = IDataUtil.getIData(cursor, "header");
			// A missing status defaults to 500; the value is only logged, so a non-2xx reply is
			// not treated as an error. A reply with no header makes the next call throw, which the
			// catch below logs.
			int status = IDataUtil.getInt(responseHeader.getCursor(), "status", 500);

			LOG_RES.logger().debugString(() -> "Invoked REST API of Metrics to CentraSite  : Received Status " + status );
			
		} catch (Exception e) {
			// Catches every exception, so a caller cannot tell a failed send from a successful
			// one.
			LOG_RES.logger().debugString(() -> "Error while invoking service apigateway:gatewayClient to send event to CentraSite: " + e.getMessage() );
		} 

	}
	
	/**
	 * Returns true only for a 200 reply whose body has a message element and a messageline
	 * element, and whose text parses to at least 1011. Every other path returns false, including
	 * thrown exceptions.
	 */
	public boolean canSendEventViaRESTAPI() {
		LOG_RES.logger().debugString(() -> "CentraSite version Finder being called");
		
		String versionFinderUrl = getCentraSiteVersionFinderUrl();
		
		if(StringUtils.isEmpty(versionFinderUrl)) {
			
			LOG_RES.logger().debugString(() -> "CentraSite version finder url destination URL is empty");
			
			return false;
		}
		
		// headers[1][1], the Accept value, is reused below as the content type when the reply body
		// is wrapped.
		String [][] headers = {{STR_CONTENT_TYPE, "application/xml"}, {STR_ACCEPT, "application/xml"}};
		
		try {
			
			LOG_RES.logger().debugString(() -> "Invoke CentraSite version Finder REST API");
			
			IData iData = CommonUtils.invokeGatewayClient(versionFinderUrl, "get", CommonUtils.createAuthIData( getUsername() , getPassword()), null, headers, getTrustStore(), getKeyStore(), getKeyStoreAlias());
			
			LOG_RES.logger().debugString(() -> "Invoked CentraSite version Finder REST API");
			
			IDataCursor cursor = iData.getCursor();
			IData responseHeader = IDataUtil.getIData(cursor, "header");
			// Defaults to 400 here, unlike 500 in sendEvent; either default fails the 200 check.
			int status = IDataUtil.getInt(responseHeader.getCursor(), STR_STATUS, 400);

			if(status != 200) {
				
				LOG_RES.logger().debugString(() -> "Invoked CentraSite version Finder REST API : Received Status " + status );
				
				return false;
			}
			
			// The content factory is looked up from the bean configuration on each call.
			IContentFactory contentFactory = (IContentFactory) BeanConfigUtil.getInstance().getBean("contentFactory");
			IContent responseContent = null;
			
			// first("body") moves the cursor onto the body entry, so getValue below reads that
			// entry; with no body the method returns false.
			if(!cursor.first("body")) {
				
				return false;
			}
			
			// The body arrives as Values holding the raw reply bytes under "bytes".
			Values values = (Values)cursor.getValue();
			byte[] body = (byte[])values.get("bytes");
			responseContent = contentFactory.createContent(headers[1][1], body);


			// the version is carried in message/messageline of the response body
			String contentAsString = responseContent.getAsString();
			OMElement omElement = AXIOMUtil.stringToOM(contentAsString);

			// look for message
			Iterator<OMElement> messageItr = omElement.getChildrenWithLocalName("message");
			// Only the first message element is used; if none exists, next() throws
			// NoSuchElementException, which the outer catch turns into false.
			OMElement messageData = messageItr.next();
			
			//look for message line from message data
			Iterator<OMElement> messageLineItr = messageData.getChildrenWithLocalName(STR_MESSAGE_LINE);
			OMElement messageLineData = messageLineItr.next();
			String versionNumberAsStr= messageLineData.getText(); 

			if(versionNumberAsStr== null || "".equals(versionNumberAsStr)) {
				
				return false;
			}
			
			LOG_RES.logger().debugString(() -> "CentraSite Version " + versionNumberAsStr);
			
			// For example "10.15" gives 1015 and true, "9.12" gives 912 and false, and a
			// non-numeric value gives -1 and false.
			int version = convertVersionStrAsInt(versionNumberAsStr);
			
			if(version < CENTRASITE_VERSION_MATCH) {
				
				return false;
			}else {
				
				return true;
			}
			
		} catch (Exception e) {
			LOG_RES.logger().debugString(() -> "Error while invoking service apigateway:gatewayClient when finding CentraSite Version : " + e.getMessage() );

			return false;
		}
	}

	
	public String getPassword() {

		// Read under a fixed handle and paired with getUsername in createAuthIData for both the
		// POST and the version GET.
		return passmanStoreReader.readSecret("gateway.destination.cs.handle");
	}
	
	/**
	 * Keeps only the first two dot-separated parts and joins their digits, with the minor padded
	 * to two digits, so "10.11.2" gives "1011" and 1011, and "11.0" gives 1100. A single part such
	 * as "10" gives 10. A non-numeric part returns -1, and the
	 * caller treats that as too old.
	 */
	private int convertVersionStrAsInt(String versionNumberStr) {
		
		int version = -1;

		// The dot is escaped because split takes a regular expression.
		String[] splits = versionNumberStr.split("\\.");
		
		String versionStr = splits[0];
		
		// With only one part the string is parsed as is, so "10" becomes 10, well below the
		// threshold.
		if(splits.length >= 2) {
			
			// leftPad only pads and never truncates: "5" becomes "05", so "10.5" gives 1005, while
			// "100" stays, so "10.100" gives 10100.
			versionStr = versionStr + StringUtils.leftPad(splits[1], 2, "0");
		}

		try{

	         version = Integer.parseInt(versionStr);

		}catch (NumberFormatException nfe) {

			// The lambda below needs an effectively final variable, and versionStr is reassigned
			// above, so it is copied first.
			String versionStrNo = versionStr;
			
			LOG_RES.logger().errorString(()-> "Received CentraSite Version is not a number -> " + versionStrNo );
	   }

	   return version;
	}

	/**
	 * LinkedHashMap keeps insertion order, so the JSON keys come out in the order they are put
	 * here.
	 */
	private Map<String, Object> getMetricsWrapperAsMap(MetricsInfoWrapper metrics, String serviceKey){

		Map<String, Object> map = new LinkedHashMap<>();

		// The cast assumes the gatewayAssetId property under
		// centraSiteDestinationCommunicationConfig is a String.
		String targetId = (String)Utils.getConfigurationPropertyValue("centraSiteDestinationCommunicationConfig", "gatewayAssetId");

		// createdTime marks when the body is built, not when the metrics were collected.
		String format = toSchemaTimestamp(System.currentTimeMillis());

		map.put(STR_CREATED_TIME, format);
		map.put(STR_SERVICE_KEY, serviceKey);
		map.put(STR_TARGET_ID, targetId);

		// Each metric is its own two-entry map holding a key and a value, and the list order here
		// is the order sent.
		ArrayList<Map<String, String>> metricsList = new ArrayList<Map<String, String>>();
		Map<String, String> metricsKeyValuePair = new LinkedHashMap<>();

		metricsKeyValuePair.put(STR_METRICS_KEY, KeyedReferenceTypes.SERVICE_LIVELINESS.getKey());
		// Every value is a String: booleans go through Boolean.toString, counts through
		// concatenation with "", and the response-time getters return strings directly.
		metricsKeyValuePair.put(STR_METRICS_VALUE, Boolean.toString(metrics.getServiceLiveliness()));
		metricsList.add(metricsKeyValuePair);

		metricsKeyValuePair = new LinkedHashMap<>();
		metricsKeyValuePair.put(STR_METRICS_KEY, KeyedReferenceTypes.SERVICE_AVAILABILITY.getKey());
		metricsKeyValuePair.put(STR_METRICS_VALUE, metrics.getAvailability() +"");
		metricsList.add(metricsKeyValuePair);

		metricsKeyValuePair = new LinkedHashMap<>();
		metricsKeyValuePair.put(STR_METRICS_KEY, KeyedReferenceTypes.AVG_RESP_TIME.getKey());
		metricsKeyValuePair.put(STR_METRICS_VALUE, metrics.getAvgResponseTime());
		metricsList.add(metricsKeyValuePair);

		metricsKeyValuePair = new LinkedHashMap<>();
		metricsKeyValuePair.put(STR_METRICS_KEY, KeyedReferenceTypes.TOTAL_COUNT.getKey());
		metricsKeyValuePair.put(STR_METRICS_VALUE, metrics.getTotalServiceCalls()+"");
		metricsList.add(metricsKeyValuePair);

		metricsKeyValuePair = new LinkedHashMap<>();
		metricsKeyValuePair.put(STR_METRICS_KEY, KeyedReferenceTypes.SUCCESS_COUNT.getKey());
		metricsKeyValuePair.put(STR_METRICS_VALUE, metrics.getSuccessServiceCalls() +"");
		metricsList.add(metricsKeyValuePair);

		metricsKeyValuePair = new LinkedHashMap<>();
		metricsKeyValuePair.put(STR_METRICS_KEY, KeyedReferenceTypes.FAULT_COUNT.getKey());
		metricsKeyValuePair.put(STR_METRICS_VALUE, metrics.getFailedServiceCalls()+"");
		metricsList.add(metricsKeyValuePair);

		metricsKeyValuePair = new LinkedHashMap<>();
		metricsKeyValuePair.put(STR_METRICS_KEY, KeyedReferenceTypes.MIN_RESP_TIME.getKey());
		metricsKeyValuePair.put(STR_METRICS_VALUE, metrics.getMinResponseTime());
		metricsList.add(metricsKeyValuePair);

		metricsKeyValuePair = new LinkedHashMap<>();
		metricsKeyValuePair.put(STR_METRICS_KEY, KeyedReferenceTypes.MAX_RESP_TIME.getKey());
		metricsKeyValuePair.put(STR_METRICS_VALUE, metrics.getMaxResponseTime());
		metricsList.add(metricsKeyValuePair);

		metricsKeyValuePair = new LinkedHashMap<>();
		metricsKeyValuePair.put(STR_METRICS_KEY, KeyedReferenceTypes.INCLUDE_FAULTS.getKey());
		metricsKeyValuePair.put(STR_METRICS_VALUE, Boolean.toString(metrics.getIncludeFaults()));
		metricsList.add(metricsKeyValuePair);

		map.put(STR_METRICS_DETAIL, metricsList);
		// getStart and getStop are passed as epoch milliseconds to the same formatter as
		// createdTime.
		map.put(STR_START_TIME, toSchemaTimestamp(metrics.getTimeInterval().getStart()));
		map.put(STR_END_TIME, toSchemaTimestamp(metrics.getTimeInterval().getStop()));

		// Logs the whole body at trace level, including the service key and target id.
		LOG_RES.logger().traceString(()->map.toString());

		return map;
	}

	/**
	 * A new SimpleDateFormat is built on each call because instances are not thread-safe. With
	 * "SSS", milliseconds print as three digits, so 7 ms gives ".007". XXX prints the default zone's
	 * offset as "+01:00", or "Z" at zero.
	 */
	private static String toSchemaTimestamp(long timestamp) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
		// Setting the default zone makes the printed offset follow the JVM's default zone at each
		// call.
		dateFormat.setTimeZone(TimeZone.getDefault());

		return dateFormat.format(new Date(timestamp));
	}
}
