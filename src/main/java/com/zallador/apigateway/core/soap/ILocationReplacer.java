package com.zallador.apigateway.core.soap;

/**
 * Gives the new value of an import location in a WSDL or schema.
 */
public interface ILocationReplacer {

    /**
     * @param attributeName the attribute holding the location: "location" (WSDL import) or
     *                      "schemaLocation" (schema import or include)
     * @param locationContent the current location
     * @return the location to write instead (the current one to keep it)
     */
    String replace(String attributeName, String locationContent);
}
