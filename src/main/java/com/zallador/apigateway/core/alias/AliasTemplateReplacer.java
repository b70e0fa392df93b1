package com.zallador.apigateway.core.alias;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.pg.alias.IAliasReplaceable;

/**
 * Replaces templates of alias type T inside objects of type E.
 */
public interface AliasTemplateReplacer<E extends IAliasReplaceable, T extends Alias> {
	/**
	 * Replace template with alias value in given object.
	 *
	 * @param object
	 * @param alias
	 */
	void replaceTemplate(E object, T alias);
}
