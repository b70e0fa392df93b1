package com.zallador.pg.mediators.enforce;

import java.util.Map;
import java.util.function.Supplier;

import com.zallador.apigateway.api.model.Token;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.MessageContextUtils;

/**
 * Builds the identity context of a call to one of the gateway's internal services. The caller is the
 * application whose API key the request carries, else the default application; its credentials, the
 * bearer token of the Authorization header and the API key header, are read when a service asks for them.
 */
public class InternalServiceAppFinder {

    public static final String API_KEY_HEADER = "x-Gateway-APIKey";

    /**
     * @return the identity context of the request, null when there is no request
     */
    public IdentityContext identifyApplication(RestMessageContext context) {
        if (context == null) {
            return null;
        }
        Service service = context.getService();
        MethodType methodType = null;
        try {
            methodType = context.getMethodType() == null ? null : MethodType.valueOf(context.getMethodType().toUpperCase());
        } catch (IllegalArgumentException e) {
            methodType = null;
        }
        Supplier<Token> bearer = () -> {
            String authorization = getHeader(context, "Authorization");
            if (authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
                String value = authorization.substring(7).trim();
                return value.isEmpty() ? null : new Token(value, value);
            }
            return null;
        };
        Supplier<String> apiKey = () -> getHeader(context, API_KEY_HEADER);
        IdentityContext identityContext = new IdentityContext.IdentityBuilder()
                .withMethodType(methodType)
                .withResourcePath(context.getResourcePath())
                .withServiceType(service == null ? null : service.getServiceType())
                .withApiName(service == null ? null : service.getApiName())
                .withApiVersion(service == null ? null : service.getApiVersion())
                .withIdentifiedApplication(findByApiKey(apiKey.get()))
                .withBearerToken(bearer)
                .withApiKey(apiKey)
                .withPreferredAuthServerAlias("local")
                .build();
        return identityContext;
    }

    /**
     * @return the application whose API key is the given one, else the default application
     */
    private static Application findByApiKey(String key) {
        IApplicationManager applicationManager = BeanConfigUtil.getInstance().getBean("applicationManager");
        for (String id : EnforcementActionsMediator.applicationIdsOfApiKey(key)) {
            Application application = applicationManager.getApplication(id);
            if (application != null) {
                return application;
            }
        }
        return IdentityContext.defaultApplication;
    }

    @SuppressWarnings("unchecked")
    private static String getHeader(RestMessageContext context, String name) {
        Object headers = MessageContextUtils.getProperty(context, "TRANSPORT_HEADERS");
        if (!(headers instanceof Map)) {
            return null;
        }
        for (Map.Entry<Object, Object> e : ((Map<Object, Object>) headers).entrySet()) {
            if (e.getKey() != null && name.equalsIgnoreCase(e.getKey().toString()) && e.getValue() != null) {
                return e.getValue().toString();
            }
        }
        return null;
    }
}
