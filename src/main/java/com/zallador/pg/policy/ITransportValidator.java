package com.zallador.pg.policy;

import com.zallador.apigateway.api.model.ServiceType;
import java.util.List;

/**
 * Checks transports against what an API type supports.
 */
public interface ITransportValidator {

    /**
 * Returns the transports of the service type that the given transport does not support.
 */
List<String> containsValidTransport(ServiceType serviceType, String transport) throws Exception;
}
