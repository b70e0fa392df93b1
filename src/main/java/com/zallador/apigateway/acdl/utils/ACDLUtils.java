/*
 * Static helpers for the API gateway code: null-or-empty checks for collections, maps and strings,
 * parsing date text with a zone name, joining values with commas, building I18NString locale maps,
 * reading the API key header name from configuration, and turning an API's policy identification
 * types into labels. The empty checks are shared by the other helpers here. The configuration and
 * policy lookups fetch beans by name from BeanConfigUtil, so they need that bean container to be
 * set up before they are called.
 */
package com.zallador.apigateway.acdl.utils;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.InternationalizedString;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.model.api.I18NString;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.policy.ConvertorHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.registry.JAXRException;

/**
 * Utility Method to support ACDL functions.
 *
 */
public class ACDLUtils {

	/**
	 * Pattern for convertToDateObject; a new SimpleDateFormat is built from it on each call, since
	 * SimpleDateFormat instances are not thread-safe.
	 */
	private static final String dateFormat = "yyyy-MM-dd HH:mm:ss z";
	
	/**
	 * Identification type values that getSecurityDefsForApis maps to labels; any other value is
	 * skipped.
	 */
	private static final String API_KEY = "apiKey";
	private static final String OAUTH_2 = "oAuth2Token";
	private static final String BASIC_AUTHENTICATION = "httpBasicAuth";
	private static final String DIGEST_AUTHENTICATION = "digestAuth";
	
	/**
	 * Returns the text after the first colon only, so "a:b:c" gives "b:c"; input with no colon
	 * comes back unchanged, and a null keyId throws NullPointerException.
	 */
	public static String removeUUIDColon(String keyId) {
		int indexOf = keyId.indexOf(StringConstants.CHAR_COLON);
		if (indexOf != -1) {
			return keyId.substring(indexOf + 1);
		}
		return keyId;
	}

	
	
