/*
 * Checked exception holding the related AcdlAsset with either a cause or a message, so a catcher
 * can read back which asset it concerns.
 */
package com.zallador.apigateway.archiveimport.acdl.exception;

import com.webmethods.deployer.common.acdl.AcdlAsset;

public class AssetNotFoundTerminateException extends Exception {

	private AcdlAsset asset = null;
	private static final long serialVersionUID = -771811184805532105L;

	public AssetNotFoundTerminateException() {
		
	}

	public AssetNotFoundTerminateException(Throwable cause, AcdlAsset acdlAsset) {
		super(cause);
		asset = acdlAsset;
	}

	public AssetNotFoundTerminateException(String message, AcdlAsset acdlAsset) {
		super(message);
		asset = acdlAsset;
	}

	/**
	 * Null unless a constructor that takes an asset was used.
	 */
	public AcdlAsset getAsset() {
		return asset;
	}
}
