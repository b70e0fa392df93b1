/*
 * Handles REST requests for gateway policies by turning pipeline documents into Policy and
 * PolicyAction objects, saving them through the resource handlers for policy actions and policies,
 * and writing the results back into the pipeline. On POST, each stage's action documents are first
 * created or updated one by one, and their ids become numbered enforcements on the policy. The
 * policy is then created or updated, and the pipeline is replaced with the result. The mashup
 * variant saves child actions and groups several children under one composition action. GET
 * returns policy templates, threat-protection policies, a combined IP DoS view or one policy
 * expanded with its actions, plus a parent-to-children map for mashup policies. Errors are
 * collected as text, labelled with stage and template display names from static maps that loadKeys
 * fills once, and reported as a 500 response.
 */
package com.zallador.apigateway.facade.rest.resource.handler.policy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.Enforcement;
import com.zallador.apigateway.api.model.InternationalizedString;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.policy.FacadePolicy;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.api.model.policy.StageEnforcements;
import com.zallador.apigateway.api.model.policy.template.FacadePolicyEnforcementStage;
import com.zallador.apigateway.api.model.policy.template.PolicyActionTemplate;
import com.zallador.apigateway.api.model.policy.template.PolicyEnforcementStage;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.facade.rest.resource.handler.api.APIResourceHandler;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.RestResourceHandlerFactory;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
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

import org.apache.commons.lang.StringUtils;

/**
 * Resource handler for Policies.
 */
public class PolicyResourceHandler implements IResourceHandler {

    /**
     * Message resources for this handler; handleGetRequest uses them to build and log message key
     * 0300.0010 when a requested policy id is not found.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            APIResourceHandler.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

    /**
     * Stage key that makes handleGetRequest list threat-protection policies; it is also the stage
     * key of the combined IP DoS view built by retrieveDosPolicies.
     */
    public static final String THREAT_PROTECTION_STAGE_KEY = "threatProtection";

    /**
     * Name of the pipeline field that handleGetRequest compares with the threat-protection stage
     * key.
     */
    public static final String STR_KEY_STAGE = "stage";

    /**
     * Template keys whose actions are passed through convertPolicyAction before saving, so that
     * their destination parameters are regrouped.
     */
    private static final List <String> IS_LMT_PolicyAction = new ArrayList <> ();

    /**
     * Destination values that convertPolicyAction leaves in place. The check is case-sensitive,
     * and any other single destination value is moved into a custom destination group.
     */
    private static final List <String> DESTINATION_POSSIBLE_VALUES = new ArrayList <> ();

    /**
     * Maps each stage key to the first display name of its stage, for error labels in
     * policyActionOp. It is static, so all handler instances share it, and it stays null until
     * loadKeys first runs.
     */
    private static HashMap <String, String> stageKeys = null;

    /**
     * Maps each policy action template key to the template's first display name, for error labels.
     * loadKeys fills it together with stageKeys.
     */
    private static HashMap <String, String> policyActionKeys = null;

    /**
     * Shared helper used to write 500 error responses and to turn JSON strings into IData
     * documents.
     */
    private static APIGatewayServiceResponseUtils responseUtils = APIGatewayServiceResponseUtils.getInstance ();

    static {
        // Each of these four template keys routes its action through convertPolicyAction in
        // policyActionOp.
        PolicyResourceHandler.IS_LMT_PolicyAction.add ("logInvocation");
        PolicyResourceHandler.IS_LMT_PolicyAction.add ("monitorServicePerformance");
        PolicyResourceHandler.IS_LMT_PolicyAction.add ("monitorSLA");
        PolicyResourceHandler.IS_LMT_PolicyAction.add ("throttle");

        PolicyResourceHandler.DESTINATION_POSSIBLE_VALUES.add ("GATEWAY");
        PolicyResourceHandler.DESTINATION_POSSIBLE_VALUES.add ("APIPORTAL");
        PolicyResourceHandler.DESTINATION_POSSIBLE_VALUES.add ("AUDITLOG");
        PolicyResourceHandler.DESTINATION_POSSIBLE_VALUES.add ("CENTRASITE");
        PolicyResourceHandler.DESTINATION_POSSIBLE_VALUES.add ("DES");
        PolicyResourceHandler.DESTINATION_POSSIBLE_VALUES.add ("ELASTICSEARCH");
        PolicyResourceHandler.DESTINATION_POSSIBLE_VALUES.add ("JDBC");
        PolicyResourceHandler.DESTINATION_POSSIBLE_VALUES.add ("SNMP");
    }

