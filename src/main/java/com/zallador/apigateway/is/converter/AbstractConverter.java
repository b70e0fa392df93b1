/*
 * Base class for the pipeline converters, sharing field-name constants and common helpers. JSON
 * and IData conversion is delegated to CommonUtils and the response utilities. convertAndValidate
 * runs the subclass's convertToObject and then validateObject, and the context-taking
 * convertToIData and convertToIDataArray overloads ignore the context and call the plain forms
 * that subclasses implement. It also runs an optional map of input validators over a pipeline and
 * HTML-escapes or unescapes custom error messages in policy action parameters.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.Team;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.core.validators.BeanValidator;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.apigateway.is.validator.IInputValidator;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.webmethods.core.util.Logger;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public abstract class AbstractConverter<T, K extends ConverterContext> implements Converter<T, K> {

    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String ICON = "icon";
    public static final String API_REFS = "apiIds";
    public static final String PLAN_REFS = "planIds";
    public static final String DEPRECATED = "deprecated";
    public static final String PROTECTED = "protected";
    
    public static final String REF_ID = "refId";
    public static final String RESOURCE_ID = "$resourceID";
    public static final String PACKAGE_RESPONSE = "packageResponse";
    public static final String COST = "cost";
    public static final String QUOTA = "quota";
    public static final String TERMS = "terms";
    public static final String LICENSE = "license";
    public static final String PLAN_RESPONSE = "planResponse";
    public static final String VERSION = "version";

    public static final String BEAN_NAME = "beanValidator";
    /**
     * Looked up once when the class initializes; if the registry returns null, validateObject logs
     * a warning and skips validation for every converter.
     */
    private static BeanValidator beanValidator = (BeanValidator) BeanConfigUtil.getInstance().getBean(BEAN_NAME);
    protected ISServiceManager service;
    /**
     * Only the map's values are used; the keys play no part in validation order or choice.
     */
    protected Map<String, IInputValidator> validators;
    private static APIGatewayServiceResponseUtils responseUtils = APIGatewayServiceResponseUtils.getInstance();

    public void setValidators(Map<String, IInputValidator> validators) {
        this.validators = validators;
    }

    /**
     * Return the JSON string format of the input IData
     */
    @Override
    public String documentToJsonString (IData inputDocumentIData) throws Exception {
        return CommonUtils.documentToJsonString(inputDocumentIData);
    }

    /**
     * Return the IData of input JSON string
     * @param inputJsonString
     */
    @Override
    public IData jsonStringToDocument(String inputJsonString) throws Exception {
        return responseUtils.jsonStringToDocument(inputJsonString);
    }

    /**
     * Return the Team list of input IData
     * @param teamsIdataArray
     * @throws Exception
     */
    public List<Team> convertDocumentToTeam(IData[] teamsIdataArray) throws Exception {
        // Each IData is turned into JSON and read into a Team with a new ObjectMapper. A null or
        // empty array gives an empty list, and a failed read throws at that element.
        List<Team> teams = new ArrayList<>();
        Team team;
        if(teamsIdataArray != null && teamsIdataArray.length > 0) {
            for(IData teamIdata : teamsIdataArray) {
                String json = CommonUtils.documentToJsonString(teamIdata);
                final ObjectMapper objectMapper = new ObjectMapper();
                team = objectMapper.readValue(json, Team.class);
                teams.add(team);
            }
        }
        return teams;
    }

    @Override
    public T convertToObject(IData pipelineData) throws BadRequestException, Exception {
        // Default for whole-document input; subclasses that accept an IData override this,
        // otherwise convertAndValidate(IData) passes null to the validator.
        return null;
    }

    @Override
    public T convertAndValidate(IData pipelineData) throws BadRequestException, Exception {
        // Conversion comes first so the validator checks the finished bean; exceptions from either
        // step go to the caller.
        T dataBean = convertToObject(pipelineData);
        validateObject(dataBean);
        return dataBean;
    }

    @Override
    public void validateObject(Object dataBean) throws Exception {
        // A missing validator bean turns validation into a logged no-op rather than an error.
        if(beanValidator == null) {
            Logger.warn("Bean validator is null, ignoring validation");
            return;
        }

        beanValidator.validate(dataBean);
    }

    @Override
    public T convertAndValidate(IDataCursor pipelineCursor) throws BadRequestException, Exception {
        // Calls the subclass's cursor-based convertToObject, such as APIDocumentConverter's.
        T dataBean = convertToObject(pipelineCursor);
        validateObject(dataBean);
        return dataBean;
    }

    @Override
    public void convertToIData(T object, IDataCursor pipelineCursor, K context) throws Exception {
        // The context is dropped; the two-argument form does all the work.
        convertToIData(object, pipelineCursor);
    }

    @Override
    public void convertToIData(T object, IDataCursor pipelineCursor, SearchContext searchContext) throws Exception {
        convertToIData(object, pipelineCursor);
    }

    @Override
    public void convertToIDataArray(T[] objects, IDataCursor pipelineCursor, K context) throws Exception {
       convertToIDataArray(objects, pipelineCursor);
    }

    protected void validate(IData pipelineData) {
       // With no validators set, the pipeline passes unchecked.
       if(validators == null) {
           return;
       }

       Collection<IInputValidator> validatorList = validators.values();
       for(IInputValidator validator : validatorList) {
           // Each validator gets its own new cursor on the pipeline, so one validator's position
           // does not affect the next; any exception a validator throws stops the loop.
           validator.validate(pipelineData.getCursor());
       }

    }

    /**
     * Only parameters whose template key equals "customErrorMessage", ignoring case, are changed,
     * and only for method "escape" or "unescape"; any other method leaves them as they are. The
     * first value is converted and the list is replaced by a one-element list, so any further
     * values are dropped and the list must hold at least one value.
     */
    void sanitizePolicyAction(List<PolicyActionParameter> policyActionParameters, String method) {
        List<String> templateKeyForSanitization = new ArrayList<>();
        templateKeyForSanitization.add("customErrorMessage");

        for(PolicyActionParameter policyActionParameter : policyActionParameters) {
            for (String entry : templateKeyForSanitization) {
                if(entry.equalsIgnoreCase(policyActionParameter.getTemplateKey())) {
                    if("escape".equals(method)) {
                        // HTML-escapes the value. For example, "<b>" becomes "&lt;b&gt;".
                        String encodedValue = StringEscapeUtils.escapeHtml(policyActionParameter.getValues().get(0));
                        policyActionParameter.setValues(Collections.singletonList(encodedValue));
                    } else if("unescape".equals(method)) {
                        // Reverses the escape above, so "&lt;b&gt;" becomes "<b>" again.
                        String decodedValue = StringEscapeUtils.unescapeHtml(policyActionParameter.getValues().get(0));
                        policyActionParameter.setValues(Collections.singletonList(decodedValue));
                    }
                    // Stops checking keys once one matches, since a parameter has only one
                    // template key.
                    break;
                }
            }
        }
    }
}
