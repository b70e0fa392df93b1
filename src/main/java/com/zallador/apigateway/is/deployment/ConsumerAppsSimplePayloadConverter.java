/*
 * Converts consumer-application deployment payloads held in IData pipelines into request objects,
 * and turns the results back into IData. The three entry points read the record under
 * "med:consumerApps". Update and remove map each detail record to one request. Replace maps each
 * detail to an update request flagged as replacing. It also builds remove requests for every
 * CentraSite application of type "application" whose ID is not among the replaced keys.
 * responsesToIData merges both response kinds into one array record, and every application lookup
 * fetches the "applicationManager" bean again.
 */
package com.zallador.apigateway.is.deployment;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationProvider;
import com.zallador.apigateway.api.model.deployment.ConsumerApplicationRemoveInput;
import com.zallador.apigateway.api.model.deployment.ConsumerApplicationRemoveResponse;
import com.zallador.apigateway.api.model.deployment.ConsumerApplicationUpdateInput;
import com.zallador.apigateway.api.model.deployment.ConsumerApplicationUpdateResponse;
import com.zallador.apigateway.api.model.deployment.IBasicDeploymentInput;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;

public class ConsumerAppsSimplePayloadConverter {

  /**
   * Shares DeploymentPayload's logging resources, so the numeric message codes used below resolve
   * against the same message bundle.
   */
  private static final PGLoggingResources LOG_RES = DeploymentPayload.LOG_RES;

  /**
   * All payload keys carry this prefix. The update, remove and replace outer keys all resolve to
   * "med:consumerApps", so only the inner details key read decides which operation a payload
   * describes.
   */
  protected static final String KEY_PREFIX = "med:";
  // update request keys
  protected static final String CAS_UPDATE_KEY = KEY_PREFIX + "consumerApps";
  /**
   * Names an IData array with one record per consumer application, each read by
   * extractUpdateDetails.
   */
  protected static final String CA_DETAILS_KEY = KEY_PREFIX + "consumerAppDetails";
  protected static final String CA_NAME_KEY = KEY_PREFIX + "name";
  protected static final String CA_KEY_KEY = KEY_PREFIX + "key";
  protected static final String CA_VERSION_KEY = KEY_PREFIX + "version";
  protected static final String CA_OWNER_KEY = KEY_PREFIX + "owner";
  protected static final String CA_DESC_KEY = KEY_PREFIX + "description";
  protected static final String CA_CREATE_DATE_KEY = KEY_PREFIX + "createdDate";
  protected static final String CA_MOD_DATE_KEY = KEY_PREFIX + "modifiedDate";
  /**
   * The certificate text and its name are copied as plain strings, with no parsing here.
   */
  protected static final String CA_CERT_KEY = KEY_PREFIX + "wss-cert";
  protected static final String CA_CERT_NAME = KEY_PREFIX + "certName";

  /**
   * Names a nested record whose CA_IP_ADDR_KEY entry must hold a string array.
   */
  protected static final String CA_IP_ADDRESSES_KEY = KEY_PREFIX + "iPAddresses";
  protected static final String CA_IP_ADDR_KEY = KEY_PREFIX + "iPAddress";

  /**
   * Follows the same nested-record layout as the IP addresses, with a string array under
   * CA_ONE_TOKEN_KEY.
   */
  protected static final String CA_ID_TOKENS_KEY = KEY_PREFIX + "identificationTokens";
  protected static final String CA_ONE_TOKEN_KEY = KEY_PREFIX + "iDToken";
  /* Add partner id. */
  protected static final String CA_PARTNER_ID_KEY = KEY_PREFIX + "partnerId";
  protected static final String CA_PROVIDER_KEY = KEY_PREFIX + "provider";
  // remove request keys
  protected static final String CAS_REMOVE_KEY = KEY_PREFIX + "consumerApps";
  /**
   * Only the name and key are read from each remove record.
   */
  protected static final String CA_REMOVE_DETAILS_KEY = KEY_PREFIX + "consumerAppRemove";
  protected static final String CA_REMOVE_NAME_KEY = KEY_PREFIX + "name";
  protected static final String CA_REMOVE_KEY_KEY = KEY_PREFIX + "key";

