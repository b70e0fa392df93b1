/*
 * Wraps the publish payloads for two kinds of service registry, either of which may be null. The
 * copy constructor builds new instances of each non-null part through their own copy constructors,
 * so the copy holds new objects rather than the source's. The copy constructor needs a non-null
 * argument.
 */
package com.zallador.apigateway.api.model.publishApi.serviceRegistry;

import java.io.Serializable;

public class ServiceRegistryPublishPayload implements Serializable {

	private static final long serialVersionUID = 1L;

	private ServiceConsulPublishPayload serviceConsulPublishInfo;

	private EurekaPublishPayload eurekaPublishPayload;

	public ServiceRegistryPublishPayload() {

	}
	
	public ServiceRegistryPublishPayload(ServiceRegistryPublishPayload payload) {
		if (payload.serviceConsulPublishInfo != null) {
			this.serviceConsulPublishInfo = new ServiceConsulPublishPayload(payload.serviceConsulPublishInfo);
		}
		if (payload.eurekaPublishPayload != null) {
			this.eurekaPublishPayload = new EurekaPublishPayload(payload.eurekaPublishPayload);
		}
	}

	public ServiceConsulPublishPayload getServiceConsulPublishInfo() {
		return serviceConsulPublishInfo;
	}

	public void setServiceConsulPublishInfo(
			ServiceConsulPublishPayload serviceConsulPublishInfo) {
		this.serviceConsulPublishInfo = serviceConsulPublishInfo;
	}

	public EurekaPublishPayload getEurekaPublishPayload() {
		return eurekaPublishPayload;
	}

	public void setEurekaPublishPayload(
			EurekaPublishPayload eurekaPublishPayload) {
		this.eurekaPublishPayload = eurekaPublishPayload;
	}

}