    /**
     * Expects the pipeline to hold the policy fields at top level, plus an optional
     * "policyActions" document whose keys are stage keys and whose values are arrays of action
     * documents. If policyActionDes records any error, it writes the 500 response itself and the
     * policy is not saved. Otherwise policyOp saves the policy and replaces the pipeline with its
     * result.
     */
    @Override
    public void handlePostRequest (final IData pipeline)
            throws Exception {
        final StringBuilder error = new StringBuilder ();
        loadKeys ();

        final IDataCursor cur = pipeline.getCursor ();
        final IData policyActionsMapIdata = IDataUtil.getIData (cur, "policyActions");
        // The "policyActions" document is optional. When it is absent, the cursor is null, the
        // loop below is skipped, and the policy keeps the enforcements the converter read from the
        // pipeline.
        final IDataCursor policyCursor = (policyActionsMapIdata == null) ? null : policyActionsMapIdata.getCursor ();
        final Converter policyConverter = getPolicyConverter ();
        // The converter reads the policy from the same top-level cursor, so the policy and its
        // "policyActions" come from one request document.
        final Policy policy = (Policy) policyConverter.convertToObject (cur);

        final HashMap <String, IData []> policyActionsMap = new HashMap <> ();

        // Collects each stage key with its array of action documents. Because this is a HashMap,
        // stages are later processed in hash order rather than request order.
        while ((policyCursor != null) && policyCursor.next ()) {
            policyActionsMap.put (policyCursor.getKey (), IDataUtil.getIDataArray (policyCursor, policyCursor.getKey ()));
        }

        // Enforcements are rebuilt only when at least one stage was supplied.
        if (!policyActionsMap.isEmpty ()) {
            policyActionDes (policyActionsMap, policy, error, pipeline);
        }

        // Non-empty error text here means policyActionDes has already written a 500 response, so
        // saving the policy is skipped.
        if (error.toString ().equals ("")) {
            policyOp (policy, policyConverter, pipeline, error);

            // A failure inside policyOp is reported as a 500 response carrying the collected
            // exception messages.
            if (!error.toString ().equals ("")) {
                responseUtils.populateErrorResponse (500, new Exception (error.toString ()), pipeline);
                error.setLength (0);
                return;
            }
        }

    }

    /**
     * Saves a mashup policy. The pipeline must hold a "policyActions" document of stage-keyed
     * action arrays, and the policyActions argument lists entries with an "id" and a "children"
     * array. Every submitted action is indexed by id. Each entry is then saved either as a single
     * action or as a "mashupComposition" action whose one parameter lists its saved children. Only
     * entries that produce a saved action get an enforcement, numbered from 0. Example: entries
     * A(children [A]) and C(children [X, Y]), where C is unknown, save A, X, Y and a new
     * composition of [idX, idY], with A at order 0 and the composition at order 1.
     */
    public void handlePostForMashupPolicy (final IData pipeline, final IData [] policyActions, final Policy polObject)
            throws Exception {
        final StringBuilder error = new StringBuilder ();
        loadKeys ();

        final IDataCursor cur = pipeline.getCursor ();
        final IData policyActionsMapIdata = IDataUtil.getIData (cur, "policyActions");
        String stageKey = null;
        final IDataCursor policyCursor = policyActionsMapIdata.getCursor ();
        final Converter policyActionConveter = getPolicyActionConveter ();
        final PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance ().getBean ("policyManager");
        final HashMap <String, PolicyAction> policyActionObjectMap = new HashMap <> ();

        // Indexes the actions from every stage in one map, so a duplicate id keeps the last one.
        // stageKey ends as the last stage key iterated, and all enforcements are filed under that
        // one stage.
        while (policyCursor.next ()) {
            stageKey = policyCursor.getKey ();

            final IData [] iDataArray = IDataUtil.getIDataArray (policyCursor, stageKey);

            for (final IData policyActionIData : iDataArray) {
                final PolicyAction policyAction = (PolicyAction) policyActionConveter.convertToObject (
                        policyActionIData.getCursor ());
                final String id = policyAction.getId ();
                policyActionObjectMap.put (id, policyAction);
            }

        }

        final PolicyEnforcements tempPolicyEnforcements = new PolicyEnforcements ();
        tempPolicyEnforcements.setStageKey (stageKey);
        final ArrayList <Enforcement> tempEnforcements = new ArrayList <> ();

        int order = 0;

        if (policyActions != null) {
            for (final IData data : policyActions) {
                final IDataCursor cursor = data.getCursor ();
                final String id = IDataUtil.getString (cursor, "id");
                IData returnData = null;
                PolicyAction policyAction = policyActionObjectMap.get (id);
                // Entries with no "children" array produce nothing and do not advance the order
                // counter.
                final String [] children = IDataUtil.getStringArray (cursor, "children");

                if (children != null) {
                    if (children.length == 1) {
                        // An entry with one child whose id is not among the submitted actions ends
                        // the method at once. Actions already saved by earlier entries stay saved,
                        // but the policy itself is not saved.
                        if (policyAction == null) {
                            return;
                        } else {
                            returnData = createOrUpdatePolicyAction (policyAction, policyActionConveter);
                        }
                    } else {

                        // Looks for an existing composition stored under this entry's id. If the
                        // lookup throws, policyAction keeps the value found in the submitted
                        // actions, which may be null.
                        try {
                            policyAction = policyManager.getPolicyAction (id);
                        } catch (final Exception e) {

                        }

                        final List <String> childIds = new ArrayList <> ();

                        for (final String child : children) {

                            // Children missing from the submitted actions are skipped, so they
                            // drop out of the composition's list.
                            final PolicyAction childPolicyAction = policyActionObjectMap.get (child);

                            if (childPolicyAction != null) {
                                final IData childPolicyActionRespone = createOrUpdatePolicyAction (childPolicyAction,
                                        policyActionConveter);
                                final String policyActionIDFromResponse = getPolicyActionIDFromResponse (
                                        childPolicyActionRespone);
                                childIds.add (policyActionIDFromResponse);
                            }

                        }

                        // A new composition is created only when at least one child was saved.
                        // Otherwise the entry gets no enforcement.
                        if (policyAction == null) {
                            if ((childIds != null) && !childIds.isEmpty ()) {
                                policyAction = new PolicyAction ();
                                policyAction.setTemplateKey ("mashupComposition");

                                final PolicyActionParameter parameter = new PolicyActionParameter ();
                                parameter.setTemplateKey ("policyActionList");
                                parameter.setValues (childIds);

                                policyAction.setParameters (Collections.singletonList (parameter));

                                final InternationalizedString name = new InternationalizedString ();
                                name.setValue ("Composition for mashup");
                                name.setLocale ("en");

                                policyAction.setNames (Collections.singletonList (name));

                                returnData = createOrUpdatePolicyAction (policyAction, policyActionConveter);
                            }

                        } else {
                            // Updates an existing composition by overwriting the values of its
                            // first parameter, which holds the child id list. The action must have
                            // at least one parameter.
                            final List <PolicyActionParameter> parameters = policyAction.getParameters ();
                            final PolicyActionParameter parameter = parameters.get (0);
                            parameter.setValues (childIds);

                            returnData = createOrUpdatePolicyAction (policyAction, policyActionConveter);
                        }
                    }

                    // Takes the id from the handler's response, not from the input, because a new
                    // action receives its id only when it is saved.
                    if (returnData != null) {
                        final String idAfterCreateUpdate = getPolicyActionIDFromResponse (returnData);
                        final Enforcement tmpEnf = new Enforcement ();
                        tmpEnf.setEnforcementObjectId (idAfterCreateUpdate);
                        tmpEnf.setOrder (String.valueOf (order++));
                        tempEnforcements.add (tmpEnf);
                    }

                }
            }
        }

        // Replaces any enforcements already on polObject with this single stage list.
        tempPolicyEnforcements.setEnforcements (tempEnforcements);
        polObject.setPolicyEnforcements (Collections.singletonList (tempPolicyEnforcements));

        if (error.toString ().equals ("")) {
            // The polObject argument is saved, not a policy read from the pipeline. policyOp then
            // replaces the pipeline with the saved result.
            final Converter policyConverter = getPolicyConverter ();
            policyOp (polObject, policyConverter, pipeline, error);

            if (!error.toString ().equals ("")) {
                responseUtils.populateErrorResponse (500, new Exception (error.toString ()), pipeline);
                error.setLength (0);
                return;
            }

        }

    }