  // replace request keys
  protected static final String CAS_REPLACE_KEY = KEY_PREFIX + "consumerApps";
  protected static final String CA_REPLACE_DETAILS_KEY = KEY_PREFIX + "consumerAppReplace";

  // response keys
  protected static final String CA_RESP_OUT_KEY = KEY_PREFIX + "consumerResponses";
  /**
   * Builds the response layout consumerResponses -> returnInfo[], where each entry holds a key, a
   * status code and a status message.
   */
  protected static final String ONE_CA_RESP_KEY = KEY_PREFIX + "returnInfo";
  protected static final String CA_RESP_KEY_KEY = KEY_PREFIX + "key";
  protected static final String STATUS_CODE_KEY = DeploymentPayload.STATUS_CODE_KEY;
  protected static final String STATUS_MSG_KEY = DeploymentPayload.STATUS_MSG_KEY;

  /**
   * Package-private and empty; every member is static, so no instance state exists.
   */
  ConsumerAppsSimplePayloadConverter() {
    // hidden constructor for utility class
  }

  /**
   * Appends update requests to inTarget without clearing it. A missing outer record or a missing
   * details array only leaves the target unchanged. A malformed date surfaces as
   * DatatypeConfigurationException, and a malformed IP or token block surfaces as
   * IllegalArgumentException; requests added before the failing record stay in the target.
   */
  public static void iDataToUpdateRequests(
      IDataCursor inCursor, Collection<ConsumerApplicationUpdateInput> inTarget)
      throws DatatypeConfigurationException {

    IData appsData = IDataUtil.getIData(inCursor, CAS_UPDATE_KEY);
    if (appsData == null) {
      LOG_RES.logger().debug("0030.0522");
    } else {
      IDataCursor appsCsr = appsData.getCursor();
      try {
        // ConsumerAppDetails
        IData[] allDetails = IDataUtil.getIDataArray(appsCsr, CA_DETAILS_KEY);
        if (allDetails != null) {
          extractUpdateDetails(allDetails, inTarget);
        }
      } finally {
        // The finally block destroys the inner cursor even when extraction throws midway.
        if (appsCsr != null) {
          appsCsr.destroy();
        }
      }
    }
  }

  /**
   * Works like the update path but reads the consumerAppRemove array. It takes only name and key,
   * so it has no date parsing and no checked exception.
   */
  public static void iDataToRemoveRequests(
      IDataCursor inCursor, Collection<ConsumerApplicationRemoveInput> inTarget) {

    IData appsData = IDataUtil.getIData(inCursor, CAS_REMOVE_KEY);
    if (appsData == null) {
      LOG_RES.logger().debug("0030.0530");
    } else {
      IDataCursor appsCsr = appsData.getCursor();
      try {

        IData[] allDetails = IDataUtil.getIDataArray(appsCsr, CA_REMOVE_DETAILS_KEY);
        if (allDetails != null) {
          extractRemoveDetails(allDetails, inTarget);
        }
      } finally {
        if (appsCsr != null) {
          appsCsr.destroy();
        }
      }
    }
  }

  /**
   * Unlike the other entry points, a present outer record always leads to remove calculation. The
   * remove list depends on the current CentraSite consumer applications, not only on the payload.
   */
  public static void iDataToReplaceRequests(
      IDataCursor inCursor,
      Collection<ConsumerApplicationUpdateInput> inUpdateTarget,
      Collection<ConsumerApplicationRemoveInput> inRemoveTarget)
      throws DatatypeConfigurationException {

    IData appsData = IDataUtil.getIData(inCursor, CAS_REPLACE_KEY);
    if (appsData == null) {
      LOG_RES.logger().debug("0030.0538");
    } else {
      IDataCursor appsCsr = appsData.getCursor();
      try {

        IData[] allDetails = IDataUtil.getIDataArray(appsCsr, CA_REPLACE_DETAILS_KEY);
        // there might be no consumers being replaced!
        if (allDetails == null) {
          // An empty array stands in for a missing list. For example, with no replace details and
          // existing apps A and B, updatedKeys is empty and remove requests are produced for both
          // A and B.
          allDetails = new IData[0];
        }
        extractReplaceDetails(allDetails, inUpdateTarget, inRemoveTarget);
      } finally {
        if (appsCsr != null) {
          appsCsr.destroy();
        }
      }
    }
  }

