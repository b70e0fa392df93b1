/*
 * Holds API Gateway's extended settings as a mutable data object whose properties are documented
 * for Swagger model generation through @ApiModel and @ApiModelProperty. Every setting is kept as a
 * String, including those the annotations describe as numbers, booleans, durations, charsets or
 * value lists, so nothing here parses, range-checks or cross-checks a value. The start day of the
 * week is the only field with an initial value ("MONDAY"); every other field is null until its
 * setter runs. Each field has a plain getter and setter pair that returns or replaces the stored
 * reference directly, with no shared state between settings and no required call order. Code that
 * reads these values must convert and validate them itself.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The class has no explicit constructor, so Java supplies a public no-arg one. With no equals or
 * hashCode override, two instances holding identical settings are still unequal under equals,
 * because Object's identity comparison applies. Nothing is synchronized, so an instance shared
 * between threads needs outside coordination.
 */
@ApiModel(value="ExtendedSettings", description="This defines the various extended settings that can be configured in API Gateway.")
public class ExtendedSettings {
	/**
	 * Stored as text such as "10"; the seconds unit lives only in the annotation, so callers must
	 * parse the string and must handle null, which stands for "not supplied".
	 */
	@ApiModelProperty(name = "eventsRefreshInterval", value = "Specifies the default refresh interval for the events indices in seconds. The default value is 10 seconds", required = false)
	private String eventsRefreshInterval;
	/**
	 * Holds only a header name. No check here stops an empty or blank string, so a caller that
	 * uses it for lookups should decide what an empty value means.
	 */
	@ApiModelProperty(name = "apiKeyHeader", value = "The key of the HTTP header from which API Gateway retrieves the API key. The default value is x-Gateway-APIKey", required = false)
	private String apiKeyHeader;
	/**
	 * The annotation name uses underscores while the Java field is camelCase. Nothing in this
	 * class links the two names, so renaming the field leaves the documented name unchanged, and
	 * the reverse.
	 */
	@ApiModelProperty(name = "pg_xslt_enableDOM", value = "If this value is set to true, API Gateway would use DOM parsing in XSLT Transformation.", required = false)
	private String pgXsltEnableDOM;
	/**
	 * A pool size kept as a string. A non-numeric value is accepted here and only fails when some
	 * consumer tries to convert it.
	 */
	@ApiModelProperty(name = "transformerPoolSize", value = "Specifies the Transformer pool size used in XSLT transformation.", required = false)
	private String transformerPoolSize;
	/**
	 * Kept as a raw string like the other flags; "true", "TRUE" and "yes" are all stored
	 * unchanged, and their meaning is settled by whatever reads the value.
	 */
	@ApiModelProperty(name = "pg_oauth2_isHTTPS", value = "Specifies the transport protocol over which the OAuth2 access tokens is granted authorization.", required = false)
	private String pgOauth2IsHTTPS;
	/**
	 * Going by the annotation's arithmetic, a 30-second tick would reach a 10-minute policy
	 * interval after 600 / 30 = 20 ticks. The value is stored as given, with no unit and no lower
	 * bound enforced here.
	 */
	@ApiModelProperty(name = "apig_MENConfiguration_tickInterval", value = "This value determines how often the senior API Gateway node in the cluster (or the single node in a non cluster environment) scans the list of monitoring and metrics policies in the shared cache. The monitoring and metrics policies cannot be processed until the time interval for each has been met. For example, if the policy interval for a metrics reporting policy is configured to run every 10 minutes, then the senior node processes that policy at every 40 tick intervals, provided that the configured tick interval is 15 secs. This is because there are 40 tick intervals for 10 minutes (40 * 15 seconds = 10 minutes). So it takes 40 tick intervals before the 10-minute policy interval for that metrics policy is reached. At that time, the senior node can send a processing event to the nodes in the cluster, and the responding node reports the metrics to applicable destinations. Default value is 15.", required = false)
	private String apigMENConfigurationTickInterval;
	/**
	 * This window size and the next two settings are described together: the window bounds a
	 * single query, the flag allows going beyond it, and the scroll timeout covers the larger
	 * fetch. The class stores each one independently and does not require any of them to be set
	 * together.
	 */
	@ApiModelProperty(name = "maxWindowSize", value = "A value to set the result window size that specifies the number of records per query. Default value is 10000.", required = false)
	private String maxWindowSize;
	/**
	 * Nothing here makes a timeout mandatory when this flag is set, nor clears one when it is
	 * unset.
	 */
	@ApiModelProperty(name = "allowExceedMaxWindowSize", value = "While performing search using search API, 'maxWindowSize' controls the number of documents that will be returned for a single query. You can use 'allowExceedMaxWindowSize' to modify this behaviour. If this property is set to true, API Gateway could retrieve number of documents greater than 'maxWindowSize' in a single query.", required = false)
	private String allowExceedMaxWindowSize;
	/**
	 * The Java field is spelled esScrollTimeOut while the documented name is esScrollTimeout. Only
	 * the annotation name differs in case; the getter and setter follow the field spelling.
	 */
	@ApiModelProperty(name = "esScrollTimeout", value = "Specifies the time out interval for fetching the result that is greater than maxWindowSize. Default value is the time, in milliseconds, required to fetch the records specified in maxWindowSize.", required = false)
	private String esScrollTimeOut;
	/**
	 * A boolean-style flag held as a string with a documented default of false. Because the field
	 * starts as null, "not supplied" and "false" can be told apart by the caller.
	 */
	@ApiModelProperty(name = "portClusteringEnabled", value = "The value to enable port configuration synchronization across API Gateway cluster nodes. The default value is false.", required = false)
	private String portClusteringEnabled;
	/**
	 * Pool size for the SAXParser pool used by the schema validation policy, kept as unparsed
	 * text.
	 */
	@ApiModelProperty(name = "apig_schemaValidationPoolSize", value = "Specifies the SAXParser pool size in Schema validation policy. The default value is 10.", required = false)
	private String apigSchemaValidationPoolSize;
	/**
	 * A whole list is packed into one string. This class defines no delimiter and does no
	 * splitting, so the format must match whatever parses it.
	 */
	@ApiModelProperty(name = "apiMaturityStatePossibleValues", value = "The API maturity state values that can be set for an API. The default values provided are Beta, Deprecated, Experimental, Production and Test.", required = false)
	private String apiMaturityStatePossibleValues;
	/**
	 * A value such as "2 years 3 MONTHS" is stored verbatim. Case is not normalised and the
	 * duration is not parsed here. Leaving it null corresponds to the documented "never expires"
	 * case.
	 */
	@ApiModelProperty(name = "apiKeyExpirationPeriod", value = "Specifies the length of time that the API key is valid. The key expires after the set number of minutes, hours, days, months, or years. If a value is not specified, then the API key never expires. The expiration date is computed as follows: 1. When a new application is created, expiration date := creation time +  apiKeyExpirationPeriod 2. When an API key is regenerated, expiration date := current time +  apiKeyExpirationPeriod. The format for this value is a simple non case sensitive duration string. e.g. 2 years 3 MONTHS 5 days 6 hOUrs 34 minutes 25 SECONDS", required = false)
	private String apiKeyExpirationPeriod;
	/**
	 * Like the maturity states, the group names are one string that this class never splits.
	 * Entries that themselves contain commas would therefore need care from whoever parses it.
	 */
	@ApiModelProperty(name = "apiGroupingPossibleValues", value = "The groups that the APIs would be grouped under. The default groups provided are Finance Banking and Insurance, Sales and Ordering,Search, Transportation and Warehousing", required = false)
	private String apiGroupingPossibleValues;
	/**
	 * Page-size choices held as a single string rather than a list of numbers.
	 */
	@ApiModelProperty(name = "paginationPossibleValues", value = "The list of possible values of the pagination size. The default values provided are 10, 20, 30, 40, and 50", required = false)
	private String paginationPossibleValues;

