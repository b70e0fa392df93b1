/*
 * Converts an xsltTransformation policy action into an XMLStreamReader. Both getXMLStreamReader
 * overloads pass their child parameters to getReader. getReader collects the "xsltDocument"
 * children and then the "xsltAliasSelector" children, validates each group, and wraps both groups,
 * documents first, in one XSLTList under an xsltTransformation element. Validation Base64-decodes
 * each entry's "document" content, writes it to a temp file and checks it as XML. Malformed Base64
 * or a failed check throws BadRequestException before any reader is built.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.RuntimePolicyUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.utils.reader.ADBXMLStreamReaderImpl;

public class XSLTTransformationPolicyActionConvertor extends AbstractOMElementConvertor {

	public static final String BEAN_NAME = "xsltPolicyActionConvertor";
	/**
	 * Serves as the converter identifier and also as the local name of the root element built in
	 * getReader.
	 */
	private static final String IDENTIFIER = "xsltTransformation";
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			  .getLoggingResources(XSLTTransformationPolicyActionConvertor.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public XMLStreamReader getXMLStreamReader(PolicyActionParameter action) throws BadRequestException{
		// get parameters
		List<PolicyActionParameter> childParameters = action.getParameters();

		return getReader(childParameters);
	}

	@Override
	public XMLStreamReader getXMLStreamReader(PolicyAction input) throws BadRequestException {
		List<PolicyActionParameter> childParameters = input.getParameters();

		return getReader(childParameters);
	}

	private void validateXSLT(List<PolicyActionParameter> childParameters) throws BadRequestException {
		for (PolicyActionParameter policyActionParameter : childParameters) {
			// Each parameter's "document" child holds the Base64 text that is checked here.
			List<String> documentList = ConvertorHelper.getPolicyParameterValue("document", policyActionParameter.getParameters());
			String encodedFileContent = ConvertorHelper.getValue(documentList);
			// Malformed Base64 makes the decoder throw IllegalArgumentException, which is rethrown
			// as a BadRequestException.
			byte[] barr;
			try {
				barr = Base64.getDecoder().decode(encodedFileContent);
			} catch (IllegalArgumentException e) {
				throw new BadRequestException(e.getMessage(), e);
			}
			String decodedString = null;
			try {
				// Java requires every platform to support UTF-8, so this checked exception is only
				// logged and not rethrown.
				decodedString = new String(barr, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			  LOG_RES.logger().errorStackTrace("Unable to decode file content", e);
			}
			// The content goes to disk because validateXMLSchema takes a file path.
			String filePath = BaseUtils.createTempFolder() + "temp.xml";
			BaseUtils.writeToFile(filePath, decodedString);
			// removed before its folder, which is removed at exit
			new File(filePath).deleteOnExit();
			try {
				// Any exception from the check becomes a BadRequestException that carries the
				// original message, and the remaining entries are not checked.
				RuntimePolicyUtils.validateXMLSchema(null, filePath);
			} catch (Exception e) {
				throw new BadRequestException(e.getMessage(), e);
			}
		}
	}

	private XMLStreamReader getReader(List<PolicyActionParameter> parameters) throws BadRequestException {
		// Passed to XSLTList unchanged, so every XSLT bean, including the alias selectors, is
		// built with isAlias false.
		boolean isAlias = false;

		QName EL_QNAME = new QName("http://ws.apache.org/ns/synapse", IDENTIFIER);
		List<PolicyActionParameter> xsltDocumentsParameters = new ArrayList<>();

		List<PolicyActionParameter> xsltDocuments = ConvertorHelper.getAllPolicyParametersByID("xsltDocument", parameters);
		// Validation runs before anything is added to the list, so one bad document rejects the
		// whole action.
		validateXSLT(xsltDocuments);
		xsltDocumentsParameters.addAll(xsltDocuments);

		List<PolicyActionParameter> xsltAliases = ConvertorHelper.getAllPolicyParametersByID("xsltAliasSelector", parameters);
		validateXSLT(xsltAliases);
		xsltDocumentsParameters.addAll(xsltAliases);

		XSLTList xsltList = new XSLTList(xsltDocumentsParameters, isAlias);
		ArrayList<Object> propertyList = new ArrayList<>();
		propertyList.add(xsltList.getQName());
		propertyList.add(xsltList);

		// The third argument is the attribute array, so passing null gives the root element no
		// attributes.
		return new ADBXMLStreamReaderImpl(EL_QNAME, propertyList.toArray(), null);
	}
}
