/*
 * A plain data holder that describes a team by name, id and an AccessControlSource. Each field has
 * a getter and setter, and the Swagger annotations supply the API documentation text.
 */
package com.zallador.apigateway.api.model;

import com.zallador.apigateway.api.model.team.AccessControlSource;

import io.swagger.annotations.ApiModelProperty;

public class Team {

	@ApiModelProperty(name = "name", value = "Team name")
	private String name;

	@ApiModelProperty(name = "id", value = "Team id")
	private String id;
	
	/**
	 * No default is assigned, so source stays null until setSource is called.
	 */
	@ApiModelProperty(name = "source", value = "The value is to identify whether the team is created from global team assignment or from user or by system")
	private AccessControlSource source;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
	}

	public AccessControlSource getSource() {
		return source;
	}

	public void setSource(AccessControlSource source) {
		this.source = source;
	}

}