  /**
   * Both response collections are flattened into one unordered HashSet. The output array therefore
   * gives no guaranteed order between update and remove entries. Two empty inputs still produce a
   * record holding a zero-length array.
   */
  public static void responsesToIData(
      Collection<ConsumerApplicationUpdateResponse> inUpdateResponses,
      Collection<ConsumerApplicationRemoveResponse> inRemoveResponses,
      IDataCursor inCursor) {

    Collection<IData> responseDatas = new HashSet<>();
    convertUpdateResponses(inUpdateResponses, responseDatas);
    convertRemoveResponses(inRemoveResponses, responseDatas);
    IData respData = combineResponseData(responseDatas);

    // The combined record is inserted after the caller's current cursor position, so the caller
    // controls where it lands.
    inCursor.insertAfter(CA_RESP_OUT_KEY, respData);
  }

  private static void extractUpdateDetails(
      IData[] inArray, Collection<ConsumerApplicationUpdateInput> inTarget)
      throws DatatypeConfigurationException {
    // The before and after sizes are only used in the trace message. They show how many requests
    // this call added on top of whatever the target already held.
    int startingRequestCount = inTarget.size();
    for (IData nextData : inArray) {
      ConsumerApplicationUpdateInput updateRequest = extractUpdateDetails(nextData);
      inTarget.add(updateRequest);
    }
    // The guard avoids building the parameter array when trace logging is off.
    if (LOG_RES.logger().isTraceEnabled()) {
      int endingRequestCount = inTarget.size();
      Object[] params = new Object[] {"update", startingRequestCount, endingRequestCount};
      LOG_RES.logger().trace("0030.0539", params);
    }
  }

  /**
   * Missing string keys simply leave the corresponding request fields null. The created and
   * modified dates are set only when parsing yields a value, so an absent date keeps the request's
   * default.
   */
  private static ConsumerApplicationUpdateInput extractUpdateDetails(IData inData)
      throws DatatypeConfigurationException {

    ConsumerApplicationUpdateInput returnRequest = null;
    // The cursor is destroyed in finally, so an IllegalArgumentException from the IP or token
    // extraction does not leak it.
    IDataCursor csr = inData.getCursor();
    try {
      returnRequest = new ConsumerApplicationUpdateInput();
      returnRequest.setName(IDataUtil.getString(csr, CA_NAME_KEY));
      returnRequest.setKey(IDataUtil.getString(csr, CA_KEY_KEY));
      returnRequest.setVersion(IDataUtil.getString(csr, CA_VERSION_KEY));
      returnRequest.setOwner(IDataUtil.getString(csr, CA_OWNER_KEY));
      returnRequest.setDescription(IDataUtil.getString(csr, CA_DESC_KEY));
      returnRequest.setPartnerid(IDataUtil.getString(csr, CA_PARTNER_ID_KEY));
      String tempString = IDataUtil.getString(csr, CA_CREATE_DATE_KEY);
      XMLGregorianCalendar tempDate = stringToCalendar(tempString);
      if (tempDate != null) {
        returnRequest.setCreated(tempDate);
      }
      tempString = IDataUtil.getString(csr, CA_MOD_DATE_KEY);
      tempDate = stringToCalendar(tempString);
      if (tempDate != null) {
        returnRequest.setModified(tempDate);
      }
      returnRequest.setCertificateString(IDataUtil.getString(csr, CA_CERT_KEY));
      returnRequest.setCertificateName(IDataUtil.getString(csr, CA_CERT_NAME));
      // get the IP Addresses
      extractIpAddresses(csr, returnRequest);
      // get the IdTokens
      extractIdTokens(csr, returnRequest);
    } finally {
      csr.destroy();
    }

    return returnRequest;
  }

