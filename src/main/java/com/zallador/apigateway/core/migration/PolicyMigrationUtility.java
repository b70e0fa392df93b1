/*
 * Turns a VSD XML document into API Gateway policy actions, and optionally into a whole
 * service-scoped policy, stored through the policy manager. The VSD text is written to a temporary
 * file and parsed. For each known stage (in, out and fault sequences, monitor policies,
 * WS-Security policy), the matching migration templates are found by XPath and rendered into JSON
 * payloads. Each payload goes through the asset transformer in migration mode, is parsed into a
 * PolicyAction, created and attached to the policy. Parsed payloads also collect in an instance
 * list that supplies extra values when the policy itself is transformed and stored. On failure,
 * created actions or the created policy are removed, and finally blocks clear temporary files and
 * the shared list, which is only filled and cleared from within synchronized methods.
 */
package com.zallador.apigateway.core.migration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.api.model.policy.template.PolicyMigrationSequenceType;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.core.migration.transformation.AssetTransformationUtils;
import com.zallador.apigateway.core.migration.transformation.AssetTransformerException;
import com.zallador.apigateway.core.migration.transformation.IAssetTransformer;
import com.zallador.apigateway.core.policy.PolicyUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.IPolicyRampart;
import com.zallador.pg.policy.IPolicyTemplatesStore;
import com.zallador.pg.policy.PolicyMigrationTemplate;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.Utils;
import com.webmethods.sc.LocalizedMessage;

import freemarker.template.TemplateException;
import freemarker.template.TemplateModelException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utility to convert a VSD to an API Gateway policy
 *
 */

public class PolicyMigrationUtility implements IPolicyMigrationUtility {
    public static final String BEAN_NAME = "policyMigrationUtility";
    /**
     * Fallbacks used when the caller passes a null or empty description or name; %s is filled from
     * getAPIName, so a VSD whose service is named Orders yields "Default Description for Orders"
     * and "Default Policy for Orders".
     */
    private static final String DEFAULT_DESCRIPTION = "Default Description for %s";

    private static final String DEFAULT_POLICY_NAME = "Default Policy for %s";
    private static final String FAULT_SEQUENCE = "faultSequence";
    private static final String IN_SEQUENCE = "inSequence";
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyMigrationUtility.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
    /**
     * Maps each stage key to the absolute XPath of its element in the VSD; filled once in the
     * static block and only read afterwards. Its key set also decides which stages
     * addPolicyActionsToPolicy visits.
     */
    private static final Map<String, String> MIGRATION_POLICIES_XPATH = new HashMap<>();
    private static final String MONITOR_POLICIES = "monitorPolicies";
    private static final String OUT_SEQUENCE = "outSequence";
    private static final String SERVICE_TAG = "/service/";
    private static final String SERVICE_DEFINITION = SERVICE_TAG + "definition/";
    private static final String SERVICE_RESOURCE = SERVICE_TAG + "resources/";
    private static final String WSS_POLICY = "policy";
    /**
     * Message-id prefix for this component; ERROR_KEY becomes "0300.9999", the generic id used
     * when logging caught exceptions.
     */
    private static final String MESSAGE_KEY = "0300";
    private static final String ERROR_KEY = MESSAGE_KEY + ".9999";

    /**
     * Source version handed to the asset transformer for every conversion in this class.
     */
    public static final String _10_2_VERSION = "10.2";

    static {
        // Definition stages live under /service/definition, so inSequence resolves to
        // /service/definition/inSequence; the WS-Security policy instead lives under
        // /service/resources/policy.
        MIGRATION_POLICIES_XPATH.put(IN_SEQUENCE, SERVICE_DEFINITION + IN_SEQUENCE);
        MIGRATION_POLICIES_XPATH.put(OUT_SEQUENCE, SERVICE_DEFINITION + OUT_SEQUENCE);
        MIGRATION_POLICIES_XPATH.put(FAULT_SEQUENCE, SERVICE_DEFINITION + FAULT_SEQUENCE);
        MIGRATION_POLICIES_XPATH.put(MONITOR_POLICIES, SERVICE_DEFINITION + MONITOR_POLICIES);
        MIGRATION_POLICIES_XPATH.put(WSS_POLICY, SERVICE_RESOURCE + WSS_POLICY);
    }

