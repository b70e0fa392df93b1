package com.zallador.pg.service.type;

import com.zallador.apigateway.api.model.ServiceType;

/**
 * Reads {@link SupportedServiceTypes} of a class.
 */
public final class SupportedServiceTypesUtil {

    private SupportedServiceTypesUtil() {
    }

    /**
     * Whether the class runs on the API type: true when it lists the type or lists no types.
     */
    public static boolean supports(Class<?> type, ServiceType serviceType) {
        if (type == null) {
            return false;
        }
        SupportedServiceTypes supported = type.getAnnotation(SupportedServiceTypes.class);
        if (supported == null) {
            return true;
        }
        for (ServiceType candidate : supported.value()) {
            if (candidate == serviceType) {
                return true;
            }
        }
        return false;
    }
}