  /**
   * A present IP-address record with no string array under CA_IP_ADDR_KEY is an error, raised as
   * IllegalArgumentException from message 0030.0517. A present but empty array adds nothing and
   * passes. An absent record is only logged at debug level.
   */
  protected static void extractIpAddresses(
      IDataCursor inCursor, ConsumerApplicationUpdateInput inRequest) {
    IData ipsData = IDataUtil.getIData(inCursor, CA_IP_ADDRESSES_KEY);
    if (ipsData != null) {
      // if { get the IPAddresses fields }
      IDataCursor ipsCursor = ipsData.getCursor();
      String[] ipStrings = IDataUtil.getStringArray(ipsCursor, CA_IP_ADDR_KEY);
      ipsCursor.destroy();
      if (ipStrings == null) {
        // We should have gotten at least one value if {IPAddresses} was present
        Object[] params = {"extractIpAddresses", CA_IP_ADDR_KEY};
        LocalizedMessage msg = LOG_RES.newMessage("0030.0517", params);
        throw new IllegalArgumentException(msg.getMessage());
      }
      // Addresses are added in payload order, one addIpAddress call each.
      for (String nextIp : ipStrings) {
        inRequest.addIpAddress(nextIp);
      }
      // } do the {IPAddresses} fields
    } else {
      // no IP Addresses, so nothing to add to the input request.
      LOG_RES.logger().debug("0030.0523", new Object[] {inRequest.getName()});
    }
  }

  /**
   * Mirrors extractIpAddresses for identification tokens. This path also logs the 0030.0517
   * message at error level before throwing.
   */
  protected static void extractIdTokens(
      IDataCursor inCursor, ConsumerApplicationUpdateInput inRequest) {
    IData ipsData = IDataUtil.getIData(inCursor, CA_ID_TOKENS_KEY);
    if (ipsData != null) {
      // if { get the IDTokens fields }
      IDataCursor ipsCursor = ipsData.getCursor();
      String[] tokenStrings = IDataUtil.getStringArray(ipsCursor, CA_ONE_TOKEN_KEY);
      ipsCursor.destroy();
      if (tokenStrings == null) {
        // We should have gotten at least one value if {IDTokens} was present
        Object[] params = {"extractIdTokens", CA_ONE_TOKEN_KEY};
        LOG_RES.logger().error("0030.0517", params);
        LocalizedMessage msg = LOG_RES.newMessage("0030.0517", params);
        throw new IllegalArgumentException(msg.getMessage());
      }
      // Tokens are added in payload order, one addIdentificationToken call each.
      for (String nextToken : tokenStrings) {
        inRequest.addIdentificationToken(nextToken);
      }
      // } do the {IdTokens} fields
    } else {
      // no ID tokens, so nothing to add to the input request.
      LOG_RES.logger().debug("0030.0523", new Object[] {inRequest.getName()});
    }
  }

  /**
   * Appends one remove request per record and traces the before and after target sizes, just like
   * the update variant.
   */
  private static void extractRemoveDetails(
      IData[] inArray, Collection<ConsumerApplicationRemoveInput> inTarget) {
    int startingRequestCount = inTarget.size();
    for (IData nextData : inArray) {
      ConsumerApplicationRemoveInput removeRequest = extractRemoveDetails(nextData);
      inTarget.add(removeRequest);
    }
    if (LOG_RES.logger().isTraceEnabled()) {
      int endingRequestCount = inTarget.size();
      Object[] params = new Object[] {"remove", startingRequestCount, endingRequestCount};
      LOG_RES.logger().trace("0030.0539", params);
    }
  }

  /**
   * Copies only the name and key; any other fields in the record are ignored.
   */
  private static ConsumerApplicationRemoveInput extractRemoveDetails(IData inData) {

    ConsumerApplicationRemoveInput returnRequest = null;
    IDataCursor csr = inData.getCursor();
    try {
      returnRequest = new ConsumerApplicationRemoveInput();
      returnRequest.setName(IDataUtil.getString(csr, CA_REMOVE_NAME_KEY));
      returnRequest.setKey(IDataUtil.getString(csr, CA_REMOVE_KEY_KEY));
    } finally {
      csr.destroy();
    }

    return returnRequest;
  }