	/**
	 * Unlike its neighbours, this annotation omits required = false. Swagger's default for
	 * required is false, so the generated documentation treats it the same way.
	 */
	@ApiModelProperty(name = "apiDocumentsRestrictedExtension", value = "Comma separated list of extensions which are restricted from being allowed to upload as file attachments for an API. By default the following extensions are restricted: *.exe, *.dll, *.bat, *.bin")
	private String apiDocumentsRestrictedExtension;
	
	/**
	 * The unit here is megabytes, while maxAllowedZipFileSize further down is in bytes. Values
	 * cannot be copied between the two without converting them.
	 */
	@ApiModelProperty(name = "apiDocumentsUploadSizeLimitInMB", value = "The maximum size of the file which can be allowed to be uploaded for file attachments for an API. By default, the maximum allowed upload size limit is 5MB.")
	private String apiDocumentsUploadSizeLimitInMB;
	/**
	 * A file-system path stored as text. Whether the path exists or is writable is not checked
	 * here, and null maps to the documented temp-folder behaviour.
	 */
	@ApiModelProperty(name = "backupSharedFileLocation", value = "Specifies the shared file location where the API analytics data has to be archived. If no path is provided the data is archived in the temp folder of the system.", required = false)
	private String backupSharedFileLocation;
	/**
	 * Per the annotation, leaving this unset removes the archive limit, so null here carries a
	 * different meaning from any numeric string.
	 */
	@ApiModelProperty(name = "maxBackupsLimit", value = "Specifies the maximum number of backups that are archived. The default value is 10. If you do not provide any value the infinite number of archives can be stored.", required = false)
	private String maxBackupsLimit;
	/**
	 * A charset name such as "UTF-8". It is not validated against the charsets the JVM supports,
	 * so an unknown name only fails where it is used.
	 */
	@ApiModelProperty(name = "defaultEncoding", value = " Specifies the name of Charset used in API Gateway. The default value is UTF-8.", required = false)
	private String defaultEncoding;
	/**
	 * The field name restServiceRedirect drops the apig_ prefix of the documented name; the getter
	 * and setter follow the field name.
	 */
	@ApiModelProperty(name = "apig_rest_service_redirect", value = "If this value is set to true, the API Gateway activates the exposure of REST APIs over /ws and /mediator directives in addition to the /gateway directive. The default value is false.", required = false)
	private String restServiceRedirect;
	@ApiModelProperty(name = "pg_oauth2_isHTTPS", value = "If this value is set to true, API Gateway obtains OAuth 2.0 tokens only over a two-way SSL connection.", required = false)
	private String isOauth2HTTPS;
	/**
	 * The JWT and OpenID HTTPS flags are held in separate fields, so each token type can be
	 * configured without affecting the others.
	 */
	@ApiModelProperty(name = "pg_JWT_isHTTPS", value = "If this value is set to true, API Gateway obtains JSON Web Tokens (JWTs) only over a two-way SSL connection.", required = false)
	private String isJWTHTTPS;
	@ApiModelProperty(name = "pg_OpenID_isHTTPS", value = "If this value is set to true, API Gateway obtains OpenID tokens only over a two-way SSL connection.", required = false)
	private String isOpenIDHTTPS;
	/**
	 * Begins the settings for the generic SNMP target. Timeouts here are in milliseconds, whereas
	 * the endpoint timeouts near the end of the field list are in seconds: 500 here means half a
	 * second, and 30 there means thirty seconds.
	 */
	@ApiModelProperty(name = "pg.cs.snmpTarget.connTimeout", value = "The number of milliseconds before an inactive connection to the SNMP target server is closed. If set to 0, the socket remains open indefinitely.", required = false)
	private String snmpTargetConnTimeout;
	@ApiModelProperty(name = "pg.cs.snmpTarget.retries", value = "Specifies the number of times to resend SNMP traps upon failure. The default value is 1.", required = false)
	private String snmpTargetRetries;
	/**
	 * The documented default of 10485760 bytes for this target is far larger than the 65535-byte
	 * default given for the user and community targets below. The three size settings are separate
	 * fields and are not kept in step.
	 */
	@ApiModelProperty(name = "pg.cs.snmpTarget.maxRequestSize", value = "Specifies the maximum size (in bytes) for SNMP traps. The default value is 10485760.", required = false)
	private String snmpTargetMaxRequestSize;
	@ApiModelProperty(name = "pg.cs.snmpTarget.sendTimeOut", value = "Specifies the time (in milliseconds) to wait before the SNMP trap times out because the server destination is not responding. The default value is 500.", required = false)
	private String snmpTargetSendTimeOut;
	/**
	 * Marked internal by its own annotation, but it still has a public getter and setter like any
	 * other field.
	 */
	@ApiModelProperty(name = "pg.cs.snmpTarget.base64Encoded", value = "This is an internal parameter. Do not modify", required = false)
	private String snmpTargetBase64Encoded;
	/**
	 * The documented name repeats uddiClient, and the field name repeats it as well, so its
	 * accessors are getUddiClientUddiClientTimeout and setUddiClientUddiClientTimeout.
	 */
	@ApiModelProperty(name = "pg.uddiClient.uddiClientTimeout", value = "Specifies the number of milliseconds that can elapse before not publishing performance metrics to an unavailable API Gateway server.The default value is 5000.", required = false)
	private String uddiClientUddiClientTimeout;
	@ApiModelProperty(name = "pg.uddiClient.publish.maxThreads", value = "Specifies the maximum uddiClient publish threads.The default value is 2.", required = false)
	private String uddiClientPublishMaxThreads;
	/**
	 * The custom target has only a connection timeout, while the user and community targets below
	 * each get their own retries, send timeout and request size. A setting on one target is never
	 * read as a fallback for another.
	 */
	@ApiModelProperty(name = "pg.snmp.customTarget.connTimeout", value = "Specifies the number of milliseconds before an inactive connection to the third-party SNMP server is closed. If set to 0, the socket remains open indefinitely.", required = false)
	private String snmpCustomTargetConnTimeout;
	/**
	 * The field name spells the 3p of the documented name as thirdP, because a Java identifier
	 * cannot start with a digit.
	 */
	@ApiModelProperty(name = "pg.3pSnmpSender.sendDelay", value = "This is an internal parameter. Do not modify.", required = false)
	private String thirdPSnmpSenderSendDelay;
	/**
	 * The user-target trio mirrors the community-target trio below. The two sets have the same
	 * documented defaults but are stored in separate fields.
	 */
	@ApiModelProperty(name = "pg.snmp.userTarget.retries", value = "Specifies the number of times to resend SNMP traps upon failure.The default value is 1.", required = false)
	private String snmpUserTargetRetries;
	@ApiModelProperty(name = "pg.snmp.userTarget.sendTimeOut", value = "Specifies the time (in milliseconds) to wait before the SNMP trap times out because the server destination is not responding.The default value is 500.", required = false)
	private String snmpUserTargetSendTimeOut;
	@ApiModelProperty(name = "pg.snmp.userTarget.maxRequestSize", value = "Specifies the maximum size (in bytes) for SNMP traps.The default value is 65535.", required = false)
	private String snmpUserTargetMaxRequestSize;
	/**
	 * Records only whether the community name is base64-encoded; the community name itself is not
	 * held in this class.
	 */
	@ApiModelProperty(name = "pg.snmp.communityTarget.base64Encoded", value = "Specifies whether the SNMP community target's community name is base64 encoded.", required = false)
	private String snmpCommunityTargetBase64Encoded;
	@ApiModelProperty(name = "pg.snmp.communityTarget.retries", value = "Specifies the number of times to resend SNMP traps upon failure.The default value is 1.", required = false)
	private String snmpCommunityTargetRetries;
	@ApiModelProperty(name = "pg.snmp.communityTarget.sendTimeOut", value = "Specifies the time (in milliseconds) to wait before the SNMP trap times out because the server destination is not responding. The default value is 500.", required = false)
	private String snmpCommunityTargetSendTimeOut;
	@ApiModelProperty(name = "pg.snmp.communityTarget.maxRequestSize", value = "Specifies the maximum size (in bytes) for SNMP traps.The default value is 65535.", required = false)
	private String snmpCommunityTargetMaxRequestSize;
	/**
	 * Holds one provider identifier as text; no list of valid identifiers is consulted here.
	 */
	@ApiModelProperty(name = "pg_Active_OpenID_Provider", value = "Specifies the unique identifier (ID) of an active OpenID Provider of all the OpenID provider values that are stored as aliases.", required = false)
	private String activeOpenIDProvider;
	/**
	 * A flag that switches load-balanced failover between any service fault and downtime errors
	 * only. As with the other flags, the string is not interpreted here.
	 */
	@ApiModelProperty(name = "pg.lb.failoverOnDowntimeErrorOnly", value = "Specifies API Gateway's behavior for load-balanced endpoints. The default is false, which means that in a load-balanced routing scenario, if a service fault is encountered in the response coming from an endpoint A, then API Gateway tries the next configured endpoint. There is no distinction on the type of fault present in the response from endpoint A. However, if this parameter is set to true, then API Gateway failovers only if the service fault is a downtime error.", required = false)
	private String lbFailoverOnDowntimeErrorOnly;
	/**
	 * The interval is in seconds and the companion flag below decides whether lost intervals are
	 * added back; the two are set independently.
	 */
	@ApiModelProperty(name = "pgmen.quotaSurvival.interval", value = "Specifies the number of seconds that elapses before the quota survival processor task runs.", required = false)
	private String pgmenQuotaSurvivalInterval;
	@ApiModelProperty(name = "pgmen.quotaSurvival.addLostIntervals", value = "Specifies if the lost intervals from the recovered quota should be added.", required = false)
	private String pgmenQuotaSurvivalAddLostIntervals;
	/**
	 * Size is in bytes and applies to each file inside the zip, not to the archive as a whole,
	 * according to the annotation.
	 */
	@ApiModelProperty(name = "maxAllowedZipFileSize", value = "Specifies the maximum allowed size (in bytes) of each file in the zip file used to create or update API.", required = false)
	private String maxAllowedZipFileSize;
	@ApiModelProperty(name = "strictResourceMatching", value = "If this value is set to true, then API Gateway matches the strict resource instead of best resource matching ", required = false)
	private String strictResourceMatching;
	/**
	 * The documented default of 1000 differs from the maxWindowSize default of 10000; nothing here
	 * stops this value from exceeding the window size.
	 */
	@ApiModelProperty(name = "defaultSearchResultSize", value = "Specifies the default size in the search request for the events, metrics data and the default value is 1000", required = false)
	private String defaultSearchResultSize;
	@ApiModelProperty(name = "disableRemoteEntityReference", value = "If this value is set to true, then API Gateway disables the remote entity references while creating a SOAP API", required = false)
	private String disableRemoteEntityReference;
	@ApiModelProperty(name = "allowEGInvokeOnly", value = "If this value is set to true, then API Gateway allows only the invokes via EG for SOAP API", required = false)
	private String allowEGInvokeOnly;
	/**
	 * A flag documented as a backward-compatibility switch for index naming; the class just stores
	 * its string.
	 */
	@ApiModelProperty(name = "useTypeInIndexNameForESDestination", value = "If this value is set to true, then API Gateway appends the type with the user configured elasticsearch destination index. To support backward compatibility, set this property to false to continue the way it works till 10.4", required = false)
	private String useTypeInIndexNameForESDestination;
	/**
	 * A length limit for regular expressions in search queries, stored as unparsed text with no
	 * bound checked here.
	 */
	@ApiModelProperty(name = "maxRegexLengthInSearchQuery", value = "Specifies the maximum length of regex that can be used in Regexp Query", required = false)
	private String maxRegexLengthInSearchQuery;
	@ApiModelProperty(name = "enableHotDeploy", value = "Defines whether hot deployment is enabled for updating APIs. The default value is false.", required = false)
	private String enableHotDeploy;
	@ApiModelProperty(name = "enableImportBackup", value = "Defines whether a backup of existing assets is done before starting an import. The default value is true.", required = false)
	private String enableImportBackup;
	/**
	 * The collection and reporting queues each have their own size field, and each pool has
	 * separate minimum and maximum thread counts.
	 */
	@ApiModelProperty(name = "events.collectionQueue.size", value = "Specifies the size of collection queue which collects the events.", required = false)
	private String eventsCollectionQueueSize;

