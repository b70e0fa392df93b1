package com.zallador.pg.pgmen.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of a metric accumulator: the policy key and the generation of the accumulator. Each
 * interval bumps the generation, so a new accumulator starts while the old one is reported.
 */
public class MacMapHashkey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final PolicyActionKey policyActionKey;
    private final int generation;

    public MacMapHashkey(PolicyActionKey policyActionKey, int generation) {
        this.policyActionKey = policyActionKey;
        this.generation = generation;
    }

    public PolicyActionKey getPolicyActionKey() {
        return policyActionKey;
    }

    public int getGeneration() {
        return generation;
    }

    /**
     * The key of the next generation.
     */
    public MacMapHashkey bumpMe() {
        return new MacMapHashkey(policyActionKey, generation + 1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MacMapHashkey)) {
            return false;
        }
        MacMapHashkey other = (MacMapHashkey) o;
        return generation == other.generation && Objects.equals(policyActionKey, other.policyActionKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(policyActionKey, generation);
    }

    @Override
    public String toString() {
        return policyActionKey + "@" + generation;
    }
}