    /**
     * Filled by injection when the class is Spring-managed; otherwise getAssetTransformer fills it
     * on first use.
     */
    @Autowired
    IAssetTransformer assetTransformer;

	/**
	 * Looks up the "assetTransformer" bean from the registry when nothing was injected, and caches
	 * it in the field so later calls skip the lookup.
	 */
	public IAssetTransformer getAssetTransformer() {
		if (assetTransformer == null) {
			assetTransformer = (IAssetTransformer) BeanConfigUtil.getInstance()
					.getBean("assetTransformer");
		}
		return assetTransformer;
	}

	public void setAssetTransformer(IAssetTransformer assetTransformer) {
		this.assetTransformer = assetTransformer;
	}

	/**
	 * Parsed form of every transformed action payload that getJsonPayloads produces during one
	 * call; convertToPolicy hands it to AssetTransformationUtils for extra policy values. It is
	 * shared instance state, cleared in the finally blocks of both conversion paths, so it must
	 * only be touched while holding the instance lock.
	 */
	private final List<JsonNode> policyActionPayloadsList = new ArrayList<>();

    private final PGLogger logger = LOG_RES.logger();
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Builds the policy in stages: creates each action from the VSD and attaches it, then
     * serializes the assembled policy, transforms it with values gathered from the action
     * payloads, and reads the result back before storing it. The returned object is that
     * transformed copy, not the one the actions were attached to.
     */
    @Override
    public synchronized Policy convertToPolicy(String name, String description, String vsd) throws Exception {
        // Declared outside the try so the catch and finally blocks see whatever was built before a
        // failure; policy stays null if writing the temp file fails.
        VsdDescriptor vsdDesc = null;
        Policy policy = null;
        try {
            vsdDesc = new VsdDescriptor(vsd);
            // Each fallback reparses the VSD file to read /service/@name.
            String policyName = CollectionUtils.neitherNullNorEmpty(name) ? name
                    : String.format(DEFAULT_POLICY_NAME, getAPIName(vsdDesc.getVsdFile()));
            String policyDescription = CollectionUtils.neitherNullNorEmpty(description) ? description
                    : String.format(DEFAULT_DESCRIPTION, getAPIName(vsdDesc.getVsdFile()));
            policy = PolicyUtils.createPolicy(policyName, policyDescription);
            policy.setPolicyScope(PolicyScope.SERVICE);
            addPolicyActionsToPolicy(vsdDesc, policy);

            
           
            // Must come after addPolicyActionsToPolicy, because that call is what fills
            // policyActionPayloadsList.
            Map<String,Object> policyOtherValues = AssetTransformationUtils.getPolicyOtherValues(policyActionPayloadsList);
            String convertPayload = getAssetTransformer().convertPayload(IAssetTransformer.AssetTransformationMode.MIGRATION, mapper.writeValueAsString(policy), _10_2_VERSION, "POLICY", "request", policyOtherValues);
            
            policy = mapper.readValue(convertPayload, Policy.class);
            getPolicyManager().createPolicy(policy,false);
        }catch (TemplateModelException e) {
        	logger.error(ERROR_KEY, e);
            handleConversionException(policy);
            // The template error is rethrown as a plain Exception carrying only its message, so
            // callers never see the TemplateModelException type.
            TemplateModelException templateException = e;
            throw new Exception(templateException.getMessageWithoutStackTop());
        } catch (Exception e) {
        	logger.error(ERROR_KEY, e);
            handleConversionException(policy);
            throw e;
        } finally {
            if (vsdDesc != null) {
                vsdDesc.cleanup();
            }
            policyActionPayloadsList.clear();
        }
        return policy;
    }
    