	@ApiModelProperty(name = "events.reportingQueue.size", value = "Specifies the size of reporting queue which sends the events.", required = false)
	private String eventsReportingQueueSize;
	
	/**
	 * No check here ensures the minimum thread count is at most the maximum. A pair such as min
	 * "8" and max "4" is stored as given and would only be rejected, if at all, by the pool's
	 * consumer.
	 */
	@ApiModelProperty(name = "events.collectionPool.minThreads", value = "Specifies the minimum thread count when the events collection pool is activated.", required = false)
	private String eventsCollectionPoolMinThreads;
	@ApiModelProperty(name = "events.collectionPool.maxThreads", value = "Specifies the maximum thread count when the events collection pool is activated.", required = false)
	private String eventsCollectionPoolMaxThreads;
	@ApiModelProperty(name = "events.reportingPool.minThreads", value = "Specifies the minimum thread count when the events sending pool is activated.", required = false)
	private String eventsReportingPoolMinThreads;
	@ApiModelProperty(name = "events.reportingPool.maxThreads", value = "Specifies the maximum thread count when the events sending pool is activated.", required = false)
	private String eventsReportingPoolMaxThreads;
	/**
	 * Documented name pg.endpoint.connectionTimeout maps to the shorter field connectionTimeout;
	 * its unit is seconds.
	 */
	@ApiModelProperty(name = "pg.endpoint.connectionTimeout", value = "Specifies the time interval (in seconds) after which an HTTP connection attempt will timeout. Default: 30 seconds.", required = false)
	private String connectionTimeout;
	@ApiModelProperty(name = "pg.endpoint.readTimeout", value = "Specifies the time interval (in seconds) after which a socket read attempt will timeout. Default: 30 seconds.", required = false)
	private String readTimeout;
	@ApiModelProperty(name = "retainResponseStatus", value = "Specifies whether the native service status has to be modified before sending it to client", required = false)
	private String retainResponseStatus;
	/**
	 * When this is not "true", the annotation says connection timeouts are reported as HTTP 500
	 * instead of 408.
	 */
	@ApiModelProperty(name = "return408ForConnectionTimeout", value = "Set this setting as true if HTTP 408 is expected on ConnectionTimeOut errors. Otherwise they will be reported as HTTP 500", required = false)
	private String return408ForConnectionTimeout;
	@ApiModelProperty(name = "transferEncodingChunked_handleAsStream", value = "Specifies whether the request payload should be handled as stream when the request contains Transfer-Encoding:chunked header. The default value is false.", required = false)
	private String transferEncodingChunkedHandleAsStream;
	/**
	 * The documented default is true, yet the field starts as null, so a reader must apply that
	 * default itself when nothing was set.
	 */
	@ApiModelProperty(name = "xmlToJSONConversion_keepString", value = "During XML to JSON conversion if this property is true then the data type of the converted fields will be string. If it's false then the fields will get converted into respective data types. The default value is true.", required = false)
	private String xmlToJSONConversionKeepString;