  /**
   * Runs in two passes. First, each detail record becomes an update request marked replacing, and
   * its resolved key is collected after removeUddiPrefix, so it compares against application IDs.
   * Second, keys not collected become remove requests. A request whose key cannot be resolved adds
   * no key, so a matching application would also be scheduled for removal.
   */
  private static void extractReplaceDetails(
      IData[] inArray,
      Collection<ConsumerApplicationUpdateInput> inUpdateTarget,
      Collection<ConsumerApplicationRemoveInput> inRemoveTarget)
      throws DatatypeConfigurationException {

    // for extracting the updates
    HashSet<String> updatedKeys = new HashSet<>();
    int startingUpdateRequestCount = inUpdateTarget.size();
    for (IData nextData : inArray) {
      // add to the hash of keys being updated
      ConsumerApplicationUpdateInput updateRequest = extractUpdateDetails(nextData);
      // The update request is added even when no key is found, so the update list always has one
      // entry per detail record.
      updateRequest.setReplacing(true);
      inUpdateTarget.add(updateRequest);
      String consumerKey = findKey(updateRequest);
      if (neitherNullNorEmpty(consumerKey)) {
        updatedKeys.add(CollectionUtils.removeUddiPrefix(consumerKey));
      }
    }
    if (LOG_RES.logger().isTraceEnabled()) {
      int endingUpdateRequestCount = inUpdateTarget.size();
      Object[] params = new Object[] {"replace", startingUpdateRequestCount, endingUpdateRequestCount};
      LOG_RES.logger().trace("0030.0539", params);
    }

    // calculate the remove targets from the keys that are not being updated
    int startingRemoveRequestCount = inRemoveTarget.size();
    // Worked example: CentraSite consumer apps A, B and C, with replace details resolving to A and
    // B, give keysToRemove [C] and one remove request.
    Collection<String> keysToRemove = calculateRemoveTargets(updatedKeys);
    for (String nextKey : keysToRemove) {
      ConsumerApplicationRemoveInput removeRequest = createRemoveRequest(nextKey);
      inRemoveTarget.add(removeRequest);
    }
    if (LOG_RES.logger().isTraceEnabled()) {
      int endingRemoveRequestCount = inRemoveTarget.size();
      Object[] params = new Object[] {"replace", startingRemoveRequestCount, endingRemoveRequestCount};
      LOG_RES.logger().trace("0030.0540", params);
    }
  }