    /**
     * Handles the Exceptions that may occur during the Policy Migration and reverts the created Policy Actions or the whole Policy in failure scenarios
     * @param policy
     * @throws Exception
     */
    private void handleConversionException(Policy policy) throws Exception {
		// Does nothing when no policy was built or it has no enforcements. With an id, the policy
		// was stored, so deleting it is enough. Without one, each enforcement's object id is
		// treated as a policy action id and reverted one by one; revertPolicyAction logs delete
		// errors instead of throwing them.
		if (policy != null && policy.getPolicyEnforcements() != null) {
			// If policy is already created due to a partial failure, Delete the Policy if
			// the policy is created due to a partial failure
			if (CollectionUtils.neitherNullNorEmpty(policy.getId())) {
				getPolicyManager().deletePolicy(policy.getId());
			}
			// Revert the created policy actions
			else {
				policy.getPolicyEnforcements()
						.forEach(enforcements -> enforcements.getEnforcements()
								.forEach(enforcement -> revertPolicyAction(enforcement.getEnforcementObjectId())));
			}
		}
	}

    /**
     * Converts every action for the key without storing any, then creates only the one at the
     * 1-based index; the others are discarded. The index is checked after conversion, so a bad
     * index still costs a full render.
     */
    @Override
    public PolicyAction convertToPolicyAction(String vsd, String policyActionTemplateKey, int index,
            PolicyMigrationSequenceType migrationSequenceType) throws Exception {
        List<PolicyAction> policyActions = convertToPolicyAction(vsd,Collections.singletonList(policyActionTemplateKey),
                migrationSequenceType, false);
        // Example: index 1 picks element 0; index 0 fails with 0300.0156; index 3 when the key
        // yielded two actions fails with 0300.0155.
        int tempIndex = index - 1;
        if(tempIndex < 0){
            throw new IllegalArgumentException(getMessage("0300.0156"));
        }else if(policyActions.size() <= tempIndex){
            throw new IllegalArgumentException(getMessage("0300.0155",policyActionTemplateKey,
            		policyActions.size(),index));
        }
        PolicyAction policyAction = policyActions.get(tempIndex);
        createPolicyAction(policyAction);
        return policyAction;
    }

    /**
     * Converts and stores every matching action for each key; if any step fails, the actions
     * created so far are reverted.
     */
    @Override
    public List<PolicyAction> convertToPolicyAction(String vsd, List<String> policyActionTemplateKey,
            PolicyMigrationSequenceType migrationSequenceType) throws Exception {
        return convertToPolicyAction(vsd, policyActionTemplateKey, migrationSequenceType, true);
    }

    /**
     * Stores and attaches each payload in list order under the given stage key.
     */
    private void addPolicyActionToPolicyByStage(Collection<String> policyActionPayloads,
            String migrationStageSequence, Policy policy, VsdDescriptor vsdDesc)
            throws Exception {
        for (String policyAction : policyActionPayloads) {
            createAndAddPolicyAction(migrationStageSequence, policyAction, policy, vsdDesc);
        }
    }

    /**
     * Add policy actions to the policy object
     *
     * @param vsdDesc
     * @param policy
     * @throws Exception
     */
    private void addPolicyActionsToPolicy(VsdDescriptor vsdDesc, Policy policy) throws Exception {
        // Turns off external general and parameter entities and external DTD loading before the
        // VSD is parsed.
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // One empty list per stage; generatePolicyActionPayload appends to these, and a stage
        // absent from the VSD keeps an empty list.
        Map<String, List<String>> migrationStagePolicyActionMap = createMigrationStagePolicyActionMap();
        DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(vsdDesc.getVsdFile());
        // Renders payloads for every stage first, so all template work finishes before any action
        // is stored below.
        for (String s : MIGRATION_POLICIES_XPATH.keySet()) {
            generatePolicyActionPayload(vsdDesc.getVsdFile(), migrationStagePolicyActionMap, doc, s);
        }
        // Stages are processed in HashMap iteration order, not in the order
        // createMigrationStagePolicyActionMap inserted them.
        for (Map.Entry<String, List<String>> stageSequence : migrationStagePolicyActionMap.entrySet()) {
            addPolicyActionToPolicyByStage(migrationStagePolicyActionMap.get(stageSequence.getKey()), stageSequence.getKey(), policy, vsdDesc);
        }
    }