    @ApiModelProperty(name = "storeBinaryPayloadInEvents", value = "Specifies whether the payload should be stored for SOAP requests with MTOM", required = false)
	private String storeBinaryPayloadInEvents;
    /**
     * The documented name carries a pg.security prefix that the field name drops.
     */
    @ApiModelProperty(name = "pg.security.honourPortAccessModeSettings", value = "This property value decides whether to enforce api invocation access based on the port acessMode settings. Set the value to true enforce. This applicable only to REST APIs and ODATA apis.", required = false)
    private String honourPortAccessModeSettings;
    /**
     * The description is built by compile-time concatenation of two literals, so the generated
     * text contains an embedded newline after "user".
     */
    @ApiModelProperty(name = "purgeThrottle", value = "This parameter needs to be configured by the user \n" +
            "to control the rate at which purge operation should happen so that increasing this number will improve the purge performance", required = false)
    private String purgeThrottle;
	@ApiModelProperty(name = "promotionListSortByTime", value = "Set this setting as true to sort the promotion entries by promotion time. Default value is false", required = false)
	private String promotionListSortByTime;

	/**
	 * Per its annotation this flag only matters in the reverse-invoke case; that restriction is
	 * not expressed in this class.
	 */
	@ApiModelProperty(name = "validateTransportProtocolAgainstEGPort", value = "If this value is set to true, then only EG protocol is validated in transport protocol policy and this property is considered only for reverse invoke case. The default value is false", required = false)
	private String validateTransportProtocolAgainstEGPort;

