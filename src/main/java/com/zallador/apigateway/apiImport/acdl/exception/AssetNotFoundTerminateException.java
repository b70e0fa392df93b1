/*
 * Checked exception that carries an AcdlAsset passed with a cause or a message, which callers read
 * back through getAsset.
 */
package com.zallador.apigateway.apiImport.acdl.exception;

import com.webmethods.deployer.common.acdl.AcdlAsset;

public class AssetNotFoundTerminateException extends Exception {

    /**
     * Stays null after the no-argument constructor, so callers of getAsset must handle null.
     */
    private AcdlAsset asset = null;

    private static final long serialVersionUID = -771811184805532105L;

    public AssetNotFoundTerminateException() {
    }

    public AssetNotFoundTerminateException(Throwable cause, AcdlAsset asset) {
        super(cause);
        this.asset = asset;
    }

    public AssetNotFoundTerminateException(String message, AcdlAsset asset) {
        super(message);
        this.asset = asset;
    }

    public AcdlAsset getAsset() {
        return this.asset;
    }
}
