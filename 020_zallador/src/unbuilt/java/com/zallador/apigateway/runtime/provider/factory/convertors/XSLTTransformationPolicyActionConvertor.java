/*
 * Converts an XSLT transformation policy action into a Synapse "xsltTransformation" element
 * holding one xsltList child. Both overloads collect the xsltDocument and xsltAliasSelector
 * parameters. Each must carry a Base64 document that decodes and passes XML validation. All of
 * them are then wrapped in an XSLTList, documents first. A failed check raises BadRequestException
 * before any element is built.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.common.FileUtil;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.utils.RuntimePolicyUtils;
import com.zallador.pg.utils.Utils;
import com.webmethods.sc.LocalizedMessage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.utils.reader.ADBXMLStreamReaderImpl;

/**
 * This convertor converts the Transform Message Policy Action to an actual policy
 * that is executed on the gateway.
 *
 */
public class XSLTTransformationPolicyActionConvertor extends AbstractOMElementConvertor {

	private static final String IDENTIFIER = "xsltTransformation";
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(XSLTTransformationPolicyActionConvertor.class,
            ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public XMLStreamReader getXMLStreamReader(PolicyActionParameter action) throws BadRequestException {
        List<PolicyActionParameter> childParameters = action.getParameters();
        return getReader(childParameters);
    }

    @Override
    public XMLStreamReader getXMLStreamReader(PolicyAction input) throws BadRequestException {
        List<PolicyActionParameter> childParameters = input.getParameters();
        return getReader(childParameters);
    }

    /**
     * For each parameter, the first value of its nested document child is decoded and turned into
     * text in the gateway charset. The text is written to temp.xml in a temporary folder and
     * passed to RuntimePolicyUtils.validateXMLSchema with null as the first argument. Any
     * exception from that call becomes a BadRequestException with message key 0002.0095 and the
     * text "Invalid XSL file".
     */
    private void validateXSLT(List<PolicyActionParameter> childParameters) throws BadRequestException {
        for (PolicyActionParameter policyActionParameter : childParameters) {
        	List<String> documentList = ConvertorHelper.getPolicyParameterValue("document",
        			policyActionParameter.getParameters());
        	String encodedFileContent = ConvertorHelper.getValue(documentList);
        	// The JDK decoder throws IllegalArgumentException on malformed Base64, and that
        	// exception is rethrown as a BadRequestException.
        	byte[] barr;
        	try {
        		barr = Base64.getDecoder().decode(encodedFileContent);
        	} catch (IllegalArgumentException e) {
        		LocalizedMessage msg = LOG_RES.newMessage("0002.0095", new Object[] { "Invalid XSL file" });
        		throw new BadRequestException(msg.getMessage(), e);
        	}
        	String decodedString = null;
			try {
				decodedString = new String(barr, Utils.getAPIGatewayCharsetEncoding());
			} catch (UnsupportedEncodingException e) {
				LOG_RES.logger().errorStackTrace("Unable to decode file content", e);
			}
        	// Every document is written to the same file name, so each validation reads the file
        	// just written for the current parameter.
        	String filePath = FileUtil.createTempFolder() + "temp.xml";
        	FileUtil.writeToFile(filePath, decodedString, null);
        	try {
                RuntimePolicyUtils.validateXMLSchema(null, filePath);
			} catch (Exception e) {
				LocalizedMessage msg = LOG_RES.newMessage("0002.0095", new Object[] { "Invalid XSL file" });
				throw new BadRequestException(msg.getMessage(), e);
			}
		}
    }
    
    private XMLStreamReader getReader(List<PolicyActionParameter> parameters) throws BadRequestException {
        // isAlias is never changed here, so every XSLT bean, including those built from alias
        // selectors, gets isAlias false.
        boolean isAlias = false;
        QName EL_QNAME = new QName("http://ws.apache.org/ns/synapse", IDENTIFIER);
        List<PolicyActionParameter> xsltDocumentsParameters = new ArrayList<>();
        List<PolicyActionParameter> xsltDocuments = ConvertorHelper.getAllPolicyParametersByID("xsltDocument", parameters);
        // Each group is validated before it is added. One bad document in either group aborts the
        // whole conversion, and no reader is returned.
        validateXSLT(xsltDocuments);
        xsltDocumentsParameters.addAll(xsltDocuments);
        
        List<PolicyActionParameter> xsltAliases = ConvertorHelper.getAllPolicyParametersByID("xsltAliasSelector", parameters);
        validateXSLT(xsltAliases);
    	xsltDocumentsParameters.addAll(xsltAliases);
        
        // The XSLTList keeps the combined order, documents before aliases, and becomes the only
        // child of the xsltTransformation element.
        XSLTList xsltList = new XSLTList(xsltDocumentsParameters, isAlias);
        ArrayList propertyList = new ArrayList();
        propertyList.add(xsltList.getQName());
        propertyList.add(xsltList);
        return new ADBXMLStreamReaderImpl(EL_QNAME, propertyList.toArray(), null);
    }

}