    /**
     * Each template key resolves to a single template. Payloads whose templateKey differs from the
     * requested key (ignoring case) are dropped. If any step fails with creation on, every action
     * created so far is reverted by id and the exception is rethrown.
     */
    private synchronized List<PolicyAction> convertToPolicyAction(String vsd, List<String> policyActionTemplateKey,
            PolicyMigrationSequenceType migrationSequenceType, boolean createPolicyAction) throws Exception {
        // Writes the VSD to its own temp file, which the finally block deletes whether or not
        // conversion succeeds.
        File tempVSDLocation = null;
        List<PolicyAction> policyActions = new ArrayList<>();
        try {
            tempVSDLocation = storeInFile(vsd);
            File finalTempVSDLocation = tempVSDLocation;
            for (String templateKey : policyActionTemplateKey) {
                // A null sequence type takes the first template registered for the key; otherwise
                // it takes a template whose XPath lies under the stage, or null, which the next
                // check rejects with 0300.0154.
                PolicyMigrationTemplate policyTemplate = getPolicyMigrationTemplateByTemplateKey(templateKey,
                        migrationSequenceType);

                if(policyTemplate == null) {
                    throw new IllegalArgumentException(getMessage("0300.0154",templateKey, migrationSequenceType));
                }

                // The template is rendered alone against the file, but an array-valued template
                // can still yield several payloads.
                List<String> policyActionJsonPayloads = getJsonPayloads(Collections.singletonList(policyTemplate),
                        finalTempVSDLocation);

                for (String policyActionPayload : policyActionJsonPayloads) {
                    PolicyAction policyAction = getPolicyAction(policyActionPayload);
                    if (policyAction.getTemplateKey().equalsIgnoreCase(templateKey)) {
                        if (createPolicyAction) {
                            createPolicyAction(policyAction);
                        }
                        // Recorded only after creation succeeds, so the catch block reverts just
                        // actions that were both created and recorded.
                        policyActions.add(policyAction);
                    }
                }
            }
        } catch (Exception e) {
            if (createPolicyAction) {
                policyActions.forEach(createdAction -> revertPolicyAction(createdAction.getId()));
            }
            throw e;
        } finally {
            // This path fills the shared payload list but never reads it, so it is only cleared
            // here. The temp file removal logs 0300.0152 on success and 0300.0153 when delete
            // returns false.
            policyActionPayloadsList.clear();
            // Clean up the file
            if (tempVSDLocation != null) {
                if (tempVSDLocation.delete()) {
                    logger.info("0300.0152", new Object[]{tempVSDLocation.getAbsolutePath()});
                } else {
                    logger.info("0300.0153", new Object[]{tempVSDLocation.getAbsolutePath()});
                }
            }
        }
        return policyActions;
    }

    /**
     * Create the Policy Action payload and add the actions to the passed policy object
     *
     * @param migrationStageSequence
     * @param payload
     * @param policy
     */
	private void createAndAddPolicyAction(String migrationStageSequence, String payload, Policy policy,
			VsdDescriptor vsdDesc) throws Exception {
		// Parsing happens before anything is stored, so a malformed payload fails with no side
		// effects.
		PolicyAction policyAction = getPolicyAction(payload);
		// For the WS-Security stage this may register an algorithm suite under the action id; the
		// flag records whether cleanup is owed.
		boolean inserted = prepareWsPolicy(migrationStageSequence, policyAction, vsdDesc);
		try {
		createPolicyAction(policyAction);
		PolicyMigrationSequenceType sequenceType = PolicyMigrationSequenceType.getSequenceTypeByName(migrationStageSequence);
		// The stage key comes from the template store, looked up by the action's template key and
		// the stage sequence of the sequence type named by migrationStageSequence.
		policyAction.setStageKey(getPolicyTemplateStore().getStage(policyAction.getTemplateKey(), sequenceType.getStageSequence()));
		PolicyUtils.addPolicyActionToPolicy(policyAction, policy);
		} finally {
		// Runs even when creation or attachment throws, so a registered algorithm suite does not
		// outlive this call.
		cleanupWsPolicy(inserted, policyAction);
		}
    }
	
