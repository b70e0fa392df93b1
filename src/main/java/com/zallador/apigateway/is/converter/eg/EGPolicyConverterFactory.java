/*
 * Maps template keys to shared converter instances. A static initializer fills one table of
 * policy-action converters and one of policy converters when the class loads, and two static
 * lookups return the instance registered for a key. The rule converter's processFilters uses the
 * first lookup to find the converter for each action's template key.
 */
package com.zallador.apigateway.is.converter.eg;

import java.util.HashMap;
import java.util.Map;

public class EGPolicyConverterFactory {

  /**
   * Keys match exactly, case included, so 'MsgSizeLimitFilter' and 'OAuthFilter' must be requested
   * in that exact form. The capacity of 8 is only a sizing hint, since eleven entries are put.
   */
  private static Map<String, IEGPolicyActionConverter> policyActionMap = new HashMap<String, IEGPolicyActionConverter>(
      8);

  private static Map<String, IEGPolicyConverter> policyMap = new HashMap<String, IEGPolicyConverter>(
      1);

  public static final String GLOBALIPDOS = "globalipdos";

  public static final String IPDOS = "ipdos";

  public static final String EGVIOLATIONALERT = "egviolationalert";

  public static final String EGRULE = "egRule";

  static {
    // Each key gets one instance for the life of the class, shared by every caller, so any state a
    // converter holds is shared across calls.
    policyActionMap.put(GLOBALIPDOS, new EGDOSConverter());
    policyActionMap.put(IPDOS, new EGDOSConverter());
    policyActionMap.put(EGVIOLATIONALERT,
        new EGPolicyViolationAlertConfigurationConverter());
	policyActionMap.put("mobileAppProtectionFilter", new EGMobileAppFilterConverter());  
	
    policyActionMap.put("jsonThreatProtectionFilter",
        new EGJSONThreatProtectionFilterConverter());

    policyActionMap.put("xmlThreatProtectionFilter",
        new EGXMLThreatProtectionFilterConverter());
    
    policyActionMap.put("MsgSizeLimitFilter", new EGMessageFilterConverter());

   
    policyActionMap.put("customFilter", new EGCustomFilterConverter());

    policyActionMap.put("sqlInjectionFilter",
        new EGSQLInjectionFilterConverter());

    policyActionMap.put("antiVirusFilter",
          new EGAntiVirusScanFilterConverter());
    
    policyActionMap.put("OAuthFilter", new EGOAuthFilterConvertor());
    policyMap.put(EGRULE, new EGRuleConverter());

  }

  public static IEGPolicyActionConverter getEGPolicyActionDelegator(
      String templateKey) {
    // Returns null for an unregistered key, so callers must check, as processFilters does.
    return policyActionMap.get(templateKey);
  }

  public static IEGPolicyConverter getEGPolicyDelegator(String templateKey) {
    return policyMap.get(templateKey);
  }


}
