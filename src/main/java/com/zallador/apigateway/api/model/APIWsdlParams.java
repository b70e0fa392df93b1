package com.zallador.apigateway.api.model;

/**
 * Shared WSDL options. The two nested subclasses add nothing and differ only by type.
 */
public abstract class APIWsdlParams {

    /**
     * To determine whether to address rewrite or not. All addresses are placed as gateway endpoint addresses if set to
     * be true.
     */
    private boolean toAdaptReferences;

    /**
     * WSDL Mode to be added in the exported TemplateWSDL.
     */
    private WsdlMode wsdlMode = WsdlMode.SERVICE_PORT;

    /**
     * wsdlMode stays at SERVICE_PORT unless setWsdlMode is called.
     */
    public APIWsdlParams(boolean toAdaptReferences) {
        this.toAdaptReferences = toAdaptReferences;
    }

    /**
     * gets the toAdaptReferences, true if addresses are rewritten as gateway endpoint addresses.
     *
     * @return boolean
     */
    public boolean isToAdaptReferences() {
        return toAdaptReferences;
    }

    /**
     * @param toAdaptReferences true if addresses are rewritten as gateway endpoint addresses.
     */
    public void setToAdaptReferences(boolean toAdaptReferences) {
        this.toAdaptReferences = toAdaptReferences;
    }

    /**
     * gets the wsdl mode.
     *
     * @return wsdlMode selected wsdl mode
     */
    public WsdlMode getWsdlMode() {
        return wsdlMode;
    }

    /**
     * sets the wsdl mode to the api.
     *
     * @param wsdlMode selected wsdl mode
     */
    public void setWsdlMode(WsdlMode wsdlMode) {
        this.wsdlMode = wsdlMode;
    }

    /**
     * Consumer-side variant; its behaviour is the same as the base class.
     */
    public static class APIWsdlConsumerParams extends APIWsdlParams {

        public APIWsdlConsumerParams(boolean toAdaptReferences) {
            super(toAdaptReferences);
        }
    }

    /**
     * Provider-side variant; its behaviour is the same as the base class.
     */
    public static class APIWsdlProviderParams extends APIWsdlParams {

        public APIWsdlProviderParams(boolean toAdaptReferences) {
            super(toAdaptReferences);
        }
    }

}
