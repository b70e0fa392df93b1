/*
 * Holds the input, output and fault message text of a SOAP method as a leaf asset. visit only runs
 * visitInternal, which writes the three strings with the base fields as a pretty-printed JSON
 * entry under the message's asset type and adds the asset to the composite. Any message left null
 * is omitted from that entry.
 */
package com.zallador.apigateway.model.api;

import com.zallador.apigateway.acdl.ACDLVisitor;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

/**
 * The messages of a SOAP method: input, output and fault message.
 */
public class SoapMessage extends RepositoryObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private String inputMessage;
    private String outputMessage;
    private String faultMessage;

    public SoapMessage() {
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_SOAP_MESSAGE;
    }

    /**
     * Every field is taken here; the default constructor instead leaves them all null and sets
     * only the asset type.
     */
    @SuppressWarnings("squid:S00107")
    public SoapMessage(String id, I18NString name, I18NString shortDescription, I18NString longDescription, String owner,
                       Date lastModified, Date createDate, String inputMessage, String outputMessage, String faultMessage) {
        super(id, name, shortDescription, longDescription, owner, lastModified, createDate);
        this.inputMessage = inputMessage;
        this.outputMessage = outputMessage;
        this.faultMessage = faultMessage;
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_SOAP_MESSAGE;
    }

    /**
     * Connects no children; any dependency to this message is made by the object that holds it.
     */
    @Override
    public AcdlAsset visit(ACDLVisitor visitor) throws IOException {
        return visitInternal(visitor);
    }

    public String getInputMessage() {
        return inputMessage;
    }

    public void setInputMessage(String inputMessage) {
        this.inputMessage = inputMessage;
    }

    public String getOutputMessage() {
        return outputMessage;
    }

    public void setOutputMessage(String outputMessage) {
        this.outputMessage = outputMessage;
    }

    public String getFaultMessage() {
        return faultMessage;
    }

    public void setFaultMessage(String faultMessage) {
        this.faultMessage = faultMessage;
    }
}