	/**
	 * Prepares Ws-Policy used for WS-Security. Ws-policy is passed as one of the input to the policy action - validate ws-security. 
	 * @param migrationStageSequence
	 * @param policyAction
	 * @param vsdDesc
	 */
	private boolean prepareWsPolicy(String migrationStageSequence, PolicyAction policyAction, VsdDescriptor vsdDesc){
		// Only the "policy" (WS-Security) stage is handled; any other stage returns false and
		// leaves the action unchanged.
		if( WSS_POLICY.equals(migrationStageSequence)) {
			// A null or empty id is replaced by a random UUID, giving the rampart delegator an id
			// under which to register the suite and later remove it in cleanupWsPolicy.
			if (policyAction.getId() == null || policyAction.getId().isEmpty()) {
				policyAction.setId(UUID.randomUUID().toString());
			}
			// Passes the original VSD text, not the temp file.
			return getRampartDelegator().applyAlgorithmSuite(vsdDesc.getVsd(), policyAction);
		}
		return false;
	}

    
    private void cleanupWsPolicy(boolean inserted, PolicyAction action){
    	// Nothing to remove when prepareWsPolicy registered nothing.
    	if(inserted){
    		getRampartDelegator().cleanupAlgorithmSuite(action.getId());
    	}
    	
    }

    /**
     * Looked up from the bean registry on every call rather than cached.
     */
    private IPolicyRampart getRampartDelegator() {
        return (IPolicyRampart) BeanConfigUtil.getInstance().getBean("rampartDelegatorCreator");
    }
    
    /**
     * Creates the empty map required to store the policy payload for various stages like inSequence, outSequence etc..
     *
     * @return
     */
    private Map<String, List<String>> createMigrationStagePolicyActionMap() {
        // Keys match those of MIGRATION_POLICIES_XPATH, so every stage visited by XPath has a list
        // to append to.
        Map<String, List<String>> stageSequencePayloadMap = new HashMap<>();
        stageSequencePayloadMap.put(MONITOR_POLICIES, new ArrayList<>());
        stageSequencePayloadMap.put(OUT_SEQUENCE, new ArrayList<>());
        stageSequencePayloadMap.put(FAULT_SEQUENCE, new ArrayList<>());
        stageSequencePayloadMap.put(IN_SEQUENCE, new ArrayList<>());
        stageSequencePayloadMap.put(WSS_POLICY, new ArrayList<>());
        return stageSequencePayloadMap;
    }

    /**
     * Calls the create policy action operation.
     *
     * @param policyAction
     * @throws Exception
     */
    private void createPolicyAction(PolicyAction policyAction) throws Exception {
    	// Logs the template key and English name before handing the action to the policy manager.
    	logger.info("0300.0151", new Object[]{policyAction.getTemplateKey(), policyAction.getName(Locale.ENGLISH)});
        getPolicyManager().createPolicyAction(policyAction);
    }

    /**
     * Generate the policy action payloads for the given migrationSequenceType and add them to the stage map
     *
     * @param vsdFile
     * @param migrationStagePayloadMap
     * @param doc
     * @param migrationSequenceType
     * @throws Exception
     */
    private void generatePolicyActionPayload(File vsdFile, Map<String, List<String>> migrationStagePayloadMap,
            Document doc, String migrationSequenceType) throws Exception {
        try {
            // Compiles the stage's fixed XPath and selects all matching nodes; an absent element
            // yields an empty list and contributes no payloads.
            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xPath = xPathFactory.newXPath();
            XPathExpression xPathExpression = xPath.compile(MIGRATION_POLICIES_XPATH.get(migrationSequenceType));
            NodeList nodeList = (NodeList) xPathExpression.evaluate(doc, XPathConstants.NODESET);

            if (nodeList != null && nodeList.getLength() > 0) {
                // Templates are chosen from the stage path itself and from the element names of
                // its children.
                List<PolicyMigrationTemplate> policyMigrationTemplates = retrievePolicyActionMigrationTemplates(nodeList,
                        MIGRATION_POLICIES_XPATH.get(migrationSequenceType));
                migrationStagePayloadMap.get(migrationSequenceType)
                        .addAll(getJsonPayloads(policyMigrationTemplates, vsdFile));

            }
        } catch (XPathExpressionException e) {
            // Logged with 0300.0150 and rethrown unchanged.
            logger.error("0300.0150", new Object[]{e.getMessage()});
            throw e;
        }
    }

    private BeanConfigUtil getBeanConfigInstance() {
        return BeanConfigUtil.getInstance();

    }

