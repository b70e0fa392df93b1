/*
 * Template method that takes one DOM node and returns its child elements that carry an order
 * attribute, sorted by the integer value of that attribute. Children whose order is not an integer
 * sort ahead of all others, and the stable sort keeps equal values in document order. When no
 * child qualifies, an empty string is returned instead of a list.
 */
package com.zallador.apigateway.core.migration;

import freemarker.ext.dom.NodeModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PolicyActionSequencer implements TemplateMethodModelEx {
	private static final String ATTRIBUTE_ORDER = "order";

	@Override
	public Object exec(List arguments) throws TemplateModelException {

		List<Node> actionList = new ArrayList<>();
		// Any other argument count leaves the list empty, so the result is the empty string.
		if (arguments.size() == 1) {
			Node node = ((NodeModel) arguments.get(0)).getNode();
			NodeList nodes = node.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node cnode = nodes.item(i);
				// Text and comment nodes have null attributes, so they are skipped.
				if (isOrderAttributePresent((cnode))) {
					actionList.add(cnode);
				}
			}
		}
		if (!actionList.isEmpty()) {
			/**
			 * Sort actions based on their order attribute
			 */
			Collections.sort(actionList, new Comparator<Node>() {
				@Override
				public int compare(Node node1, Node node2) {
					Integer nodeOrderValue = getNodeOrderValue(node1);
					Integer nodeOrderValue1 = getNodeOrderValue(node2);
					// A node whose order value is missing or not an integer is ranked lower than
					// one with an integer value; two such nodes are ranked equal.
					if (nodeOrderValue == null || nodeOrderValue1 == null) {
						// Orders "2", "x", "1" come out as "x", "1", "2", since a null left side
						// gives 0 - 1 = -1.
						return (nodeOrderValue == null ? 0 : 1) - (nodeOrderValue1 == null ? 0 : 1);
					}
					return nodeOrderValue.compareTo(nodeOrderValue1);
				}

				private Integer getNodeOrderValue(Node node) {
					NamedNodeMap attributes = node.getAttributes();
					if (attributes != null && attributes.getNamedItem(ATTRIBUTE_ORDER) != null) {
						String value = attributes.getNamedItem(ATTRIBUTE_ORDER).getNodeValue();
						try {
							return Integer.valueOf(value);
						} catch (NumberFormatException e) {
							return null;
						}
					}
					return null;
				}
			});
			return actionList;
		}
		return "";
	}

	private boolean isOrderAttributePresent(Node node) {
		NamedNodeMap attributes = node.getAttributes();
		return (attributes != null && attributes.getNamedItem(ATTRIBUTE_ORDER) != null);
	}
}
