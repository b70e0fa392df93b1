/*
 * Checked exception that carries the AcdlAsset it is about, along with either a cause or a
 * message.
 */
package com.zallador.apigateway.archiveimport.acdl.exception;

import com.webmethods.deployer.common.acdl.AcdlAsset;

public class AssetNotFoundException extends Exception {

	private AcdlAsset asset = null;
	private static final long serialVersionUID = -771811184805532105L;

	public AssetNotFoundException() {
		
	}

	public AssetNotFoundException(Throwable cause, AcdlAsset acdlAsset) {
		super(cause);
		asset = acdlAsset;
	}

	public AssetNotFoundException(String message, AcdlAsset acdlAsset) {
		super(message);
		asset = acdlAsset;
	}

	/**
	 * Returns null when the no-argument constructor was used.
	 */
	public AcdlAsset getAsset() {
		return asset;
	}
}