    /**
     * Loop through the list of PolicyMigrationTemplate and get the corresponding
     * policy action payload. JSONArray is flattened before adding it to the main
     * list.
     *
     * @param policyMigrationTemplates
     * @param vsdFile
     * @return
     * @throws TemplateException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     * @throws JSONException
     */
	private List<String> getJsonPayloads(List<PolicyMigrationTemplate> policyMigrationTemplates, File vsdFile)
			throws TemplateException, ParserConfigurationException, SAXException, IOException, JSONException {
		// A null or empty template list returns an empty list, and empty rendered payloads are
		// skipped. Each non-empty payload is transformed and also parsed into
		// policyActionPayloadsList.
		List<String> policyActionJsonPayloads = new ArrayList<>();
		if (policyMigrationTemplates != null && !policyMigrationTemplates.isEmpty()) {
			for (PolicyMigrationTemplate template : policyMigrationTemplates) {
				String policyActionJsonPayload = getPolicyMigrationJSONConverter()
						.getJsonPayload(template.getTemplateName(), vsdFile);

				if (CollectionUtils.neitherNullNorEmpty(policyActionJsonPayload)) {
					String policyAction;
					// Array templates render a JSON array whose elements are split out; a
					// two-element array gives two payloads, each transformed separately.
					if (template.isResponseArrayOfJSON()) {
						List<String> multiplePayload = new ArrayList<>();
						try {
							JSONArray array = new JSONArray(policyActionJsonPayload);
							int length = array.length();
							if (length > 0) {
								for (int i = 0; i < length; i++) {
									multiplePayload.add(array.get(i).toString());
								}
							}
						} catch (JSONException e) {
							logger.error("0300.0149", new Object[]{template, e.getMessage()});
							throw e;
						}
						multiplePayload.stream().forEach(payload -> {
							String convertedPayload = payload;
							try {
								// A transformer failure keeps the untransformed element in the
								// returned payloads but adds nothing to policyActionPayloadsList.
								// A failure to parse the transformed text is only logged, and that
								// text is still returned.
								convertedPayload = getAssetTransformer().convertPayload(IAssetTransformer.AssetTransformationMode.MIGRATION,
										payload, _10_2_VERSION, "POLICYACTION", "request", null);
								policyActionPayloadsList.add(mapper.readTree(convertedPayload));
							} catch (AssetTransformerException assetException) {
								logger.error("0300.0149", new Object[]{template, assetException.getMessage()});
								logger.warn("Policy conversion failed for payload -> " + payload
										+ ". Adding the original payload for centrasite integration");
							} catch (IOException ioException) {
								logger.error("0300.9999", new Object[]{template + " " + ioException.getMessage()}, ioException);
							}
							policyActionJsonPayloads.add(convertedPayload);
						});
						
					} else {
						// Single-object templates are transformed directly; a transformer failure
						// here is not caught and reaches the caller.
						policyAction = getAssetTransformer().convertPayload(IAssetTransformer.AssetTransformationMode.MIGRATION,
								policyActionJsonPayload, _10_2_VERSION, "POLICYACTION", "request", null);
						try {
							// A parse failure is logged; the transformed payload is still returned
							// but is missing from the shared list.
							policyActionPayloadsList.add(mapper.readTree(policyAction));
						} catch (IOException e) {
							logger.error("0300.9999", new Object[]{template + " " + e.getMessage()}, e);
						}
						policyActionJsonPayloads.add(policyAction);
					}


				}

			}
		}
		return policyActionJsonPayloads;
	}

    private ObjectMapper getMapper() {
        return mapper;
    }

    private String getMessage(String messageId, Object... inParams){
        LocalizedMessage localizedMessage;
        // Varargs passes an empty array, not null, when no arguments are given, so the first
        // branch runs only for an explicit null array.
        if (inParams == null) {
            localizedMessage = LOG_RES.newMessage(messageId);
        } else {
            localizedMessage = LOG_RES.newMessage(messageId, inParams);
        }
        return localizedMessage.getMessage();
    }
    /**
     * Get a PolicyAction object from the JSON payload
     *
     * @param payload
     * @return
     * @throws IOException
     */
    private PolicyAction getPolicyAction(String payload) throws IOException {
        // Logs the raw payload at trace level before Jackson maps it; malformed JSON surfaces as
        // an IOException subtype.
        logger.trace("0300.0148", new Object[]{payload});
        return getMapper().readValue(payload, PolicyAction.class);
    }


