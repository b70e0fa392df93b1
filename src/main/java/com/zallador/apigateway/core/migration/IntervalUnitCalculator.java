/*
 * Template method that names the unit for an interval in minutes, using the same divisibility
 * tests as IntervalCalculator so the two results together describe one interval. The argument node
 * texts are joined and truncated to an int.
 */
package com.zallador.apigateway.core.migration;

import freemarker.ext.dom.NodeModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

import org.w3c.dom.Node;

/**
 * Determines the largest whole unit of an interval given in minutes.
 *
 */
public class IntervalUnitCalculator implements TemplateMethodModelEx {
    @Override
    public Object exec(List arguments) throws TemplateModelException {
        StringBuilder buf = new StringBuilder();
        for (Object arg: arguments) {
            Node node = ((NodeModel) arg).getNode();
            buf.append(node.getTextContent());
        }
        int interval = new Double(buf.toString()).intValue();
        // Zero or negative intervals skip the tests and keep "minutes".
        String unit = "minutes";
        if (interval > 0) {
            // For example, 20160 yields "weeks", 120 yields "hours" and 90 yields "minutes".
            if (interval % 10080 == 0) {
                // Weeks
                unit = "weeks";
            } else if (interval % 1440 == 0) {
                // Days
                unit = "days";
            } else if (interval % 60 == 0) {
                // Hours
                unit = "hours";
            } else {
                // Minutes
                unit = "minutes";
            }
        }
        return unit;
    }
}
