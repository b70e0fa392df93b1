/*
 * Builds an EndPoint from the inherited name and key plus a base URL. It attaches one property
 * that carries the API key header name read from the configuration manager bean. The overrides
 * narrow the return type, so chained calls can still reach withBaseUrl.
 */
package com.zallador.apigateway.acdl.base.builder;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.model.api.EndPoint;
import com.zallador.apigateway.model.api.Property;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;

import java.util.Arrays;
import java.util.UUID;

public class EndPointBuilder extends AbstractBuilder {

    String baseUrl;

   
    @Override
    public EndPointBuilder withLongDescription(String longDescription)
    {
        // This calls the inherited I18NString overload, which returns this, so the cast to
        // EndPointBuilder always holds.
        return (EndPointBuilder) withLongDescription(createI18NString(longDescription));
    }

    @Override
    public EndPointBuilder withName(String name) {
        return (EndPointBuilder) withName(createI18NString(name));
    }

    @Override
    public EndPointBuilder withKey(String key){
        this.centraSiteKey = UUID.fromString(key);
        return this;
    }

    public EndPointBuilder withBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
        return this;
    }

    public EndPoint createEndPoint()
    {
        final EndPoint endPoint = new EndPoint();
        endPoint.setName(name);
        endPoint.setBaseUrl(baseUrl);
        endPoint.setCentraSiteKey(centraSiteKey);
        // The header name is read from configuration on every createEndPoint call, so each
        // endpoint carries the value current at build time under the name xAPIKeyHeader.
        endPoint.setProperties(Arrays.asList(new Property("xAPIKeyHeader",apiKeyHeaderName(),"")));
        return endPoint;
    }


     private  static String apiKeyHeaderName()
    {
        // Fetches the configManager bean and reads apiKeyHeader from the configuration named
        // extended; the value is cast to String, so a non-string value throws ClassCastException.
        IConfigurationManager mgr =  ((IConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager"));
        Configuration configuration = mgr.getConfiguration("extended");
        return (String)configuration.getProperties().get("apiKeyHeader");
    }
}
