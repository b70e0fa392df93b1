/*
 * A FreeMarker template method that turns each DOM node argument into a string, joins them in
 * argument order and returns the result as Base64. The text is encoded to bytes with the gateway's
 * configured charset before encoding.
 */
package com.zallador.apigateway.core.migration;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.Utils;

import freemarker.ext.dom.NodeModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.List;

import org.w3c.dom.Node;

public class Base64Encoder implements TemplateMethodModelEx {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(Base64Encoder.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    @Override
    public Object exec(List arguments) throws TemplateModelException {
        LOG_RES.logger().trace("0003.8888", "Arguments - " + arguments);

        StringBuilder buf = new StringBuilder();
        for (Object arg : arguments) {
            // Each argument must be a NodeModel, and any other template value fails this cast.
            Node node = ((NodeModel) arg).getNode();
            buf.append(PolicyMigrationUtility.nodeToString(node));
        }

        LOG_RES.logger().trace("0003.8888", buf.toString());

        try {

            // The charset name comes from Utils at call time, so the same nodes can encode
            // differently if that setting changes.
            return Base64.getEncoder().encodeToString(buf.toString().getBytes(Utils.getAPIGatewayCharsetEncoding()));

        } catch (UnsupportedEncodingException e) {
            LOG_RES.logger().error("0003.9999", e.getMessage());
            // Wrapping the error in a TemplateModelException lets FreeMarker report the failure as
            // a template error.
            throw new TemplateModelException(e);
        }
    }
}