    /**
     * Saves one action through the POLICYACTION resource handler and returns the request document
     * after the handler has filled it in. Callers read the new id from that document with
     * getPolicyActionIDFromResponse.
     */
    private IData createOrUpdatePolicyAction (final PolicyAction policyAction, final Converter policyActionConveter)
            throws Exception {

        final RestResourceHandlerFactory factory = (RestResourceHandlerFactory) BeanConfigUtil.getInstance ()
                .getBean ("restResourceHandlerFactory");
        final IResourceHandler policyActionResourceHandler = factory.getResourceHandler (ResourceType.POLICYACTION);
        final IData policyActionData = IDataFactory.create ();
        final IDataCursor policyAcCur = policyActionData.getCursor ();

        // Actions whose id fails isPut are treated as new: the id is cleared so the handler
        // assigns one, and a POST is sent.
        if (!isPut (policyAction)) {
            policyAction.setId (null);
            policyActionConveter.convertToIData (policyAction, policyAcCur);
            policyActionResourceHandler.handlePostRequest (policyActionData);
            return policyActionData;
        } else {
            policyActionConveter.convertToIData (policyAction, policyAcCur);
            // A PUT needs the resource id and the "$noapiupdate" flag set alongside the converted
            // action, the same way policyActionOp and policyOp build their PUT requests.
            IDataUtil.put (policyAcCur, "$noapiupdate", Boolean.TRUE);
            IDataUtil.put (policyAcCur, "$resourceID", policyAction.getId ());
            policyActionResourceHandler.handlePutRequest (policyActionData);
            return policyActionData;
        }


    }

    /**
     * Chooses update over create by id length alone. An id of 11 or more characters is treated as
     * stored, while null or shorter ids such as "tmp-1" are created anew.
     */
    private boolean isPut (final PolicyAction action) {

        if ((action.getId () != null) && (action.getId ().length () > 10)) {
            return true;
        }

        return false;

    }

    /**
     * The response must contain a "policyAction" document with an "id" field, as filled in by the
     * POLICYACTION handler. Otherwise the lookup of its cursor has no document to read.
     */
    private String getPolicyActionIDFromResponse (final IData response ) {
        final IDataCursor policyAcCur = response.getCursor ();
        final IData policyActionIdata = IDataUtil.getIData (policyAcCur, "policyAction");
        return IDataUtil.getString (policyActionIdata.getCursor (), "id");
    }

    /**
     * Builds one PolicyEnforcements per stage that has a non-null array, saving each action
     * through policyActionOp. It also joins every "message" returned for those actions, in order
     * and without separators. On any error it writes a 500 response and returns without touching
     * the policy. Otherwise it sets the enforcements and puts the joined message into the pipeline
     * for policyOp to keep.
     */
    private void policyActionDes (final Map <String, IData []> policyActionsMap, final Policy policy, final StringBuilder error,
            final IData pipeline )
                    throws BadRequestException, Exception {
        final List <PolicyEnforcements> policyEnforcements = new ArrayList <> ();
        final StringBuilder message = new StringBuilder ("");

        for (final Map.Entry <String, IData []> pair : policyActionsMap.entrySet ()) {
            if (pair.getValue () != null) {

                final PolicyEnforcements tempPolicyEnforcements = new PolicyEnforcements ();
                tempPolicyEnforcements.setStageKey (pair.getKey ());
                final ArrayList <Enforcement> tempEnforcements = new ArrayList <> ();

                for (final IData value : pair.getValue ()) {
                    policyActionOp (value, tempEnforcements, pair.getKey (), error);
                    // Reads the message that policyActionOp copied back from the handler into this
                    // action document.
                    final String msgValue = IDataUtil.getString (value.getCursor (), "message");
                    if (msgValue != null) {
                        message.append (msgValue);
                    }
                }

                // Orders are assigned after all saves, so a failed action leaves no gap. For
                // example, three actions where the second fails give the other two orders 0 and 1.
                int i = 0;

                for (final Enforcement enforcement : tempEnforcements) {
                    enforcement.setOrder (String.valueOf (i++));
                }

                tempPolicyEnforcements.setEnforcements (tempEnforcements);
                policyEnforcements.add (tempPolicyEnforcements);
            }
        }

        // Any error text stops processing here, which leaves the policy's enforcements as the
        // converter set them.
        if (!error.toString ().equals ("")) {
            responseUtils.populateErrorResponse (500, new Exception (error.toString ()), pipeline);
            return;
        }

        final String msg = message.toString ();

        // Stores the joined message in the pipeline. policyOp reads it before clearing the
        // pipeline and puts it back afterwards.
        if (StringUtils.isNotEmpty (msg)) {
            IDataUtil.put (pipeline.getCursor (), "message", msg);
        }

        policy.setPolicyEnforcements (policyEnforcements);
    }

