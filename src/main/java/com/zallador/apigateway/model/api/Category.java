/*
 * Models an API Portal category asset with an icon, a centraSiteKey UUID and a source. visit only
 * registers the category itself and adds no dependencies.
 */
package com.zallador.apigateway.model.api;

import com.zallador.apigateway.acdl.ACDLVisitor;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants;

import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

public class Category extends RepositoryObject implements Serializable {
	private String icon;

	private UUID centraSiteKey;

	private String source;

	/**
	 * The no-argument form sets only the asset type.
	 */
	public Category() {
		super();
		this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_CATEGORY;
	}

	/**
	 * Passes only the name up; id, descriptions, owner and dates stay null, and icon is left
	 * unset.
	 */
	public Category(I18NString name, UUID centraSiteKey, String source) {

		super(null, name, null, null, null, null, null);
		this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_CATEGORY;

		this.centraSiteKey = centraSiteKey;
		this.source = source;
	}

	@Override
	public AcdlAsset visit(ACDLVisitor visitior) throws IOException {
		return visitInternal(visitior);
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public UUID getCentraSiteKey() {
		return centraSiteKey;
	}

	public void setCentraSiteKey(UUID centraSiteKey) {
		this.centraSiteKey = centraSiteKey;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

}
