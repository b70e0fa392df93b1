/*
 * Contract for version-specific metadata analyzers: analyze builds the container model, and the
 * two property methods read one entity type passed in as an untyped library object.
 */
package com.zallador.apigateway.core.odata.parser;

import com.zallador.apigateway.core.odata.edm.EdmEntityContainerData;
import com.zallador.apigateway.core.odata.edm.EdmNavigationPropertyData;

import java.util.List;

public interface IAnalyzer {

	public EdmEntityContainerData analyze() throws Exception;

	public List<EdmNavigationPropertyData> getNavigationProperties(Object originalEdmEntityType);

	public List<String> getSimpleProperties(Object originalEdmEntityType);

}