    /**
     * Converts one action document and saves it, using PUT when it has a non-blank id and POST
     * otherwise. It copies the handler's "message" back into the document and appends an
     * enforcement, without an order, for the saved id. A save failure is recorded in error as
     * "(stage name => template name) message" followed by a newline, with labels taken from the
     * maps loadKeys fills; an unknown key prints as null. Conversion happens before the try block,
     * so a conversion failure propagates instead of being recorded.
     */
    @SuppressWarnings ("deprecation")
    private void policyActionOp (final IData value, final List <Enforcement> tempEnforcements, final String stageKey, final StringBuilder error )
            throws BadRequestException, Exception {
        final RestResourceHandlerFactory factory = (RestResourceHandlerFactory) BeanConfigUtil.getInstance ()
                .getBean ("restResourceHandlerFactory");
        final IResourceHandler policyActionResourceHandler = factory.getResourceHandler (ResourceType.POLICYACTION);
        final Converter policyActionConveter = getPolicyActionConveter ();
        final PolicyAction policyAction = (PolicyAction) policyActionConveter.convertToObject (value.getCursor ());

        if (PolicyResourceHandler.IS_LMT_PolicyAction.contains (policyAction.getTemplateKey ())) {
            convertPolicyAction (policyAction);
        }

        try {
            // A blank or whitespace-only id counts as new, the same as null.
            if ((policyAction.getId () != null) && !policyAction.getId ().trim ().equals ("")) {
                final IData policyActionData = IDataFactory.create ();
                final IDataCursor pipelineCursor = policyActionData.getCursor ();
                policyActionConveter.convertToIData (policyAction, pipelineCursor);
                IDataUtil.put (pipelineCursor, "$noapiupdate", Boolean.TRUE);
                IDataUtil.put (pipelineCursor, "$resourceID", policyAction.getId ());
                policyActionResourceHandler.handlePutRequest (policyActionData);
                IDataUtil.put (value.getCursor (), "message", IDataUtil.getString (pipelineCursor, "message"));
                final Enforcement tmpEnf = new Enforcement ();
                // On update, the enforcement keeps the submitted id. On create, it uses the id the
                // handler wrote under "policyAction".
                tmpEnf.setEnforcementObjectId (policyAction.getId ());
                tempEnforcements.add (tmpEnf);
            } else {
                final IData policyActionData = IDataFactory.create ();
                final IDataCursor policyAcCur = policyActionData.getCursor ();
                policyActionConveter.convertToIData (policyAction, policyAcCur);
                policyActionResourceHandler.handlePostRequest (policyActionData);
                IDataUtil.put (value.getCursor (), "message", IDataUtil.getString (policyAcCur, "message"));
                final IData policyActionIdata = IDataUtil.getIData (policyAcCur, "policyAction");
                final String id = IDataUtil.getString (policyActionIdata.getCursor (), "id");
                final Enforcement tmpEnf = new Enforcement ();
                tmpEnf.setEnforcementObjectId (id);
                tempEnforcements.add (tmpEnf);
            }
        } catch (final Exception e) {
            error.append ('(');
            error.append (stageKeys.get (stageKey));
            error.append (" => ");
            error.append (policyActionKeys.get (policyAction.getTemplateKey ()));
            error.append (") ");
            // String.valueOf turns a null exception message into the text "null", so trim always
            // has a string to work on.
            error.append (String.valueOf (e.getLocalizedMessage ()).trim ());
            error.append ('\n');
        }
    }

