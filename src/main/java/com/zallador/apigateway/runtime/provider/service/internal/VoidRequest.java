package com.zallador.apigateway.runtime.provider.service.internal;

/**
 * Used in the {@link InternalService}s which respond to a simple GET. So no request data is needed
 */
public class VoidRequest implements InternalService.InternalServiceRequest {
}