	/**
	 * This is the only field given an initial value, so a fresh instance reports "MONDAY" rather
	 * than null. The allowableValues list only feeds Swagger documentation; the setter below
	 * accepts any string, including lowercase names or null.
	 */
	@ApiModelProperty(name = "startDayOfTheWeek", value = "This property value used to specified the starting day for the week. This property will be used to reset quota/ invocation count for calendar week interval unit defined in LMT policy actions and quota defined in plan", required = false, allowableValues = "MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY")
	private String startDayOfTheWeek = "MONDAY";

	/**
	 * Like every accessor here, this returns the stored reference directly, with no default,
	 * trimming or conversion, and gives null when nothing was set.
	 */
	public String getValidateTransportProtocolAgainstEGPort() {
		return validateTransportProtocolAgainstEGPort;
	}

	/**
	 * Setters replace the field outright; passing null clears the setting back to "not supplied".
	 */
	public void setValidateTransportProtocolAgainstEGPort(String validateTransportProtocolAgainstEGPort) {
		this.validateTransportProtocolAgainstEGPort = validateTransportProtocolAgainstEGPort;
	}

	/**
	 * Accessors for the promotion sort flag; the value stays as the string the caller supplied.
	 */
	public String getPromotionListSortByTime() {
		return promotionListSortByTime;
	}

	public void setPromotionListSortByTime(String promotionListSortByTime) {
		this.promotionListSortByTime = promotionListSortByTime;
	}

	/**
	 * Returns the port access-mode flag exactly as stored; whatever reads it decides how "true" is
	 * matched.
	 */
	public String getHonourPortAccessModeSettings() {
		return honourPortAccessModeSettings;
	}

	public void setHonourPortAccessModeSettings(String honourPortAccessModeSettings) {
		this.honourPortAccessModeSettings = honourPortAccessModeSettings;
	}

	/**
	 * Returns "MONDAY" until the setter is called, even if no value was ever supplied to this
	 * instance.
	 */
	public String getStartDayOfTheWeek() {
		return startDayOfTheWeek;
	}

	/**
	 * Calling this with null replaces the MONDAY default with null. A caller that wants to keep
	 * the default must skip the call rather than pass null.
	 */
	public void setStartDayOfTheWeek(String startDayOfTheWeek) {
		this.startDayOfTheWeek = startDayOfTheWeek;
	}

	/**
	 * The getter name starts with get followed by a digit-led field name,
	 * Return408ForConnectionTimeout, which is still a valid bean accessor.
	 */
	public String getReturn408ForConnectionTimeout() {
		return return408ForConnectionTimeout;
	}

	public void setReturn408ForConnectionTimeout(String return408ForConnectionTimeout) {
		this.return408ForConnectionTimeout = return408ForConnectionTimeout;
	}

	/**
	 * Reads a field declared below these accessors; Java resolves fields anywhere in the class
	 * body, so declaration order has no effect.
	 */
	public String getCustomCertificateHeader() {
		return customCertificateHeader;
	}

	/**
	 * Stores a header name only; no certificate data is held or checked by this class.
	 */
	public void setCustomCertificateHeader(String customCertificateHeader) {
		this.customCertificateHeader = customCertificateHeader;
	}

	/**
	 * Declared after its accessors, unlike the other fields, which are all grouped at the top of
	 * the class.
	 */
	@ApiModelProperty(name = "customCertificateHeader", value = "Specifies the header name in which API Gateway can accept the client certificate", required = false)
	private String customCertificateHeader;

	/**
	 * Accessors for the response-status flag; like every other setting, the value is kept as text.
	 */
	public String getRetainResponseStatus() {
		return retainResponseStatus;
	}

	public void setRetainResponseStatus(String retainResponseStatus) {
		this.retainResponseStatus = retainResponseStatus;
	}
	/**
	 * Returns the refresh interval text; a caller that needs seconds must parse it and handle both
	 * null and non-numeric input.
	 */
	public String getEventsRefreshInterval() {
		return eventsRefreshInterval;
	}

	public void setEventsRefreshInterval(String eventsRefreshInterval) {
		this.eventsRefreshInterval = eventsRefreshInterval;
	}
	public String getApiKeyHeader() {
		return apiKeyHeader;
	}

	public void setApiKeyHeader(String apiKeyHeader) {
		this.apiKeyHeader = apiKeyHeader;
	}

	/**
	 * Returns the per-file byte limit as text; converting a large value such as "10485760" needs a
	 * type at least as wide as int, and anything beyond the int range needs long.
	 */
	public String getMaxAllowedZipFileSize() {
		return maxAllowedZipFileSize;
	}

	public void setMaxAllowedZipFileSize(String maxAllowedZipFileSize) {
		this.maxAllowedZipFileSize = maxAllowedZipFileSize;
	}
	public String getAllowEGInvokeOnly() {
		return allowEGInvokeOnly;
	}

	public void setAllowEGInvokeOnly(String allowEGInvokeOnly) {
		this.allowEGInvokeOnly = allowEGInvokeOnly;
	}
	public String getStrictResourceMatching() {
		return strictResourceMatching;
	}