    /**
     * Regroups destinations. Every "destination" parameter that holds exactly one nested parameter
     * is checked against the first value of that nested parameter. A value outside
     * DESTINATION_POSSIBLE_VALUES removes the parameter and, unless it is "custom", is collected
     * as a custom name. Example: nested values "GATEWAY", "myDest" and "custom" keep the GATEWAY
     * parameter, remove the other two, and append one destination with destinationType [CUSTOM]
     * and ids [myDest]. The parameter list must be non-null and each matched nested value list
     * non-empty.
     */
    private void convertPolicyAction (final PolicyAction policyAction) {

        final List <String> customDestinationNames = new ArrayList <> ();
        final List <PolicyActionParameter> removePAP = new ArrayList <> ();

        for (final PolicyActionParameter policyActionParameter : policyAction.getParameters ()) {

            if (policyActionParameter.getTemplateKey ().equalsIgnoreCase ("destination") && (policyActionParameter
                    .getParameters ().size () == 1)) {
                final String value = policyActionParameter.getParameters ().get (0).getValues ().get (0);

                if (!PolicyResourceHandler.DESTINATION_POSSIBLE_VALUES.contains (value)) {

                    if (!"custom".equalsIgnoreCase (value)) {
                        customDestinationNames.add (value);
                    }

                    removePAP.add (policyActionParameter);

                }

            }

        }

        // Removal happens after the loop because removing from the list while iterating it with
        // for-each would throw ConcurrentModificationException.
        removePAP.forEach (policyAction.getParameters ()::remove);

        // Nothing is appended when only "custom" markers were removed, so such actions end up with
        // no custom destination parameter.
        if (!customDestinationNames.isEmpty ()) {
            final PolicyActionParameter customDestinations = new PolicyActionParameter ();
            customDestinations.setTemplateKey ("ids");
            customDestinations.setValues (customDestinationNames);

            final PolicyActionParameter customDestinationPAP = new PolicyActionParameter ();
            customDestinationPAP.setTemplateKey ("destinationType");
            customDestinationPAP.setValues (Collections.singletonList ("custom".toUpperCase ()));

            final PolicyActionParameter destinationPAP = new PolicyActionParameter ();
            destinationPAP.setTemplateKey ("destination");

            final List <PolicyActionParameter> customValuesPAP = new ArrayList <> ();
            customValuesPAP.add (customDestinationPAP);
            customValuesPAP.add (customDestinations);

            // The nested order is destinationType first, then ids.
            destinationPAP.setParameters (customValuesPAP);

            policyAction.getParameters ().add (destinationPAP);
        }

    }

    /**
     * Saves the policy through the POLICY resource handler, using PUT when the id is non-blank and
     * POST otherwise. On success it replaces the whole pipeline with the handler's output while
     * keeping any "message" already in the pipeline. Exceptions are not thrown; their message and
     * a newline are appended to error for the caller to report.
     */
    @SuppressWarnings ("deprecation")
    private void policyOp (final Policy policy, final Converter policyConverter, final IData pipeline, final StringBuilder error ) {
        final RestResourceHandlerFactory factory = (RestResourceHandlerFactory) BeanConfigUtil.getInstance ()
                .getBean ("restResourceHandlerFactory");
        final IResourceHandler policyResourceHandler = factory.getResourceHandler (ResourceType.POLICY);

        try {
            final IData policyData = IDataFactory.create ();
            final IDataCursor polCur = policyData.getCursor ();

            if ((policy.getId () != null) && !policy.getId ().trim ().equals ("")) {
                // The resource id and the "$noapiupdate" flag go on the request cursor before the
                // converter adds the policy fields.
                IDataUtil.put (polCur, "$resourceID", policy.getId ());
                IDataUtil.put (polCur, "$noapiupdate", Boolean.TRUE);
                policyConverter.convertToIData (policy, polCur);
                policyResourceHandler.handlePutRequest (policyData);
            } else {
                policyConverter.convertToIData (policy, polCur);
                policyResourceHandler.handlePostRequest (policyData);
            }

            // The message is read before pub.flow:clearPipeline runs, because clearing removes it
            // from the pipeline. It is put back after the handler output is copied in.
            final String message = IDataUtil.getString (pipeline.getCursor (), "message");
            Service.doInvoke ("pub.flow", "clearPipeline", pipeline);
            IDataUtil.copy (policyData, pipeline);
            if (message != null) {
                IDataUtil.put (pipeline.getCursor (), "message", message);
            }
        } catch (final Exception e) {
            error.append (e.getLocalizedMessage ());
            error.append ('\n');
        }

    }

    /**
     * Does nothing. Updates to an existing policy arrive through handlePostRequest with a policy
     * id set, which policyOp turns into a PUT.
     */
    @Override
    public void handlePutRequest (final IData pipeline ) throws Exception{
        // NOOP
    }

