/*
 * Template method that joins the text of its argument nodes into a variable name and always throws
 * a TemplateModelException naming it, so template rendering stops there.
 */
package com.zallador.apigateway.core.migration;

import freemarker.ext.dom.NodeModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

import org.w3c.dom.Node;

/**
 * Throws an exception for an unsupported predefined context variable.
 *
 */

public class LogException implements TemplateMethodModelEx {

	@Override
	public Object exec(List arguments) throws TemplateModelException {
		StringBuilder buf = new StringBuilder();
		for (Object arg : arguments) {
			Node node = ((NodeModel) arg).getNode();
			buf.append(node.getTextContent());
		}
		String variableName = buf.toString();
		// Nothing is returned, so the template output is never completed.
		throw new TemplateModelException(
				"API Gateway doesn't support " + variableName + " in PredefinedContext Variable. Remove the variable and publish again.");
	}
}
