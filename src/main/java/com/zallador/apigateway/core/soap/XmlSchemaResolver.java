/*
 * Returns an Axis2 service's schema mapping table. When the table is still null, it is built first
 * by printing the WSDL into a discarded buffer. Failures are logged as warnings, and the method
 * then returns whatever table the service holds, which may be null.
 */
package com.zallador.apigateway.core.soap;

import com.zallador.pg.common.LogUtils;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.service.Service;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.apache.axis2.AxisFault;
import org.apache.axis2.description.AxisService;
import org.apache.ws.commons.schema.XmlSchema;

public final class XmlSchemaResolver {
    private static final LogUtils log = new LogUtils(XmlSchemaResolver.class,
            ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

    private XmlSchemaResolver() {
    }

    /**
     * A null service gives null.
     */
    public static Map<String, XmlSchema> setupSchemaStructures(Service service) {
        if (service != null) {
            return setupSchemaStructures(service.getAxisService());
        }
        return null;
    }

    public static Map<String, XmlSchema> setupSchemaStructures(AxisService axisService) {
        // Printing happens only while the table is null, so a table that is already built is
        // reused.
        if (axisService != null && axisService.getSchemaMappingTable() == null) {
            try {
                // printing the WSDL fills the schema mapping table; the output itself is discarded
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                axisService.printWSDL(bs);
                return axisService.getSchemaMappingTable();
            } catch (AxisFault | RuntimeException e) {
                log.getLogger().warnString("XmlSchemaResolver: unexpected exception " + e);
            }
        }
        // Reached when the table already existed or the printing failed.
        return (axisService != null) ? axisService.getSchemaMappingTable() : null;
    }
}