    /**
     * Chooses one response by checking, in order: $path "policytemplates", then the
     * threat-protection stage field, then $resourceID. If none matches, the pipeline is left
     * unchanged. The id "ipdos" returns the combined IP DoS view. Any other id returns that policy
     * with its actions expanded. A mashup policy's view is built by the BUSINESS_SERVICE_POLICY
     * handler, which must be a PolicyResourceHandler, and a "mashupPolicy" document is added. An
     * unknown id throws NotFoundException.
     */
    @Override
    public void handleGetRequest (final IData pipeline ) throws Exception {
        final PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance ().getBean ("policyManager");
        final Converter policyConverter = getPolicyConverter ();
        final IDataCursor pipelineCursor = pipeline.getCursor ();

        final String policyId = IDataUtil.getString (pipelineCursor, "$resourceID");
        final String path = IDataUtil.getString (pipelineCursor, "$path");
        final String stageKey = IDataUtil.getString (pipelineCursor, PolicyResourceHandler.STR_KEY_STAGE);

        if (("policytemplates").equals (path)) {
            retrievePolicyTemplates (pipeline, policyManager);
        } else if (THREAT_PROTECTION_STAGE_KEY.equals (stageKey)) {
            retrieveThreatProtectionPolicy (pipeline, policyManager, policyConverter, pipelineCursor);
        } else if (policyId != null) {
            if ("ipdos".equals (policyId)) {
                final FacadePolicy uiPolicy = retrieveDosPolicies (policyManager);
                Service.doInvoke ("pub.flow", "clearPipeline", pipeline);
                policyConverter.convertToIData (uiPolicy, pipelineCursor);
            } else {
                final Policy policy = policyManager.getPolicy (policyId);
                MashupPolicies bean = null;
                FacadePolicy uiPolicy = null;

                // The mashup check runs only for a found policy. A missing policy is reported
                // further down.
                if ((policy != null) && isMashupPolicy (policy)) {
                    bean = new MashupPolicies ();
                    final List <MashupPolicyActions> policyActionBean = new ArrayList <> ();
                    bean.setPolicyId (policy.getId ());

                    final RestResourceHandlerFactory factory = (RestResourceHandlerFactory) BeanConfigUtil.getInstance ()
                            .getBean ("restResourceHandlerFactory");
                    final IResourceHandler resourceHandler = factory
                            .getResourceHandler (ResourceType.BUSINESS_SERVICE_POLICY);
                    uiPolicy = ((PolicyResourceHandler) resourceHandler).getSingleFacadePolicy (policyManager, policy);

                    // For each stage, composition actions are replaced by their child actions in
                    // the returned list, and the bean records each enforced action with its
                    // children. Example: a stage holding [A, C], where C composes X and Y, returns
                    // [A, X, Y] and records A:[A] and C:[idX, idY]. The same list is passed to the
                    // bean for every stage, so it ends up holding entries from all stages.
                    for (final StageEnforcements enforcements : uiPolicy.getStageEnforcements ()) {
                        final List <PolicyAction> policyActions = enforcements.getPolicyActions ();

                        final List <PolicyAction> tempPolicyActionList = new ArrayList <> ();

                        for (final PolicyAction policyAction : policyActions) {
                            final MashupPolicyActions singlePolicyActionBean = new MashupPolicyActions ();
                            singlePolicyActionBean.setId (policyAction.getId ());
                            final List <String> children = new ArrayList <> ();

                            if ("mashupComposition".equalsIgnoreCase (policyAction.getTemplateKey ())) {
                                // The first parameter of a composition holds its child action ids,
                                // as written by handlePostForMashupPolicy. Each id must resolve to
                                // an action here.
                                final PolicyActionParameter parameter = policyAction.getParameters ().get (0);
                                final List <String> values = parameter.getValues ();

                                for (final String childPolicyAction : values) {
                                    final PolicyAction policyActionResp = policyManager
                                            .getPolicyActionResp (childPolicyAction, true);
                                    children.add (policyActionResp.getId ());
                                    tempPolicyActionList.add (policyActionResp);
                                }
                            } else {
                                tempPolicyActionList.add (policyAction);
                                children.add (policyAction.getId ());
                            }

                            singlePolicyActionBean.setChildren (children);
                            policyActionBean.add (singlePolicyActionBean);
                        }

                        bean.setPolicyActions (policyActionBean);

                        enforcements.setPolicyActions (tempPolicyActionList);
                    }

                }

                // This check comes after the mashup block, which already skips null policies, so a
                // missing id always ends in NotFoundException.
                if (policy == null) {
                    final LocalizedMessage msg = PolicyResourceHandler.LOG_RES.newMessage ("0300.0010",
                            new Object[]{ policyId });
                    LOG_RES.logger ().info ("0300.0010", new Object[]{ policyId });
                    throw new NotFoundException (msg.getMessage ());
                }

                if (uiPolicy == null) {
                    uiPolicy = getSingleFacadePolicy (policyManager, policy);
                }

                // The pipeline is cleared so that the response holds only the policy view and, for
                // mashups, the "mashupPolicy" document.
                Service.doInvoke ("pub.flow", "clearPipeline", pipeline);
                policyConverter.convertToIData (uiPolicy, pipelineCursor);

                if (bean != null) {

                    // Jackson serialises the bean as policyId plus a policyActions list of {id,
                    // children}. The JSON is then turned into an IData document.
                    final ObjectMapper mapper = new ObjectMapper ();
                    final String jsonString = mapper.writeValueAsString (bean);

                    final IData idataObject = CommonUtils.jsonStringToDocument (jsonString);

                    IDataUtil.put (pipelineCursor, "mashupPolicy", idataObject);
                }

            }
        }


        // Reached only on normal completion. A thrown NotFoundException skips it.
        pipelineCursor.destroy ();

    }

    /**
     * Marks a policy as a mashup when its first name starts with "sys_" and ends with
     * "_scopePolicy", for example "sys_api1_scopePolicy". A null name list gives false, but a
     * non-null list must have at least one entry with a non-null value.
     */
    public static boolean isMashupPolicy (final Policy policy) {

        if (policy.getNames () == null) {
            return false;
        }

        final String policyName = policy.getNames ().get (0).getValue ();
        return policyName.startsWith ("sys_") && policyName.endsWith ("_scopePolicy");
    }

    /**
     * Deletes nothing and always reports 204.
     */
    @Override
    public int handleDeleteRequest (final IData pipeline ) throws Exception {
        // NO OP
        return 204;
    }

    /**
     * Returns facade views of every policy from getAllEGPolicies that has a non-empty id. If that
     * collection is null or empty, or every id is blank, the pipeline is left unchanged. Otherwise
     * it is cleared and filled with the converter's array output.
     */
    private void retrieveThreatProtectionPolicy (final IData pipeline, final PolicyManager policyManager,
            final Converter policyConverter, final IDataCursor pipelineCursor ) throws Exception {
        final Collection <Policy> policies = policyManager.getAllEGPolicies ();

        if ((policies != null) && !policies.isEmpty ()) {
            final List <FacadePolicy> policiesReponse = new ArrayList <> ();

            for (final Policy policy : policies) {
                if ((policy.getId () != null) && !policy.getId ().isEmpty ()) {
                    final FacadePolicy facadePolicy = getSingleFacadePolicy (policyManager, policy);
                    policiesReponse.add (facadePolicy);
                }
            }

            if (!policiesReponse.isEmpty ()) {
                Service.doInvoke ("pub.flow", "clearPipeline", pipeline);
                policyConverter.convertToIDataArray (policiesReponse.toArray (), pipelineCursor);
            }

        }

    }

