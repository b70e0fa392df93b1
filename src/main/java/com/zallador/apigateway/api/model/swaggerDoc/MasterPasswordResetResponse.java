/*
 * Holds the reply to a master password reset: a server message and the count of passwords updated.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "MasterPasswordResetResponse", description = "Describes the response when the master password is reset")
public class MasterPasswordResetResponse {
	@ApiModelProperty(name = "message", value = "The response message from the server when the master password is reset")
	public String message;
	@ApiModelProperty(name = "handleCount", value = "The number of passwords that are updated during master password reset")
	public String handleCount;

	public String getHandleCount() {
		return handleCount;
	}

	public void setHandleCount(String value) {
		this.handleCount = value;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String value) {
		this.message = value;
	}
}
