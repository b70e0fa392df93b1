/*
 * Describes an undeploy request as labeled lines built only from inherited key, name, target and
 * deployed-date accessors.
 */
package com.zallador.apigateway.api.model.deployment;

public class VirtualServiceUndeployInput extends AbstractServiceDeploymentInput {

	@Override
	public String inspect() {
		StringBuilder buff = new StringBuilder("VirtualServiceUndeployInput:");
		// Each value starts on a new line after NL; a null value is appended as the text "null".
		buff.append(NL).append("...serviceKey(").append(this.getKey()).append(")");
		buff.append(NL).append("...serviceName(").append(this.getName()).append(")");
		buff.append(NL).append("...targetName(").append(this.getTargetName()).append(")");
		buff.append(NL).append("...deployDate(").append(this.getDeployedDate()).append(")");
		return buff.toString();
	}

}