    /**
     * Builds one facade per stage that keeps the template keys and adds the resolved templates,
     * dropping keys the policy manager cannot resolve. The result is written as JSON under
     * "stageEnforcements". Unlike loadKeys, this method requires getStages and each stage's
     * template list to be non-null.
     */
    private void retrievePolicyTemplates (final IData pipeline, final PolicyManager policyManager ) throws Exception {
        final List <FacadePolicyEnforcementStage> facadeStages = new ArrayList <> ();
        final List <PolicyEnforcementStage> stages = policyManager.getStages ();

        for (final PolicyEnforcementStage stage : stages) {
            final FacadePolicyEnforcementStage facadeStage = new FacadePolicyEnforcementStage ();
            facadeStage.setDescriptions (stage.getDescriptions ());
            facadeStage.setNames (stage.getNames ());

            facadeStage.setPolicyActionTemplates (stage.getPolicyActionTemplates ());
            facadeStage.setSequence (stage.getSequence ());
            facadeStage.setStageKey (stage.getStageKey ());

            final List <PolicyActionTemplate> templateList = new ArrayList <> ();

            for (final String stageName : stage.getPolicyActionTemplates ()) {
                final PolicyActionTemplate policyActionTemplate = policyManager.getPolicyActionTemplate (stageName);

                if (policyActionTemplate != null) {
                    templateList.add (policyActionTemplate);
                }

            }

            facadeStage.setPolicyActionTemplatesProperty (templateList);
            facadeStages.add (facadeStage);
        }

        Service.doInvoke ("pub.flow", "clearPipeline", pipeline);
        final ObjectMapper mapper = new ObjectMapper ();
        final IData policyIData = responseUtils.jsonStringToDocument (mapper.writeValueAsString (facadeStages));
        IDataUtil.put (pipeline.getCursor (), "stageEnforcements", policyIData);

    }

    /**
     * Copies the policy's fields into a FacadePolicy and expands each stage's enforcements into
     * the actions they reference. Actions appear in the order of the enforcement list, not by
     * their order field, and ids that resolve to null are left out. The method is public because
     * handleGetRequest calls it on the instance the factory returns. The policy's enforcement list
     * must be non-null.
     */
    public FacadePolicy getSingleFacadePolicy (final PolicyManager policyManager, final Policy policy ) throws Exception {
        final FacadePolicy uiPolicy = new FacadePolicy ();
        uiPolicy.setId (policy.getId ());
        uiPolicy.setDescriptions (policy.getDescriptions ());
        uiPolicy.setGlobal (policy.isGlobal ());
        uiPolicy.setNames (policy.getNames ());
        uiPolicy.setParameters (policy.getParameters ());
        uiPolicy.setPolicyScope (policy.getPolicyScope ());
        uiPolicy.setScope (policy.getScope ());
        uiPolicy.setActive (policy.isActive ());
        uiPolicy.setPolicyEnforcements (policy.getPolicyEnforcements ());

        final List <StageEnforcements> policyActionList = new ArrayList <> ();

        for (final PolicyEnforcements enf : policy.getPolicyEnforcements ()) {

            final StageEnforcements tempEnf = new StageEnforcements ();
            tempEnf.setStageKey (enf.getStageKey ());
            final List <PolicyAction> policyActions = new ArrayList <> ();

            for (final Enforcement actionEnf : enf.getEnforcements ()) {
                final PolicyAction policyAction = policyManager.getPolicyActionResp (actionEnf.getEnforcementObjectId (),
                        true);

                if (policyAction != null) {
                    policyActions.add (policyAction);
                }
            }

            tempEnf.setPolicyActions (policyActions);
            policyActionList.add (tempEnf);
        }

        uiPolicy.setStageEnforcements (policyActionList);
        uiPolicy.setSystemPolicy (policy.isSystemPolicy ());
        return uiPolicy;

    }

