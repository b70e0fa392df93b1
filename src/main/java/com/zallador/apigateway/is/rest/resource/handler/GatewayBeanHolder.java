/*
 * Static accessors that fetch named beans from the BeanConfigUtil singleton and cast them to their
 * manager or converter types. Nothing is cached here; each call goes through getBean again, and a
 * bean of the wrong type fails with a ClassCastException at the cast.
 */
package com.zallador.apigateway.is.rest.resource.handler;

import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.PackageManager;
import com.zallador.apigateway.core.manager.PlanManager;
import com.zallador.apigateway.core.manager.SubscriptionManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.managers.PortalDeploymentManager;
import com.zallador.apigateway.managers.PortalGatewayManager;
import com.zallador.pg.init.BeanConfigUtil;

public class GatewayBeanHolder {
    public static PackageManager getPackageManager() {
        return (PackageManager) BeanConfigUtil.getInstance().getBean("packageManager");
    }

    public static PlanManager getPlanManager() {
        return (PlanManager) BeanConfigUtil.getInstance().getBean("planManager");
    }

    public static APIManager getAPIManager() {
        return (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
    }

    /**
     * Goes through getConverterFactory, so the factory bean is looked up first and then asked for
     * the converter registered for ResourceType.PACKAGE. The result is a raw Converter.
     */
    public static Converter getPackageConverter() {
        return getConverterFactory().getConverter(ResourceType.PACKAGE);
    }

    public static ConverterFactory getConverterFactory() {
        return (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
    }

    public static SubscriptionManager getSubscriptionManager() {
        return (SubscriptionManager) BeanConfigUtil.getInstance().getBean("subscriptionManager");
    }

    public static PortalGatewayManager getPortalGatewayManager() {
        return (PortalGatewayManager) BeanConfigUtil.getInstance().getBean("portalGatewayManager");
    }

    /**
     * The bean name "portalDeploymentMapManager" differs from the method name; the lookup depends
     * on that exact name.
     */
    public static PortalDeploymentManager getPortalDeploymentManager() {
        return (PortalDeploymentManager) BeanConfigUtil.getInstance().getBean("portalDeploymentMapManager");
    }
}
