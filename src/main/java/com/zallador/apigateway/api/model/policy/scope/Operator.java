/*
 * Lists the comparison operators a scope attribute can use, each paired with the camel-case name
 * used in its text form.
 */
package com.zallador.apigateway.api.model.policy.scope;

public enum Operator {

	
	EQUALS("equals"), CONTAINS("contains"), NOT_CONTAINS("notContains"), STARTS_WITH("startsWith"), NOT_STARTS_WITH("notStartsWith"),
	LESS_THAN("lessThan"), GREATER_THAN("greaterThan"), ENDS_WITH("endsWith"),NOT_EQUALS("notEquals");
	
	
	private final String displayName;
	private Operator(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Compares case-sensitively with the display name, so notEquals matches NOT_EQUALS but
	 * NotEquals does not; null gives false.
	 */
	public boolean equalsName(String otherName) {
        return otherName == null ? false : getDisplayName().equals(otherName);
    }

	public String getDisplayName() {
		return displayName;
	}


}
