/*
 * Rejects a scope condition whose filter type is not allowed for any of the given service types.
 * The map from service type name to allowed filter type names is set through the setter and read
 * on each check. A failure is logged and then raised as IllegalArgumentException.
 */
package com.zallador.apigateway.core.policy.scope.filter;

import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.policy.scope.ScopeCondition;
import com.zallador.apigateway.core.policy.scope.IServiceTypeVerifier;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ServiceTypeVerifier implements IServiceTypeVerifier {

    private static final PGLoggingResources LOGGER = new PGLoggingResources(ServiceTypeVerifier.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    public static final String BEAN_NAME = "ServiceTypeVerifier";

    /**
     * Keys are service type names parsed with ServiceType.fromString; values are filter type enum
     * names, compared exactly.
     */
    private Map<String, List<String>> serviceTypeFilterMap;

    @Override
    public void verifyServiceType(List<ServiceType> serviceTypes, ScopeCondition scopeCondition) {
        StringBuilder errorMessage = new StringBuilder();
        boolean isScopeTypeAllowed = false;
        // Only keys whose parsed service type appears in the given list are checked, and one match
        // is enough: if two service types are given and only the second lists the filter type, the
        // check passes.
        for (final String serviceType : getServiceTypeFilterMap().keySet().stream().filter(x -> {
            return serviceTypes.contains(ServiceType.fromString(x));
        }).collect(Collectors.toList())) {
            if (getServiceTypeFilterMap().get(serviceType).contains(scopeCondition.getFilterType().name())) {
                isScopeTypeAllowed = true;
            }
        }
        // An empty service type list, or no key matching it, leaves the flag false, so the check
        // fails.
        if (!isScopeTypeAllowed) {
            LocalizedMessage msg = LOGGER.newMessage("0002.0064", scopeCondition.getFilterType().name(), serviceTypes.toString());
            LOGGER.logger().errorString(msg);
            errorMessage.append(msg.getMessage());
        }
        if (errorMessage.length() > 0) {
            throw new IllegalArgumentException(errorMessage.toString());
        }

    }

    public Map<String, List<String>> getServiceTypeFilterMap() {
        return serviceTypeFilterMap;
    }

    public void setServiceTypeFilterMap(Map<String, List<String>> serviceTypeFilterMap) {
        this.serviceTypeFilterMap = serviceTypeFilterMap;
    }

}
