package com.zallador.apigateway.is.enterprisegateway;

import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.is.converter.eg.EGPolicyConverterFactory;
import com.zallador.apigateway.is.converter.eg.IEGPolicyActionConverter;
import com.zallador.apigateway.is.converter.eg.IEGPolicyConverter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRuleManager;
import com.zallador.pg.policy.IEGPolicyManager;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.Collection;

/**
 * Run time Implementation for Enterprise gateway policy manager
 *
 */
public class EGPolicyManager implements IEGPolicyManager
{
  /**
   * Build new EG filter / policy actions in webmethods run time.
   *
   * @param policyAction
   * @throws Exception
   */
  public void createEGPolicyAction(PolicyAction policyAction) throws Exception
  {
    IEGPolicyActionConverter egPolicyConverter =
        EGPolicyConverterFactory.getEGPolicyActionDelegator(policyAction.getTemplateKey());
    if(egPolicyConverter != null)
    {
      egPolicyConverter.saveAsEGPolicyAction(policyAction, Event.CREATE);
    }
  }

  /**
   * Update webmethods run time EG filter / Policy Actions.
   *
   * @param policyAction
   * @throws Exception
   */
  @Override
  public void updateEGPolicyAction(PolicyAction policyAction) throws Exception
  {

    IEGPolicyActionConverter egPolicyConverter =
        EGPolicyConverterFactory.getEGPolicyActionDelegator(policyAction.getTemplateKey());
    if(egPolicyConverter != null)
    {
      egPolicyConverter.saveAsEGPolicyAction(policyAction, Event.UPDATE);
    }
  }

  /**
   * Build new EG rules in webmethods run time.
   *
   * @param policy
   * @throws Exception
   */
  @Override
  public void createEGRule(Policy policy) throws Exception
  {

    IEGPolicyConverter egPolicyConverter =
        EGPolicyConverterFactory.getEGPolicyDelegator("egRule");
    egPolicyConverter.saveAsEGRule(policy, Event.CREATE);
  }

  /**
   * Update existing EG rules in webmethods run time.
   *
   * @param policy
   * @throws Exception
   */
  public void updateEGRule(Policy policy) throws Exception
  {

    IEGPolicyConverter egPolicyConverter =
        EGPolicyConverterFactory.getEGPolicyDelegator("egRule");
    egPolicyConverter.saveAsEGRule(policy, Event.UPDATE);
  }

  /**
   * delete existing EG rules in webmethods run time
   *
   * @param policy
   * @throws Exception
   */
  public void deleteEGRule(Policy policy) throws Exception
  {

    IEGPolicyConverter egPolicyConverter =
        EGPolicyConverterFactory.getEGPolicyDelegator("egRule");
    egPolicyConverter.deleteEGRule(policy);

  }

  /**
   * delete existing EG filter/ policy action in webmethods run time
   *
   * @param policyAction
   * @throws Exception
   */
  public void deleteEGFilter(PolicyAction policyAction) throws Exception
  {
    IEGPolicyActionConverter egPolicyConverter =
        EGPolicyConverterFactory.getEGPolicyActionDelegator(policyAction.getTemplateKey());
    if(egPolicyConverter != null)
    {
      egPolicyConverter.deleteFilter(policyAction);
    }

  }

  /**
   * reset the existing EG rules in webmethods run time
   *
   * @throws Exception
   */
  @Override
  public void resetAll() throws Exception
  {
    EnterpriseGatewayRuleManager.getInstance().resetEnterpriseGateway();
  }

  /**
   * update mobile applications in webmethods
   *
   * @param mobileApplications collection of mobile application names
   * @throws Exception
   */
  @Override
  public void updateMobileApplications(Collection<String> mobileApplications) throws Exception
  {
    String mobileAppStr =
        CollectionUtils.getCollectionAsString(mobileApplications, System.getProperty("line.seperator" , "\n"));
    IData idata = IDataFactory.create();
    IDataCursor pipelineCursor = idata.getCursor();
    pipelineCursor.insertAfter("mobileApplications", mobileAppStr);
    EnterpriseGatewayRuleManager.getInstance().updateMobileApplications(idata);
  }

  /**
   * update Mobile Device types in webmethods
   *
   * @param deviceTypes collection of device type names
   * @throws Exception
   */
  @Override
  public void updateDeviceTypes(Collection<String> deviceTypes) throws Exception
  {
    String deviceTypesStr =
        CollectionUtils.getCollectionAsString(deviceTypes, System.getProperty("line.seperator" , "\n"));
    IData idata = IDataFactory.create();
    IDataCursor pipelineCursor = idata.getCursor();
    pipelineCursor.insertAfter("mobileAppDeviceTypes", deviceTypesStr);
    EnterpriseGatewayRuleManager.getInstance().updateMobileDeviceTypes(idata);
  }

  /**
   * get the index of the EG rule in webmethods
   *
   * @param policy
   * @throws Exception
   */
  public String getEGRuleIndex(Policy policy) throws Exception
  {
    IEGPolicyConverter egPolicyConverter =
        EGPolicyConverterFactory.getEGPolicyDelegator("egRule");
    return (egPolicyConverter.getEGRuleIndex(policy));
  }

  /**
   * Move Up the EG rules in webmethods run time
   *
   * @param policy
   * @throws Exception
   */
  public void moveUpEGRule(Policy policy) throws Exception
  {
    IEGPolicyConverter egPolicyConverter =
        EGPolicyConverterFactory.getEGPolicyDelegator("egRule");
    egPolicyConverter.moveUpEGRule(policy);
  }

  /**
   * Move Down the EG rules in webmethods run time
   *
   * @param policy
   * @throws Exception
   */
  public void moveDownEGRule(Policy policy) throws Exception
  {
    IEGPolicyConverter egPolicyConverter =
        EGPolicyConverterFactory.getEGPolicyDelegator("egRule");
    egPolicyConverter.moveDownEGRule(policy);
  }
}