	public void setStrictResourceMatching(String strictResourceMatching) {
		this.strictResourceMatching = strictResourceMatching;
	}

	public String getDisableRemoteEntityReference() {
		return disableRemoteEntityReference;
	}

	public void setDisableRemoteEntityReference(String disableRemoteEntityReference) {
		this.disableRemoteEntityReference = disableRemoteEntityReference;
	}
	/**
	 * Returns the index-naming flag exactly as it was supplied.
	 */
	public String getUseTypeInIndexNameForESDestination() {
		return useTypeInIndexNameForESDestination;
	}

	public void setUseTypeInIndexNameForESDestination(String useTypeInIndexNameForESDestination) {
		this.useTypeInIndexNameForESDestination = useTypeInIndexNameForESDestination;
	}


	public String getPgXsltEnableDOM() {
		return pgXsltEnableDOM;
	}

	public void setPgXsltEnableDOM(String pgXsltEnableDOM) {
		this.pgXsltEnableDOM = pgXsltEnableDOM;
	}
	public String getTransformerPoolSize() {
		return transformerPoolSize;
	}

	public void setTransformerPoolSize(String transformerPoolSize) {
		this.transformerPoolSize = transformerPoolSize;
	}
	public String getPgOauth2IsHTTPS() {
		return pgOauth2IsHTTPS;
	}

	public void setPgOauth2IsHTTPS(String pgOauth2IsHTTPS) {
		this.pgOauth2IsHTTPS = pgOauth2IsHTTPS;
	}
	/**
	 * Returns the tick interval unparsed; the annotation's arithmetic of policy interval divided
	 * by tick applies only after the caller converts it to a number.
	 */
	public String getApigMENConfigurationTickInterval() {
		return apigMENConfigurationTickInterval;
	}

	public void setApigMENConfigurationTickInterval(String apigMENConfigurationTickInterval) {
		this.apigMENConfigurationTickInterval = apigMENConfigurationTickInterval;
	}
	public String getMaxWindowSize() {
		return maxWindowSize;
	}

	public void setMaxWindowSize(String maxWindowSize) {
		this.maxWindowSize = maxWindowSize;
	}
	public String getAllowExceedMaxWindowSize() {
		return allowExceedMaxWindowSize;
	}

	public void setAllowExceedMaxWindowSize(String allowExceedMaxWindowSize) {
		this.allowExceedMaxWindowSize = allowExceedMaxWindowSize;
	}
	/**
	 * Accessor names follow the field spelling esScrollTimeOut, not the documented
	 * esScrollTimeout.
	 */
	public String getEsScrollTimeOut() {
		return esScrollTimeOut;
	}

	public void setEsScrollTimeOut(String esScrollTimeOut) {
		this.esScrollTimeOut = esScrollTimeOut;
	}
	public String getPortClusteringEnabled() {
		return portClusteringEnabled;
	}

	public void setPortClusteringEnabled(String portClusteringEnabled) {
		this.portClusteringEnabled = portClusteringEnabled;
	}
	public String getDefaultSearchResultSize() {
		return defaultSearchResultSize;
	}

	public void setDefaultSearchResultSize(String defaultSearchResultSize) {
		this.defaultSearchResultSize = defaultSearchResultSize;
	}

	public String getApigSchemaValidationPoolSize() {
		return apigSchemaValidationPoolSize;
	}

	public void setApigSchemaValidationPoolSize(String apigSchemaValidationPoolSize) {
		this.apigSchemaValidationPoolSize = apigSchemaValidationPoolSize;
	}
	/**
	 * Returns the packed list string; splitting it into individual states is left to the caller.
	 */
	public String getApiMaturityStatePossibleValues() {
		return apiMaturityStatePossibleValues;
	}

	public void setApiMaturityStatePossibleValues(String apiMaturityStatePossibleValues) {
		this.apiMaturityStatePossibleValues = apiMaturityStatePossibleValues;
	}
	public String getBackupSharedFileLocation() {
		return backupSharedFileLocation;
	}

	public void setBackupSharedFileLocation(String backupSharedFileLocation) {
		this.backupSharedFileLocation = backupSharedFileLocation;
	}

	public String getMaxRegexLengthInSearchQuery() {
		return maxRegexLengthInSearchQuery;
	}

	public void setMaxRegexLengthInSearchQuery(String maxRegexLengthInSearchQuery) {
		this.maxRegexLengthInSearchQuery = maxRegexLengthInSearchQuery;
	}
	public String getMaxBackupsLimit() {
		return maxBackupsLimit;
	}

	public void setMaxBackupsLimit(String maxBackupsLimit) {
		this.maxBackupsLimit = maxBackupsLimit;
	}
	/**
	 * Returns the duration text as written, with its original letter case intact.
	 */
	public String getApiKeyExpirationPeriod() {
		return apiKeyExpirationPeriod;
	}

	public void setApiKeyExpirationPeriod(String apiKeyExpirationPeriod) {
		this.apiKeyExpirationPeriod = apiKeyExpirationPeriod;
	}
	public String getApiGroupingPossibleValues() {
		return apiGroupingPossibleValues;
	}

	public void setApiGroupingPossibleValues(String apiGroupingPossibleValues) {
		this.apiGroupingPossibleValues = apiGroupingPossibleValues;
	}
	public String getApiDocumentsRestrictedExtension() {
		return apiDocumentsRestrictedExtension;
	}

	public void setApiDocumentsRestrictedExtension(String apiDocumentsRestrictedExtension) {
		this.apiDocumentsRestrictedExtension = apiDocumentsRestrictedExtension;
	}
	public String getApiDocumentsUploadSizeLimitInMB() {
		return apiDocumentsUploadSizeLimitInMB;
	}

	public void setApiDocumentsUploadSizeLimitInMB(String apiDocumentsUploadSizeLimitInMB) {
		this.apiDocumentsUploadSizeLimitInMB = apiDocumentsUploadSizeLimitInMB;
	}
	public String getDefaultEncoding() {
		return defaultEncoding;
	}