    /**
     * Builds a fixed global policy with id "globalipdos&ipdos" from the stored actions "ipdos" and
     * "globalipdos". Each action that exists adds both an enforcement, without an order, and an
     * entry in the threat-protection stage list, with ipdos first. When neither action exists,
     * both enforcement lists are null.
     */
    private FacadePolicy retrieveDosPolicies (final PolicyManager policyManager ) throws Exception {

        final FacadePolicy uiPolicy = new FacadePolicy ();
        uiPolicy.setId ("globalipdos&ipdos");
        final List <InternationalizedString> descriptions = new ArrayList <> ();
        final InternationalizedString desc = new InternationalizedString ();
        desc.setValue ("Global IP DOS & IP DOS policies");
        desc.setLocale ("ENGLISH");
        descriptions.add (desc);
        uiPolicy.setDescriptions (descriptions);
        uiPolicy.setGlobal (true);
        final List <InternationalizedString> names = new ArrayList <> ();
        final InternationalizedString name = new InternationalizedString ();
        name.setValue ("Global IP DOS and IP DOS");
        name.setLocale ("ENGLISH");
        names.add (name);
        uiPolicy.setNames (names);
        uiPolicy.setParameters (null);
        uiPolicy.setPolicyScope (PolicyScope.GLOBAL);
        uiPolicy.setScope (null);
        uiPolicy.setActive (true);

        final PolicyAction ipdos = policyManager.getPolicyActionResp ("ipdos");
        final PolicyAction globalipdos = policyManager.getPolicyActionResp ("globalipdos");

        if ((ipdos == null) && (globalipdos == null)) {
            uiPolicy.setStageEnforcements (null);
            uiPolicy.setPolicyEnforcements (null);
        } else {
            final List <PolicyEnforcements> policyEnforcements = new ArrayList <> ();

            final PolicyEnforcements threat = new PolicyEnforcements ();
            threat.setStageKey (PolicyResourceHandler.THREAT_PROTECTION_STAGE_KEY);

            final List <Enforcement> enforcements = new ArrayList <> ();

            final List <StageEnforcements> policyActionList = new ArrayList <> ();

            final StageEnforcements tempEnf = new StageEnforcements ();
            tempEnf.setStageKey (PolicyResourceHandler.THREAT_PROTECTION_STAGE_KEY);

            final List <PolicyAction> policyActions = new ArrayList <> ();

            if (ipdos != null) {
                final Enforcement ip = new Enforcement ();
                ip.setEnforcementObjectId ("ipdos");
                ip.setOrder (null);
                policyActions.add (ipdos);
                enforcements.add (ip);
            }

            if (globalipdos != null) {
                final Enforcement global = new Enforcement ();
                global.setEnforcementObjectId ("globalipdos");
                global.setOrder (null);
                policyActions.add (globalipdos);
                enforcements.add (global);
            }

            tempEnf.setPolicyActions (policyActions);
            policyActionList.add (tempEnf);

            uiPolicy.setStageEnforcements (policyActionList);

            threat.setEnforcements (enforcements);
            policyEnforcements.add (threat);
            uiPolicy.setPolicyEnforcements (policyEnforcements);
        }

        return uiPolicy;
    }

    /**
     * Fills both label maps once. stageKeys being non-null marks the work as done, so if getStages
     * returns null the maps stay empty and are not reloaded. Each stage and template must have at
     * least one name. Templates the policy manager cannot find are skipped.
     */
    private synchronized void loadKeys () {
        if (PolicyResourceHandler.stageKeys == null) {
            PolicyResourceHandler.stageKeys = new HashMap <> ();
            PolicyResourceHandler.policyActionKeys = new HashMap <> ();

            final PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance ().getBean ("policyManager");
            final List <PolicyEnforcementStage> stages = policyManager.getStages ();
            if (stages != null) {
                for (final PolicyEnforcementStage st : stages) {
                    PolicyResourceHandler.stageKeys.put (st.getStageKey (), st.getNames ().get (0).getValue ());

                    if (st.getPolicyActionTemplates () != null) {
                        for (final String action : st.getPolicyActionTemplates ()) {
                            final PolicyActionTemplate policyActionTemplate = policyManager
                                    .getPolicyActionTemplate (action);

                            if (policyActionTemplate != null) {
                                PolicyResourceHandler.policyActionKeys.put (policyActionTemplate.getTemplateKey (),
                                        policyActionTemplate.getNames ().get (0).getValue ());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the POLICYACTION converter from the bean factory on every call. Nothing is cached
     * here.
     */
    private Converter getPolicyActionConveter () {
        final ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance ()
                .getBean ("converterFactory");
        return convFactory.getConverter (ResourceType.POLICYACTION);
    }

    /**
     * Fetches the POLICY converter from the bean factory on every call, the same way as the policy
     * action converter.
     */
    private Converter getPolicyConverter () {
        final ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance ()
                .getBean ("converterFactory");
        return convFactory.getConverter (ResourceType.POLICY);
    }

    /**
     * Drops one template label from the shared map. loadKeys must have run first, because the map
     * is null until then, and the entry is not restored later since loadKeys fills the maps only
     * once.
     */
    public void removePolicyActionKeys (final String key) {
        PolicyResourceHandler.policyActionKeys.remove (key);
    }

    /**
     * Drops one stage label from the shared map, under the same rules as removePolicyActionKeys.
     */
    public void removeStageKeys (final String key) {
        PolicyResourceHandler.stageKeys.remove (key);
    }

    /**
     * A list container for MashupPolicies entries, where addPolicies appends one entry.
     */
    private static class MashupPoliciesHolder {
        private List <MashupPolicies> policies = new ArrayList <> ();

        public MashupPoliciesHolder () {

        }

        public void addPolicies (final MashupPolicies policies) {
            this.policies.add (policies);
        }

        public List <MashupPolicies> getPolicies () {
            return policies;
        }

        public void setPolicies (final List <MashupPolicies> policies) {
            this.policies = policies;
        }

    }

    /**
     * The bean that handleGetRequest serialises as the "mashupPolicy" document: the policy id plus
     * one entry per enforced action.
     */
    private static class MashupPolicies {

        private String policyId;
        private List <MashupPolicyActions> policyActions;

        public String getPolicyId () {
            return policyId;
        }

        public void setPolicyId (final String policyId) {
            this.policyId = policyId;
        }

        public List <MashupPolicyActions> getPolicyActions () {
            return policyActions;
        }

        public void setPolicyActions (final List <MashupPolicyActions> actions) {
            policyActions = actions;
        }
    }

    /**
     * One enforced action id together with the ids of the actions it stands for. A plain action
     * lists only itself, while a composition lists its children.
     */
    private static class MashupPolicyActions {

        private String id;
        private List <String> children;

        public String getId () {
            return id;
        }

        public void setId (final String id) {
            this.id = id;
        }

        public List <String> getChildren () {
            return children;
        }

        public void setChildren (final List <String> children) {
            this.children = children;
        }
    }

}
