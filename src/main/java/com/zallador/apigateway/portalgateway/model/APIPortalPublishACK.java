package com.zallador.apigateway.portalgateway.model;

/**
 * Acknowledgement of a publish request by the portal: status, message, and the link (guid) to follow the publish.
 */
public class APIPortalPublishACK {

	private String status;
	private String message;
	private String link;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
}
