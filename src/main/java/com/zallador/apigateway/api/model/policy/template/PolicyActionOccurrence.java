package com.zallador.apigateway.api.model.policy.template;

import java.io.Serializable;

/**
 * This enum represents occurrence of policy action parameter param e.g if
 * param1 is a parameter and occurrence is set to 'multiple' then param1 can
 * be added multiples times in a policy definition.
 */
public enum PolicyActionOccurrence implements Serializable{
	/**
	 * Lowercase constants, so valueOf expects exactly "once" or "multiple".
	 */
	once,
	multiple
}
