// Stand-in for the host server's OAuth configuration class (not served by any registry): only the members this project calls.
package com.zallador.is.oauth.config;

import java.io.Serializable;

import com.zallador.util.IDataMap;

/** An OAuth scope: a name, a description and the values (resource patterns) it grants. */
public class Scope implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private String[] values;
    private boolean update;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    /** Reads "name", "description" and "values" from the document. */
    public void setMap(IDataMap map) {
        this.name = map.getAsString("name");
        this.description = map.getAsString("description");
        this.values = map.getAsStringArray("values");
    }
}