    private PolicyManager getPolicyManager() {
        return (PolicyManager) getBeanConfigInstance().getBean("policyManager");
    }

    /**
     * Returns the PolicyMigrationTemplate for the given templateKey and migration stage sequence Type
     *
     * @param templateKey
     * @param migrationSequenceType
     * @return policyMigrationTemplate
     * @throws Exception
     */
	private PolicyMigrationTemplate getPolicyMigrationTemplateByTemplateKey(String templateKey,
			PolicyMigrationSequenceType migrationSequenceType) throws Exception {
		// The store's entry is raw-cast to a template list; a missing or empty entry fails with
		// 0300.0147.
		List<PolicyMigrationTemplate> policyMigrationTemplates = (List) getPolicyTemplateStore()
				.getTemplateKeyPolicyTemplateMap().get(templateKey);
		if (CollectionUtils.eitherNullOrEmpty(policyMigrationTemplates)) {
			throw new IllegalArgumentException(getMessage("0300.0147", templateKey));
		}
		// Example: for outSequence the lowercased prefix is /service/definition/outsequence, so a
		// template XPath of /service/definition/outSequence/log matches regardless of case. A
		// sequence name absent from MIGRATION_POLICIES_XPATH fails every test, and null is
		// returned.
		if (migrationSequenceType == null) {
			return policyMigrationTemplates.get(0);
		} else {
			return policyMigrationTemplates.stream()
					.filter(policyMigrationTemplate -> MIGRATION_POLICIES_XPATH
							.get(migrationSequenceType.getName()) != null
							&& policyMigrationTemplate.getXpath().toLowerCase()
									.startsWith(MIGRATION_POLICIES_XPATH.get(migrationSequenceType.getName())
											.toLowerCase()))
					.findFirst().orElse(null);
		}
	}


    private IPolicyTemplatesStore getPolicyTemplateStore() {
        return (IPolicyTemplatesStore) getBeanConfigInstance().getBean("policyTemplatesStore");
    }

    private PolicyMigrationJSONConverter getPolicyMigrationJSONConverter() {
        return (PolicyMigrationJSONConverter) getBeanConfigInstance().getBean("policyMigrationJSONConverter");
    }

    private List<PolicyMigrationTemplate> retrievePolicyActionMigrationTemplates(NodeList policyXmlNode, String xpath)
            throws Exception {

        // Rejects a null node list (0300.0146) or an empty XPath (0300.0145) before consulting the
        // store.
        if(policyXmlNode == null){
            throw new IllegalArgumentException(getMessage("0300.0146"));
        }else if(CollectionUtils.eitherNullOrEmpty(xpath)){
            throw new IllegalArgumentException(getMessage("0300.0145"));
        }

        List<PolicyMigrationTemplate> applicableTemplateList = new ArrayList<>();
        Map<String, PolicyMigrationTemplate> policyTemplateMapper;
        try {
            // The stage's own XPath may map to a template that covers the whole element.
            policyTemplateMapper = getPolicyTemplateStore().getPolicyTemplateMapper(false);
            if (policyTemplateMapper.containsKey(xpath)) {
                applicableTemplateList.add(policyTemplateMapper.get(xpath));
            }
        } catch (Exception e) {
            logger.error("0300.0143", new Object[]{xpath, e.getMessage()});
            throw e;
        }
        // Only the first matched node is inspected; the caller reaches here only with a non-empty
        // list.
        NodeList childNodeList = policyXmlNode.item(0).getChildNodes();
        // Each child element name is looked up once: two log siblings under inSequence give one
        // /service/definition/inSequence/log lookup, so there is at most one template per distinct
        // child name.
        List<String> processedXpath = new ArrayList<>();
        if( childNodeList != null && childNodeList.getLength()>0) {
            for (int i = 0; i < childNodeList.getLength(); i++) {
                Node node = childNodeList.item(i);
                String nodeXpath = xpath + "/" + node.getNodeName();
                // Text, comment and other non-element children are ignored.
                if (node.getNodeType() == Node.ELEMENT_NODE && !processedXpath.contains(nodeXpath)) {
                    processedXpath.add(nodeXpath);
                    logger.info("0300.0144", new Object[]{node.getNodeName(), xpath});
                    if (policyTemplateMapper.containsKey(nodeXpath)) {
                        applicableTemplateList.add(policyTemplateMapper.get(nodeXpath));
                    }
                }
            }
        }
        logger.trace("0300.0142", new Object[]{applicableTemplateList, xpath});
        return applicableTemplateList;
    }