  /**
   * Only applications whose provider is CentraSite and whose provider type is exactly
   * "application" are candidates. removeAll then drops every ID equal to an updated key, so
   * duplicate IDs are removed together.
   */
  private static Collection<String> calculateRemoveTargets(Collection<String> inUpdates) {
    List<String> returnKeys = new ArrayList<>();

    ApplicationManager applicationMgr =
        (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");

    for (Application application : applicationMgr.getApplications()) {
      // Get all the applications belonging to CentraSite and of type consumer application
      if (application.getProvider() == ApplicationProvider.CentraSite 
          && "application".equals(application.getProviderApplicationType())) { // Add all the consumer apps to the list.
        returnKeys.add(application.getApplicationID());
      }
    }

    // remove the keys for all update requests (leaving only keys that aren't being updated)
    returnKeys.removeAll(inUpdates);
    return returnKeys;
  }

  // May return null or empty if no key is found
  private static String findKey(IBasicDeploymentInput inRequest) {
    // The bean is fetched even when the request already carries a key. When the key is null or
    // empty, the loop keeps overwriting returnKey, so with several same-named applications the
    // last one returned wins, and with none the original null or empty key is returned.
    ApplicationManager applicationMgr =
        (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");

    String returnKey = inRequest.getKey();
    if (eitherNullOrEmpty(returnKey)) {
      // try to find the key from the applications with the same name
      for (Application application : applicationMgr.getApplicationsByName(inRequest.getName())) {
        returnKey = application.getApplicationID();
      }
    }

    return returnKey;
  }

  /**
   * The key is always set. The name is filled in only when the manager still finds the
   * application; otherwise it stays unset.
   */
  private static ConsumerApplicationRemoveInput createRemoveRequest(String inKey) {
    ConsumerApplicationRemoveInput returnRequest = new ConsumerApplicationRemoveInput();
    returnRequest.setKey(inKey);

    ApplicationManager applicationMgr =
        (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
    Application application = applicationMgr.getApplication(inKey);
    if (application != null) {
      returnRequest.setName(application.getName());
    }
    return returnRequest;
  }

  /**
   * Each update response becomes its own IData record added to the shared collection.
   */
  private static void convertUpdateResponses(
      Collection<ConsumerApplicationUpdateResponse> inResponses, Collection<IData> inDatas) {
    for (ConsumerApplicationUpdateResponse nextResponse : inResponses) {
      inDatas.add(createUpdateResponse(nextResponse));
    }
  }

  /**
   * Remove responses use the same record layout, so the caller reads both kinds uniformly.
   */
  private static void convertRemoveResponses(
      Collection<ConsumerApplicationRemoveResponse> inResponses, Collection<IData> inDatas) {
    for (ConsumerApplicationRemoveResponse nextResponse : inResponses) {
      inDatas.add(createRemoveResponse(nextResponse));
    }
  }

  /**
   * The array is sized from the collection, so an empty collection yields a zero-length returnInfo
   * array rather than no entry.
   */
  private static IData combineResponseData(Collection<IData> inDatas) {
    IData returnData = IDataFactory.create();
    IDataCursor casCsr = returnData.getCursor();
    try {
      IData[] respData = inDatas.toArray(new IData[inDatas.size()]);
      casCsr.insertAfter(ONE_CA_RESP_KEY, respData);
    } finally {
      casCsr.destroy();
    }
    return returnData;
  }

  /**
   * The key, status code and status message are inserted in that order, each after the previous
   * one through the same cursor.
   */
  private static IData createUpdateResponse(ConsumerApplicationUpdateResponse inResponse) {
    IData returnData = IDataFactory.create();
    IDataCursor csr = returnData.getCursor();
    try {
      csr.insertAfter(CA_KEY_KEY, inResponse.getKey());
      csr.insertAfter(STATUS_CODE_KEY, inResponse.getStatusCode());
      csr.insertAfter(STATUS_MSG_KEY, inResponse.getStatusMessage());
    } finally {
      csr.destroy();
    }
    return returnData;
  }

  /**
   * Mirrors createUpdateResponse field for field.
   */
  private static IData createRemoveResponse(ConsumerApplicationRemoveResponse inResponse) {
    IData returnData = IDataFactory.create();
    IDataCursor csr = returnData.getCursor();
    try {
      csr.insertAfter(CA_KEY_KEY, inResponse.getKey());
      csr.insertAfter(STATUS_CODE_KEY, inResponse.getStatusCode());
      csr.insertAfter(STATUS_MSG_KEY, inResponse.getStatusMessage());
    } finally {
      csr.destroy();
    }
    return returnData;
  }

  /**
   * Delegates parsing to DeploymentPayload. Callers treat a null result as "no date" and skip the
   * setter.
   */
  protected static XMLGregorianCalendar stringToCalendar(String inDateString)
      throws DatatypeConfigurationException {
    return DeploymentPayload.stringToCalendar(inDateString);
  }

  /**
   * Delegates to CollectionUtils; findKey uses it to decide whether a name lookup is needed.
   */
  private static boolean eitherNullOrEmpty(String inString) {
    return CollectionUtils.eitherNullOrEmpty(inString);
  }

  /**
   * Delegates to CollectionUtils; it decides whether a resolved key joins the set of replaced
   * keys.
   */
  private static boolean neitherNullNorEmpty(String inString) {
    return CollectionUtils.neitherNullNorEmpty(inString);
  }
}