	public void setDefaultEncoding(String defaultEncoding) {
		this.defaultEncoding = defaultEncoding;
	}
	public String getRestServiceRedirect() {
		return restServiceRedirect;
	}

	public void setRestServiceRedirect(String restServiceRedirect) {
		this.restServiceRedirect = restServiceRedirect;
	}
	/**
	 * The getter is getIsOauth2HTTPS, since the is belongs to the field name; the type is String,
	 * not boolean.
	 */
	public String getIsOauth2HTTPS() {
		return isOauth2HTTPS;
	}

	public void setIsOauth2HTTPS(String isOauth2HTTPS) {
		this.isOauth2HTTPS = isOauth2HTTPS;
	}
	public String getIsJWTHTTPS() {
		return isJWTHTTPS;
	}

	public void setIsJWTHTTPS(String isJWTHTTPS) {
		this.isJWTHTTPS = isJWTHTTPS;
	}
	public String getIsOpenIDHTTPS() {
		return isOpenIDHTTPS;
	}

	public void setIsOpenIDHTTPS(String isOpenIDHTTPS) {
		this.isOpenIDHTTPS = isOpenIDHTTPS;
	}
	public String getSnmpTargetConnTimeout() {
		return snmpTargetConnTimeout;
	}

	public void setSnmpTargetConnTimeout(String snmpTargetConnTimeout) {
		this.snmpTargetConnTimeout = snmpTargetConnTimeout;
	}
	public String getSnmpTargetRetries() {
		return snmpTargetRetries;
	}

	public void setSnmpTargetRetries(String snmpTargetRetries) {
		this.snmpTargetRetries = snmpTargetRetries;
	}
	public String getSnmpTargetMaxRequestSize() {
		return snmpTargetMaxRequestSize;
	}

	public void setSnmpTargetMaxRequestSize(String snmpTargetMaxRequestSize) {
		this.snmpTargetMaxRequestSize = snmpTargetMaxRequestSize;
	}
	public String getSnmpTargetSendTimeOut() {
		return snmpTargetSendTimeOut;
	}

	public void setSnmpTargetSendTimeOut(String snmpTargetSendTimeOut) {
		this.snmpTargetSendTimeOut = snmpTargetSendTimeOut;
	}
	public String getSnmpTargetBase64Encoded() {
		return snmpTargetBase64Encoded;
	}

	public void setSnmpTargetBase64Encoded(String snmpTargetBase64Encoded) {
		this.snmpTargetBase64Encoded = snmpTargetBase64Encoded;
	}
	/**
	 * Accessor names repeat UddiClient because the field name does.
	 */
	public String getUddiClientUddiClientTimeout() {
		return uddiClientUddiClientTimeout;
	}

	public void setUddiClientUddiClientTimeout(String uddiClientUddiClientTimeout) {
		this.uddiClientUddiClientTimeout = uddiClientUddiClientTimeout;
	}
	public String getUddiClientPublishMaxThreads() {
		return uddiClientPublishMaxThreads;
	}

	public void setUddiClientPublishMaxThreads(String uddiClientPublishMaxThreads) {
		this.uddiClientPublishMaxThreads = uddiClientPublishMaxThreads;
	}
	public String getSnmpCustomTargetConnTimeout() {
		return snmpCustomTargetConnTimeout;
	}

	public void setSnmpCustomTargetConnTimeout(String snmpCustomTargetConnTimeout) {
		this.snmpCustomTargetConnTimeout = snmpCustomTargetConnTimeout;
	}
	/**
	 * Accessor names use ThirdP, following the field rather than the documented 3p spelling.
	 */
	public String getThirdPSnmpSenderSendDelay() {
		return thirdPSnmpSenderSendDelay;
	}

	public void setThirdPSnmpSenderSendDelay(String thirdPSnmpSenderSendDelay) {
		this.thirdPSnmpSenderSendDelay = thirdPSnmpSenderSendDelay;
	}
	public String getSnmpUserTargetRetries() {
		return snmpUserTargetRetries;
	}

	public void setSnmpUserTargetRetries(String snmpUserTargetRetries) {
		this.snmpUserTargetRetries = snmpUserTargetRetries;
	}
	public String getSnmpUserTargetSendTimeOut() {
		return snmpUserTargetSendTimeOut;
	}

	public void setSnmpUserTargetSendTimeOut(String snmpUserTargetSendTimeOut) {
		this.snmpUserTargetSendTimeOut = snmpUserTargetSendTimeOut;
	}
	public String getSnmpUserTargetMaxRequestSize() {
		return snmpUserTargetMaxRequestSize;
	}

	public void setSnmpUserTargetMaxRequestSize(String snmpUserTargetMaxRequestSize) {
		this.snmpUserTargetMaxRequestSize = snmpUserTargetMaxRequestSize;
	}
	public String getSnmpCommunityTargetBase64Encoded() {
		return snmpCommunityTargetBase64Encoded;
	}

	public void setSnmpCommunityTargetBase64Encoded(String snmpCommunityTargetBase64Encoded) {
		this.snmpCommunityTargetBase64Encoded = snmpCommunityTargetBase64Encoded;
	}
	public String getSnmpCommunityTargetRetries() {
		return snmpCommunityTargetRetries;
	}

	public void setSnmpCommunityTargetRetries(String snmpCommunityTargetRetries) {
		this.snmpCommunityTargetRetries = snmpCommunityTargetRetries;
	}
	public String getSnmpCommunityTargetSendTimeOut() {
		return snmpCommunityTargetSendTimeOut;
	}

	public void setSnmpCommunityTargetSendTimeOut(String snmpCommunityTargetSendTimeOut) {
		this.snmpCommunityTargetSendTimeOut = snmpCommunityTargetSendTimeOut;
	}
	public String getSnmpCommunityTargetMaxRequestSize() {
		return snmpCommunityTargetMaxRequestSize;
	}

	public void setSnmpCommunityTargetMaxRequestSize(String snmpCommunityTargetMaxRequestSize) {
		this.snmpCommunityTargetMaxRequestSize = snmpCommunityTargetMaxRequestSize;
	}
	public String getActiveOpenIDProvider() {
		return activeOpenIDProvider;
	}