    private void revertPolicyAction(String policyActionId) {
    	// Fetches the action only to log its template and stage keys. A delete failure is logged
    	// and printed, never thrown, so a revert loop goes on through the remaining actions.
    	PolicyAction policyAction = getPolicyManager().getPolicyAction(policyActionId);
		try {
			logger.debug("0300.0141", new Object[]{policyAction.getTemplateKey(), policyAction.getStageKey()});
			getPolicyManager().deletePolicyAction(policyActionId);
		} catch (Exception e) {
			logger.error("0300.0140", new Object[]{policyAction.getTemplateKey(), policyAction.getStageKey()});
			e.printStackTrace();
		}
	}

	private String getAPIName(File vsdFile){
        // Returned when the file cannot be parsed or the service element has no non-empty name
        // attribute.
        String name = "API";
        try {

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(vsdFile);

            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xPath = xPathFactory.newXPath();
            XPathExpression xPathExpression = null;
            // Reads the name attribute of the root service element, so <service name="Orders">
            // gives Orders.
            xPathExpression = xPath.compile("/service/@name");

            Node node = (Node) xPathExpression.evaluate(doc, XPathConstants.NODE);
            if(node != null && CollectionUtils.neitherNullNorEmpty(node.getTextContent())){
                name = node.getTextContent();
            }
            LOG_RES.logger().debugString("Api Name - "+name);
        } catch (XPathExpressionException | ParserConfigurationException | SAXException | IOException e) {
            LOG_RES.logger().error("Not able to find api name.");
            e.printStackTrace();
        }
        return name;
    }

   
   public static File storeInFile(String vsd) throws IOException {
        // Creates a temp file in the default temp directory with prefix "temp" and a UUID suffix;
        // the caller owns it and must delete it, as VsdDescriptor.cleanup and the conversion
        // finally block do.
        File tempFile = File.createTempFile("temp", String.valueOf(UUID.randomUUID()));
		try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(tempFile))) {
			// Encoded with the gateway's configured charset; try-with-resources closes the stream
			// even if the write fails.
			outputStream.write(vsd.getBytes(Utils.getAPIGatewayCharsetEncoding()));
			outputStream.flush();
		}
        return tempFile;
    }

    /**
     * Keeps the VSD text beside its temp-file copy: the file feeds the parsers and templates,
     * while the text feeds the WS-Security step. As an inner class it logs through the outer
     * instance's logger.
     */
    private class VsdDescriptor{
        private String vsd;
        private File vsdFile;

        public VsdDescriptor(String vsd) throws IOException{
            this.vsd = vsd;
            vsdFile = storeInFile(vsd);
        }

        public String getVsd(){
            return this.vsd;
        }

        public File getVsdFile(){
            return this.vsdFile;
        }

        /**
         * Logs 0300.0152 when the file is deleted and 0300.0153 when delete returns false.
         */
        public void cleanup(){
            if (vsdFile !=null) {
                if (vsdFile.delete()) {
                    logger.info("0300.0152", new Object[]{vsdFile.getAbsolutePath()});
                } else {
                    logger.info("0300.0153", new Object[]{vsdFile.getAbsolutePath()});
                }
            }
        }
    }

	/**
	 * Serializes a DOM node to text without an XML declaration; on a transformer error it logs and
	 * returns whatever was written, which may be an empty string.
	 */
	public static String nodeToString(Node node) {
		StringWriter sw = new StringWriter();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(node), new StreamResult(sw));
		} catch (TransformerException te) {
			LOG_RES.logger().error(ERROR_KEY, "nodeToString Transformer Exception",te);
		}
		return sw.toString();
	}

}
