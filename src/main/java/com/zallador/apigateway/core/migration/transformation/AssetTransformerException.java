/*
 * Marks a stop that a template asks for during payload transformation. The constructors only pass
 * their arguments on to TemplateModelException, and exec turns the template's arguments into the
 * message of the exception it throws.
 */
package com.zallador.apigateway.core.migration.transformation;

import freemarker.core.Environment;
import freemarker.core._ErrorDescriptionBuilder;
import freemarker.ext.dom.NodeModel;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateNumberModel;

import java.util.List;

import org.w3c.dom.Node;

/**
 * Acts both as the exception and as a template method. A template that calls it stops the
 * transformation, and AssetTransformer rethrows it instead of logging it.
 */
public class AssetTransformerException extends TemplateModelException implements TemplateMethodModelEx {

    public AssetTransformerException() {
    }

    public AssetTransformerException(String description) {
        super(description);
    }

    public AssetTransformerException(Exception cause) {
        super(cause);
    }

    public AssetTransformerException(Throwable cause) {
        super(cause);
    }

    public AssetTransformerException(String description, Exception cause) {
        super(description, cause);
    }

    public AssetTransformerException(String description, Throwable cause) {
        super(description, cause);
    }

    public AssetTransformerException(Throwable cause, Environment env, String description, boolean preventAmbiguity) {
        super(cause, env, description, preventAmbiguity);
    }

    public AssetTransformerException(Throwable cause, Environment env, _ErrorDescriptionBuilder descriptionBuilder, boolean preventAmbiguity) {
        super(cause, env, descriptionBuilder, preventAmbiguity);
    }

    /**
     * exec never returns a value, because every call ends by throwing, so a template can only use
     * it to abort.
     */
    @Override
    public Object exec(List arguments) throws TemplateModelException {
        StringBuilder buf = new StringBuilder();
        for (Object arg : arguments) {
            // XML node arguments add their text content, not their markup.
            if (arg instanceof NodeModel) {
                Node node = ((NodeModel) arg).getNode();
                buf.append(node.getTextContent());
            } else if (arg instanceof TemplateNumberModel) {
                buf.append(((TemplateNumberModel) arg).getAsNumber());
            } else if (arg instanceof TemplateBooleanModel) {
                buf.append(((TemplateBooleanModel) arg).getAsBoolean());
            } else {
                // Any argument that is not a node, number or boolean is read as a plain string
                // scalar.
                SimpleScalar scalar = (SimpleScalar) arg;
                buf.append(scalar.getAsString());
            }
        }
        // Arguments are joined with no separator, so "Unsupported mode: " and 3 give "Unsupported
        // mode: 3".
        String message = buf.toString();
        // Throwing here ends template processing, and AssetTransformer's convert loops pass this
        // type on to their caller unchanged.
        throw new AssetTransformerException(message);

    }
}
