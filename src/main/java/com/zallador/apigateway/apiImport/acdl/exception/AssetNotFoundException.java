package com.zallador.apigateway.apiImport.acdl.exception;

import com.webmethods.deployer.common.acdl.AcdlAsset;

/**
 * Carries the asset that could not be located; the asset stays null when built with the
 * no-argument constructor.
 */
public class AssetNotFoundException extends Exception {

    private AcdlAsset asset = null;
    private final boolean preventLogging;
    
    private static final long serialVersionUID = -771811184805532105L;

    public AssetNotFoundException() {
        this.preventLogging = false;
    }

    /**
     * Constructor for AssetNotFoundException.
     * 
     * @param cause Wrapped throwable object.
     * @param asset AcdlAsset object that was attempting to be located
     */
    public AssetNotFoundException(Throwable cause, AcdlAsset asset) {
        // Leaves logging enabled; only the three-argument constructor can suppress it.
        this(cause, asset, false);
    }
    
    /**
     * Alternate constructor for AssetNotFoundException.
     * 
     * @param cause Wrapped throwable object.
     * @param asset AcdlAsset object that was attempting to be located
     * @param preventLogging Whether logging of this exception should be suppressed.
     */
    public AssetNotFoundException(Throwable cause, AcdlAsset asset, boolean preventLogging) {
        super(cause);
        this.asset = asset;
        this.preventLogging = preventLogging;
    }

    /**
     * No cause is wrapped here, and logging is never suppressed.
     */
    public AssetNotFoundException(String message, AcdlAsset asset) {
        super(message);
        this.asset = asset;
        this.preventLogging = false;
    }

    public AcdlAsset getAsset() {
        return this.asset;
    }
    
    /**
     * Fixed at construction; false unless true was passed explicitly.
     */
    public boolean getPreventLogging() {
        return this.preventLogging;
    }
}