	 /**
     * Get whether the given input collection is empty.
     */
    public static boolean isEmpty(final Collection col) {
        if (col == null || col.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Get whether the given input collection is not empty.
     */
    public static boolean isNotEmpty(final Collection col) {
        return !isEmpty(col);
    }
    
    /**
     * Get whether the given String is Not empty.
     */
    public static boolean isNotEmpty(final String str) {
        return !isEmpty(str);
    }
    
    /**
     * Get whether the given input map is empty.
     */
    public static boolean isEmpty(final Map map) {
        if (map == null || map.isEmpty()) {
            return true;
        }
        return false;
    }
    
    /**
     * Get whether the map is not empty
     */ 
    public static boolean isNotEmpty(final Map map){
        return !isEmpty(map);
    }
    
    /**
     * The trim makes whitespace-only text count as empty, so " " gives true; reassigning str
     * changes only the local copy.
     */
    public static boolean isEmpty(String str) {
        if(str == null) {
        	return true;
        }
        str = str.trim();
        if(str.length() == 0){
        	return true;
        }
        return false;
    }

    
    /**
     * The text must match the pattern, including a zone name such as "GMT" at the end, or
     * ParseException is thrown; the GMT setting is the formatter's default zone.
     */
    public static Date convertToDateObject(String dateAsString) throws ParseException{
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.parse(dateAsString);    
    }
    
	 /*
     * Utility method used to get the apiKeyHeader name.
     */
    public static String retrieveAPIKeyHeader() {
        // Reads "apiKeyHeader" from the properties of the configuration named "extended", held by
        // the "configManager" bean.
        IConfigurationManager mgr = (IConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
        Configuration configuration = mgr.getConfiguration("extended");
        return (String) configuration.getProperties().get("apiKeyHeader");
    }

    /**
     * Returns the empty string rather than null for a null or empty list; for ["a","b"] it returns
     * "a".
     */
    public static String getFirstValue(List<String> stringList) {
        String toReturn = StringConstants.STR_EMPTY;
        if(stringList != null && !stringList.isEmpty()){
            toReturn = stringList.get(0);
        }
        return toReturn;
    }
    
    /**
     * Dates are written as epoch milliseconds and everything else through its string form, with no
     * spaces; [1, "x"] gives "1,x", and null or empty input gives an empty builder.
     */
    public static StringBuilder getCommaSeparatedList(final Collection valuesToConcatenate) {
        StringBuilder commaSeparatedList = new StringBuilder();
        if (isNotEmpty(valuesToConcatenate)) {
            for (final Iterator iterator = valuesToConcatenate.iterator(); iterator.hasNext();) {
                final Object attrValue = iterator.next();
                if (attrValue instanceof Date) {
                    Date dateAttrValue = (Date) attrValue;
                    commaSeparatedList.append(dateAttrValue.getTime());
                } else {
                    commaSeparatedList.append(attrValue);
                }
                // The comma is added only when another element follows, so there is never a
                // trailing comma.
                if (iterator.hasNext()) {
                    commaSeparatedList.append(StringConstants.CHAR_COMMA);
                }
            }
        }
        return commaSeparatedList;
    }
    
    /**
     * Stores the value under Locale.ENGLISH ("en" with no country), unlike createI18NString, whose
     * fallback key is en_US.
     */
    public static I18NString createDefaultI18NString(String value){
        Map<Locale, String> localStrings = new HashMap<Locale, String>();
        localStrings.put(Locale.ENGLISH, value);
        I18NString i18nString = new I18NString();
        i18nString.setLocalStrings(localStrings);
        return i18nString;        
    }
    
    /**
     * Creates the I18NString
     */
    public static I18NString createI18NString(final List<InternationalizedString> internationalizedStrings)
    throws JAXRException 
    {
        // Insertion order is kept, so "first" below means the first input entry; a repeated locale
        // overwrites the earlier value but keeps its earlier position.
        Map<Locale, String> localStrings = new LinkedHashMap<Locale, String>();
        Locale locale = null;
        boolean hasEnUSLocale = false;
        if (isNotEmpty(internationalizedStrings)) {
            for (InternationalizedString iString : internationalizedStrings) {
                // The limit of 3 gives "en" -> language only, "de_DE" -> language and country, and
                // a third part -> variant; any further underscores stay inside the variant.
                String[] localeParts = iString.getLocale().split("_", 3);
                locale = localeParts.length == 1 ? new Locale(localeParts[0])
                        : localeParts.length == 2 ? new Locale(localeParts[0], localeParts[1])
                        : new Locale(localeParts[0], localeParts[1], localeParts[2]);
                // Locale.US equals new Locale("en","US"), so an input locale of "en_US" sets the
                // flag.
                if (Locale.US.equals(locale)) {
                    hasEnUSLocale = true;
                }
                localStrings.put(locale, iString.getValue());
            }
        }
        //If none of the localized strings is in en_US locale, 
        //the first localized string in the collection is mapped to en_US locale
        if (! localStrings.isEmpty() && !hasEnUSLocale){
            Set<Entry<Locale,String>> entrySet = localStrings.entrySet();
            Entry<Locale,String> firstEntry = entrySet.iterator().next();
            String firstLocalizedString = firstEntry.getValue();
            // Removing through the entry set drops the first mapping, and the put below adds en_US
            // at the end; for [fr:"Bonjour", de:"Hallo"] the result is {de:"Hallo",
            // en_US:"Bonjour"}.
            entrySet.remove(firstEntry);
            Locale enUSLocale = new Locale("en", "US");
            localStrings.put(enUSLocale, firstLocalizedString);
        }
        
        I18NString i18nString = new I18NString();
        i18nString.setLocalStrings(localStrings);
        return i18nString;
    }
    
    /**
     * Walks the API's policy ids, then each policy's action ids, then every IdentificationRule
     * parameter and its identificationType values, and adds a label for each known value. Labels
     * follow policy order, and duplicates are kept: the same type in two rules gives its label
     * twice.
     */
    protected List<String> getSecurityDefsForApis(GatewayAPI api){
    	List<String> securityDefs = new ArrayList<String>();
    	PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
        List<String> policies = api.getPolicies();
        if(policies!=null && !policies.isEmpty()){
            for(String policyId : policies){
                Policy policy = policyManager.getPolicy(policyId);
                List<String> policyActions = policy.getPolicyActions();
                if(policyActions!=null && !policyActions.isEmpty()){
                    for(String policyActionId : policyActions){
                        PolicyAction policyAction = policyManager.getPolicyAction(policyActionId);
                        List<PolicyActionParameter> policyActionParameters = policyAction.getParameters();
                        // Gets every parameter with the IdentificationRule id, so an action with
                        // several rules adds labels from all of them.
                        List<PolicyActionParameter> identificationParams  = ConvertorHelper.getAllPolicyParametersByID("IdentificationRule",policyActionParameters);
                        if(identificationParams!=null && !identificationParams.isEmpty()){
                            for(PolicyActionParameter identificationParam : identificationParams){
                                List<PolicyActionParameter> identificationTypeParams = identificationParam.getParameters();
                                List<String> identificationTypes = ConvertorHelper.getPolicyParameterValue("identificationType",identificationTypeParams);
                                if(identificationTypes!=null && !identificationTypes.isEmpty()){
                                    for(String identificationType : identificationTypes){
                                        switch(identificationType){
                                            case API_KEY:
                                            	securityDefs.add("APIKey");
                                            	break;
                                            case OAUTH_2:
                                            	securityDefs.add("OAuth2");
                                            	break;
                                            case BASIC_AUTHENTICATION:
                                            	securityDefs.add("Basic Auth");
                                            	break;
                                            case DIGEST_AUTHENTICATION:
                                            	securityDefs.add("Digest Auth");
                                            	break;
                                            default:
                                                break;     
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return securityDefs;
    }
    
}
