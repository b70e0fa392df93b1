/*
 * Models an array schema whose type both constructors set to "array", holding the item property,
 * named properties, an example and item-count bounds. The converting constructor copies only what
 * maps one-to-one from a Swagger model. The rest is filled through the setters.
 */
package com.zallador.apigateway.api.model.rest;

import java.util.Map;

public class ArrayModel extends AbstractModel {
    private static final long serialVersionUID = 1L;
    public static final String TYPE = "array";

    private String description;
    private Property items;
    private Map<String, Property> properties;
    private Object example;
    private Integer minItems;
    private Integer maxItems;

    public ArrayModel() {
        setType(TYPE);
    }

    /**
     * Copies the common fields and the description of a Swagger model; items, properties and the
     * bounds are converted by the caller.
     */
    public ArrayModel(io.swagger.models.Model model) {
        super(model);
        // Set after super(model) so the type is "array" regardless of what the superclass
        // constructor stored.
        setType(TYPE);
        // A null model leaves description and example null instead of failing on the getter calls.
        if (model != null) {
            this.description = model.getDescription();
            this.example = model.getExample();
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Property getItems() {
        return items;
    }

    public void setItems(Property items) {
        this.items = items;
    }

    public Map<String, Property> getProperties() {
        return properties;
    }

    @SuppressWarnings("unchecked")
    public void setProperties(Map properties) {
        this.properties = properties;
    }

    public Object getExample() {
        return example;
    }

    public void setExample(Object example) {
        this.example = example;
    }

    public Integer getMinItems() {
        return minItems;
    }

    public void setMinItems(Integer minItems) {
        this.minItems = minItems;
    }

    public Integer getMaxItems() {
        return maxItems;
    }

    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }
}
