/*
 * A bean whose children are other beans, emitted in the order they were added; subclasses supply
 * the element name and attributes.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors;

import java.util.ArrayList;
import java.util.List;

public abstract class GatewayADBList extends GatewayADBBean
{

	private List<GatewayADBBean> children = new ArrayList<>();

	public void addBean(GatewayADBBean bean)
	{

		children.add(bean);
	}

	@Override
	public Object[] getElementPropertyList()
	{

		// Each child contributes a QName and bean pair, with the name taken from the child's own
		// getQName.
		ArrayList propertyList = new ArrayList();
		for (GatewayADBBean bean : children)
		{

			propertyList.add(bean.getQName());
			propertyList.add(bean);
		}
		return propertyList.toArray();
	}
}
