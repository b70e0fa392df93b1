/*
 * Event subtype holding a gateway id and a gateway status as plain strings. The Document
 * annotation tags it with an index name pattern and a type name, and NON_NULL makes Jackson leave
 * either field out of JSON while it is unset.
 */
package com.zallador.apigateway.api.model.event;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.Event;
import com.zallador.apigateway.api.model.annotation.Document;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName="gateway_{0}_analytics", typeName="lifecycleEvents")
public class LifecycleEvent extends Event {

	private static final long serialVersionUID = -3185071149203831924L;

	private String gatewayId;

	/**
	 * Free-form text; no set of allowed statuses is enforced here.
	 */
	private String gatewayStatus;

	public String getGatewayId() {
		return gatewayId;
	}
	public String getGatewayStatus() {
		return gatewayStatus;
	}
	public void setGatewayId(String gatewayId) {
		this.gatewayId = gatewayId;
	}
	public void setGatewayStatus(String gatewayStatus) {
		this.gatewayStatus = gatewayStatus;
	}



}
