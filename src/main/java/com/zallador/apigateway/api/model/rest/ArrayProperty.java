/*
 * Array property whose type every constructor sets to "array". The static isType lets other
 * classes, such as the collection-format fallback of parameters, test a type string without an
 * instance.
 */
package com.zallador.apigateway.api.model.rest;

public class ArrayProperty extends AbstractProperty {
    public static final String TYPE = "array";
    private static final long serialVersionUID = 1L;

    protected Property items;
    protected Boolean uniqueItems;
    protected Integer maxItems;
    protected Integer minItems;

    public ArrayProperty() {
        this.type = TYPE;
    }

    public ArrayProperty(Property items) {
        this.type = TYPE;
        this.items = items;
    }

    /**
     * Copies the common fields and the bounds; the items are converted by the caller.
     */
    public ArrayProperty(io.swagger.models.properties.ArrayProperty property) {
        super(property);
        this.type = TYPE;
        if (property != null) {
            // Copied as is, so a Swagger FALSE survives here even though setUniqueItems would
            // store it as null.
            this.uniqueItems = property.getUniqueItems();
            this.maxItems = property.getMaxItems();
            this.minItems = property.getMinItems();
        }
    }

    public static boolean isType(String type) {
        return TYPE.equals(type);
    }

    public Property getItems() {
        return items;
    }

    public void setItems(Property items) {
        this.items = items;
    }

    public Boolean getUniqueItems() {
        return uniqueItems;
    }

    public void setUniqueItems(Boolean uniqueItems) {
        // Only true is kept: FALSE and null are both stored as null, so a value set through here
        // is either TRUE or absent.
        this.uniqueItems = Boolean.TRUE.equals(uniqueItems) ? Boolean.TRUE : null;
    }

    public Integer getMaxItems() {
        return maxItems;
    }

    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

    public Integer getMinItems() {
        return minItems;
    }

    public void setMinItems(Integer minItems) {
        this.minItems = minItems;
    }
}