	public void setActiveOpenIDProvider(String activeOpenIDProvider) {
		this.activeOpenIDProvider = activeOpenIDProvider;
	}
	/**
	 * Returns the failover flag text; null here means the setting was never supplied.
	 */
	public String getLbFailoverOnDowntimeErrorOnly() {
		return lbFailoverOnDowntimeErrorOnly;
	}

	public void setLbFailoverOnDowntimeErrorOnly(String lbFailoverOnDowntimeErrorOnly) {
		this.lbFailoverOnDowntimeErrorOnly = lbFailoverOnDowntimeErrorOnly;
	}
	public String getPgmenQuotaSurvivalInterval() {
		return pgmenQuotaSurvivalInterval;
	}

	public void setPgmenQuotaSurvivalInterval(String pgmenQuotaSurvivalInterval) {
		this.pgmenQuotaSurvivalInterval = pgmenQuotaSurvivalInterval;
	}
	public String getPgmenQuotaSurvivalAddLostIntervals() {
		return pgmenQuotaSurvivalAddLostIntervals;
	}

	public void setPgmenQuotaSurvivalAddLostIntervals(String pgmenQuotaSurvivalAddLostIntervals) {
		this.pgmenQuotaSurvivalAddLostIntervals = pgmenQuotaSurvivalAddLostIntervals;
	}

	/**
	 * Hot-deploy and import-backup flags have opposite documented defaults, false and true, but
	 * both fields start as null in this class.
	 */
	public String getEnableHotDeploy() {
		return enableHotDeploy;
	}

	public void setEnableHotDeploy(String enableHotDeploy) {
		this.enableHotDeploy = enableHotDeploy;
	}

	public String getEnableImportBackup() {
		return enableImportBackup;
	}

	public void setEnableImportBackup(String enableImportBackup) {
		this.enableImportBackup = enableImportBackup;
	}

	public String getEventsCollectionQueueSize() {
		return eventsCollectionQueueSize;
	}

	public void setEventsCollectionQueueSize(String eventsCollectionQueueSize) {
		this.eventsCollectionQueueSize = eventsCollectionQueueSize;
	}

	/**
	 * The reporting-queue accessors follow the same pattern as the collection-queue ones above,
	 * each reading and writing only its own field.
	 */
	public String getEventsReportingQueueSize() {
		return eventsReportingQueueSize;
	}


	public void setEventsReportingQueueSize(String eventsReportingQueueSize) {
		this.eventsReportingQueueSize = eventsReportingQueueSize;
	}

	/**
	 * The four pool-thread accessors each touch a single field. Setting a minimum never adjusts
	 * the matching maximum, and setting a maximum never adjusts the minimum.
	 */
	public String getEventsCollectionPoolMinThreads() {
		return eventsCollectionPoolMinThreads;
	}


	public void setEventsCollectionPoolMinThreads(String eventsCollectionPoolMinThreads) {
		this.eventsCollectionPoolMinThreads = eventsCollectionPoolMinThreads;
	}

	public String getEventsCollectionPoolMaxThreads() {
		return eventsCollectionPoolMaxThreads;
	}


	public void setEventsCollectionPoolMaxThreads(String eventsCollectionPoolMaxThreads) {
		this.eventsCollectionPoolMaxThreads = eventsCollectionPoolMaxThreads;
	}

	public String getEventsReportingPoolMinThreads() {
		return eventsReportingPoolMinThreads;
	}


	public void setEventsReportingPoolMinThreads(String eventsReportingPoolMinThreads) {
		this.eventsReportingPoolMinThreads = eventsReportingPoolMinThreads;
	}

	public String getEventsReportingPoolMaxThreads() {
		return eventsReportingPoolMaxThreads;
	}


	public void setEventsReportingPoolMaxThreads(String eventsReportingPoolMaxThreads) {
		this.eventsReportingPoolMaxThreads = eventsReportingPoolMaxThreads;
	}

	/**
	 * Connection and read timeouts are separate strings in seconds; changing one leaves the other
	 * untouched.
	 */
	public String getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(String connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public String getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(String readTimeout) {
		this.readTimeout = readTimeout;
	}

	/**
	 * Returns the pagination choices as a single string, the same packed form used for the
	 * maturity and grouping lists.
	 */
	public String getPaginationPossibleValues() {
		return paginationPossibleValues;
	}

	public void setPaginationPossibleValues(String paginationPossibleValues) {
		this.paginationPossibleValues = paginationPossibleValues;
	}

	public String getTransferEncodingChunkedHandleAsStream() {
		return transferEncodingChunkedHandleAsStream;
	}

	public void setTransferEncodingChunkedHandleAsStream(String transferEncodingChunkedHandleAsStream) {
		this.transferEncodingChunkedHandleAsStream = transferEncodingChunkedHandleAsStream;
	}

	/**
	 * Returns the purge rate text; no numeric meaning is enforced here.
	 */
	public String getPurgeThrottle() {
		return purgeThrottle;
	}

	public void setPurgeThrottle(String purgeThrottle) {
		this.purgeThrottle = purgeThrottle;
	}

	/**
	 * Returns null until set, even though the annotation documents a default of true.
	 */
	public String getXmlToJSONConversionKeepString() {
		return xmlToJSONConversionKeepString;
	}

	public void setXmlToJSONConversionKeepString(String xmlToJSONConversionKeepString) {
		this.xmlToJSONConversionKeepString = xmlToJSONConversionKeepString;
	}

	public String getStoreBinaryPayloadInEvents() {
		return storeBinaryPayloadInEvents;
	}

	/**
	 * Stores the MTOM payload flag as given; like every setter in the class it never validates its
	 * argument.
	 */
	public void setStoreBinaryPayloadInEvents(String storeBinaryPayloadInEvents) {
		this.storeBinaryPayloadInEvents = storeBinaryPayloadInEvents;
	}

}
