/*
 * Pairs an asset type string with its AssetObject outcome; both are set once through the
 * constructor and only read afterwards, since no setters exist.
 */
package com.zallador.apigateway.api.model.stage;

import java.io.Serializable;

public class PrintArchiveResult implements Serializable {
	private String assetType;
	private AssetObject assetObject;

	public PrintArchiveResult() {
	}

	public PrintArchiveResult(String assetType, AssetObject assetObject) {
		this.assetType = assetType;
		this.assetObject = assetObject;
	}

	public String getAssetType() {
		return assetType;
	}

	public AssetObject getAssetObject() {
		return assetObject;
	}
}
