package com.zallador.pg.policy;

/**
 * How a runtime policy action is represented internally: by a Synapse mediator or by a Rampart
 * (WS-Security) policy.
 */
public enum PolicyDelegatorTypes {
    SYNAPSE("synapse"), RAMPART("rampart");

    private final String name;

    PolicyDelegatorTypes(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean equalsName(String otherName) {
        return name.equalsIgnoreCase(otherName);
    }

    /**
     * Returns the constant whose name matches, ignoring case, or null when none does.
     */
    public static PolicyDelegatorTypes getEnum(String name) {
        for (PolicyDelegatorTypes type : values()) {
            if (type.equalsName(name)) {
                return type;
            }
        }
        return null;
    }
}
