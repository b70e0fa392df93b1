/*
 * Template method that turns an interval in minutes into its count in the largest unit that
 * divides it evenly: weeks (10080), days (1440), hours (60), or else minutes. It joins the text of
 * every argument node, truncates the parsed number to an int, and returns 0 for zero or negative
 * input.
 */
package com.zallador.apigateway.core.migration;

import freemarker.ext.dom.NodeModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

import org.w3c.dom.Node;

/**
 * Converts an interval given in minutes to its value in the largest whole unit.
 *
 */
public class IntervalCalculator implements TemplateMethodModelEx {
    @Override
    public Object exec(List arguments) throws TemplateModelException {
        StringBuilder buf = new StringBuilder();
        for (Object arg: arguments) {
            Node node = ((NodeModel) arg).getNode();
            buf.append(node.getTextContent());
        }
        int interval = new Double(buf.toString()).intValue();
        int calculatedInterval = 0;
        if (interval > 0) {
            // Tests run from the largest unit down, so 2880 fails the week test, passes the day
            // test and gives 2.
            if (interval % 10080 == 0) {
                // Weeks
                calculatedInterval = interval / 10080;
            } else if (interval % 1440 == 0) {
                // Days
                calculatedInterval = interval / 1440;
            } else if (interval % 60 == 0) {
                // Hours
                calculatedInterval = interval / 60;
            } else {
                // Minutes
                calculatedInterval = interval;
            }
        }
        return calculatedInterval;
    }
}
