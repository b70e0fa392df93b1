/*
 * Builds and refreshes webMethods service aliases from ESB service alias update requests.
 * createAlias starts from a new WebmethodsAlias and fills it through the inherited
 * createIdAndUpdateAlias. updateAlias copies the common parameters first, then the service name
 * and the run-as user. isSame compares a request against an existing alias on the basic fields,
 * the service name and the run-as user.
 */
package com.zallador.apigateway.is.deployment.deployer.alias;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.WebmethodsAlias;
import com.zallador.apigateway.api.model.deployment.alias.ESBServiceAliasUpdateRequest;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.StringUtils;

public class WebmethodsAliasCreator extends BasicAliasCreator<WebmethodsAlias, ESBServiceAliasUpdateRequest>
{
    
    @Override
    public Alias createAlias(ESBServiceAliasUpdateRequest aliasUpdate)
    {
        LOG_RES.logger().traceString("WebmethodsAliasCreator.createAlias() called");
        WebmethodsAlias alias = new WebmethodsAlias();
        createIdAndUpdateAlias    (aliasUpdate, alias);
        LOG_RES.logger().traceString("WebmethodsAliasCreator.createAlias() completed");
        return alias;
    }



    @Override
    public void updateAlias         (ESBServiceAliasUpdateRequest aliasUpdate, WebmethodsAlias webmethodsAlias)
    {
        LOG_RES.logger().traceString("WebmethodsAliasCreator.updateAlias() called");
        // The common parameters are applied before the service-name check, so when that check
        // throws, the alias already holds the new common values.
        updateCommonAliasParameters(aliasUpdate,webmethodsAlias);
        // update service name
        String serviceName = aliasUpdate.getServiceName();
        
        //Exceptional case
        if(serviceName == null)
        {
            // need an serviceName value for 'webmethods' alias!!
            Object[] params = new Object[] { webmethodsAlias.getName(), aliasUpdate.getAliasType(), "serviceName" };
            // Only null is rejected here, so an empty service name is accepted. The alias name,
            // the alias type and the field name go into both the log entry and the
            // IllegalArgumentException text.
            LOG_RES.logger().error("0030.0419", params);
            LocalizedMessage msg = LOG_RES.newMessage("0030.0419", params);
            throw new IllegalArgumentException(msg.getMessage());
        }
        
        webmethodsAlias.setServiceName(serviceName);
        // update runAs user
        String runAsUser = aliasUpdate.getRunAsUser();
        // A null or empty run-as user keeps the alias's current value, so an update can set this
        // field but never clear it.
        if (StringUtils.isNotEmpty(runAsUser))
        {
            webmethodsAlias.setRunAsUser(runAsUser);
        }
        // Every update sets this flag to false, whatever the request holds.
        webmethodsAlias.setComplyToISSpec(false);
        LOG_RES.logger().traceString("WebmethodsAliasCreator.updateAlias() completed");
    }



    @Override
    public boolean isSame(ESBServiceAliasUpdateRequest aliasUpdate, WebmethodsAlias alias)
    {
        // The raw request values are compared, including a run-as user that updateAlias would skip
        // when it is empty.
        return
                sameBasics(aliasUpdate, alias)
                && same(aliasUpdate.getServiceName(), alias.getServiceName())
                && same(aliasUpdate.getRunAsUser(), alias.getRunAsUser());
    }

}
