/*
 * Static helpers that read WSDL port names. The names come either from a PGService's SOAP API
 * definition or from raw WSDL text.
 */
package com.zallador.apigateway.runtime.provider.service.soap;

import com.zallador.apigateway.api.model.API;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.pg.common.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

/**
 * The Class PGServiceUtil.
 */
public class PGServiceUtil
{
    /**
     * The private constructor stops instances from being created; every method is static.
     */
    private PGServiceUtil()
    {
    }

    /**
     * Gets the port names.
     *
     * @param pgService the pg service
     * @return the port names
     */
    public static List<String> getPortNames(final PGService pgService)
    {
        // Definitions that are not SOAPAPI get the empty list created here.
        List<String> ports = new ArrayList<String>();
        API api = pgService.getGatewayAPI().getApiDefinition();
        if (api instanceof SOAPAPI)
        {
            ports = getPortNames(((SOAPAPI) api).getWsdl());
        }
        return ports;
    }

    /**
     * Gets the port names.
     *
     * @param wsdlContent the wsdl content
     * @return the port names
     */
    @SuppressWarnings("unchecked")
    public static List<String> getPortNames(final String wsdlContent)
    {
        List<String> portNames = new ArrayList<String>();
        try
        {
            OMElement omElem = CommonUtils.createOMElement(wsdlContent);
            // Matches by local name only, so any namespace prefix is accepted. Only service
            // elements that are direct children of the root are scanned, and only port elements
            // directly under each service.
            Iterator<OMElement> iterSrv = omElem.getChildrenWithLocalName("service");
            while (iterSrv.hasNext())
            {
                OMElement srvElem = iterSrv.next();
                Iterator<OMElement> iterPort = srvElem.getChildrenWithLocalName("port");
                while (iterPort.hasNext())
                {
                    OMElement portElem = iterPort.next();
                    // Reads the unqualified name attribute. A port without one adds null to the
                    // list.
                    String portName = portElem.getAttributeValue(new QName(null, "name"));
                    portNames.add(portName);
                }
            }
        }
        catch (Exception e)
        {
        }
        // If parsing or traversal throws, the scan stops and the names gathered up to that point
        // are returned, which may be an empty list.
        return portNames;
    }


}
