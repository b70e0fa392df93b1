package com.zallador.apigateway.api.model.soap;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.pg.service.Service;

import java.io.Serializable;
import java.util.Collection;

/**
 * The <code>SOAPModel</code> provides the operations for
 *  {@link SOAPService} generation and WSDL modification.
 */
public interface SOAPModel extends Serializable {

	/**
	 * Generate a set of {@link SOAPService} object instances from a given WSDL.
	 *
	 * @param wsdl the content of a WSDL
	 *
	 * @return the set of {@link SOAPService}s generated from the input WSDL
	 */
	public Collection<SOAPService> generate (String wsdl) throws Exception;

	/**
	 * Generate a set of {@link SOAPService} object instances from a given WSDL.
	 *
	 * @param wsdl the (root) WSDL
	 * @return the set of {@link SOAPService}s generated from the input WSDL
	 *
	 * @throws Exception if the generation of the internal SOAP model definition failed.
	 */
	public Collection<SOAPService> generate (StringBuilder wsdl) throws Exception;

	/**
	 * Generate a set of {@link SOAPService} object instances from a given WSDL.
	 *
	 * @param wsdl the (root) WSDL
	 * @param importDescriptors the resources imported by the WSDL
	 *
	 * @return the set of {@link SOAPService}s generated from the root WSDL
	 * 	and its imported resources
	 *
	 * @throws Exception if the generation of the internal SOAP model definition failed.
	 */
	public Collection<SOAPService> generate (StringBuilder wsdl, Collection<ImportDescriptor> importDescriptors) throws Exception;

	/**
	 * Create a new WSDL document with the provided changes.
	 * @param wsdl
	 * @param actions
	 *
	 * @return the newly created WSDL document
	 *
	 * @throws Exception if the WSDL could not be updated
	 */
	public String update (StringBuilder wsdl, WSDLUpdateActions actions) throws Exception;

	public String update (StringBuilder wsdl, WSDLUpdateActions actions, Collection<ImportDescriptor> importDescriptors) throws Exception;

	public String adaptImportReferences(String content, String apiId, String axisServiceId);

	public String adaptImportReferences(String content, GatewayAPI api, Service service);

}
