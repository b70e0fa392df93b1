/*
 * Wraps a list of ConfigurationSource objects and copies the list on both set and get, so callers
 * never hold the stored list itself. A null list passes through as null.
 */
package com.zallador.apigateway.config.models;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationSourceList {

    private List<ConfigurationSource> sources;

    /**
     * The copy is shallow: the elements are the same objects as in the stored list.
     */
    public List<ConfigurationSource> getSources() {
        if(sources != null) {
            return new ArrayList<>(sources);
        }

        return null;
    }

    public void setSources(List<ConfigurationSource> sources) {
        if(sources != null) {
            this.sources = new ArrayList<>(sources);
        } else {
            this.sources = null;
        }

    }

    @Override
    public String toString() {
        return "ConfigurationSourceList{" +
                "sources=" + sources +
                '}';
    }
}
