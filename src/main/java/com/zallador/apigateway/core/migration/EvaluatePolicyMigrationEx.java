/*
 * A FreeMarker template method that always fails. It joins the text of its node arguments into a
 * policy name and throws a TemplateModelException saying the 'Do not Identify' consumer option is
 * unsupported for that policy, which stops the template run.
 */
package com.zallador.apigateway.core.migration;

import freemarker.ext.dom.NodeModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

import org.w3c.dom.Node;

public class EvaluatePolicyMigrationEx implements TemplateMethodModelEx {

    @Override
    public Object exec(List arguments) throws TemplateModelException {
        StringBuilder buf = new StringBuilder();
        for (Object arg : arguments) {
            Node node = ((NodeModel) arg).getNode();
            buf.append(node.getTextContent());
        }

        String variableName = buf.toString();
        throw new TemplateModelException("API Gateway doesn't support 'Identify Consumer' -> 'Do not Identify' for " + variableName + " policy. Modify the value and publish again.");
    }
}
