/*
 * Sends hard-coded settings to the EnterpriseGatewayRuleManager singleton. createEGrule adds a
 * rule that denies all request types, and createDos saves denial-of-service limits. Each method
 * fills an IData pipeline with string values and wraps the manager's checked exceptions in
 * IllegalStateException.
 */
package com.zallador.apigateway.is.enterprisegateway;

import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRuleManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.ValidationException;

import java.io.IOException;

public class GatewayEGRulesCreator {

    public void createEGrule(){

      IData newIdata = IDataFactory.create();
      IDataCursor pipelineCursor = newIdata.getCursor();
      // Every value is inserted as a string, including flags and counts such as "true" and "ALL".
      pipelineCursor.insertAfter("ruleName","myFirstTestEGRule");
      pipelineCursor.insertAfter("ruleDescription","test EG Rule");
      pipelineCursor.insertAfter("isRuleEnabled","true");
      pipelineCursor.insertAfter("requestType","ALL");
      pipelineCursor.insertAfter("action","DENY");
      pipelineCursor.insertAfter("customErrorMessage","test");

      try {
        EnterpriseGatewayRuleManager.getInstance().addRule(newIdata);
      } catch (ValidationException | IOException | CloneNotSupportedException e) {
        // Checked failures are rethrown unchecked with their cause kept, so callers need not
        // declare them.
        throw new IllegalStateException("Failed to create enterprise gateway rule", e);
      }
    }

  public void createDos(){

    IData newIdata = IDataFactory.create();
    IDataCursor pipelineCursor = newIdata.getCursor();
    // The numeric limits and the block interval are also passed as strings, like "10" and "20".
    pipelineCursor.insertAfter("limitBy","IP");
    pipelineCursor.insertAfter("isDOSEnabled","true");
    pipelineCursor.insertAfter("maximumRequests","10");
    pipelineCursor.insertAfter("requestsPerSeconds","60");
    pipelineCursor.insertAfter("inProgressRequests","4");
    pipelineCursor.insertAfter("whenLimitExceeds","Block");
    pipelineCursor.insertAfter("blockInterval","20");
    pipelineCursor.insertAfter("trustedIPRange","127.0.0.1,203.0.113.8");
    pipelineCursor.insertAfter("customErrorMessage","Hi Hai");

    try {
      // saveDOS is caught only for ValidationException and IOException, unlike addRule, which also
      // needs CloneNotSupportedException.
      EnterpriseGatewayRuleManager.getInstance().saveDOS(newIdata);
    } catch (ValidationException | IOException e) {
      throw new IllegalStateException("Failed to save DoS settings", e);
    }
  }
}
