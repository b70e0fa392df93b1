/*
 * Model that combines other models through allOf, anyOf and oneOf lists, plus parent, child and
 * interface links, a description and an example. Both constructors set its type to "composed", the
 * name that Model maps back to this class when JSON is read. It carries no properties of its own:
 * the properties getter returns null and the setter discards its argument. The list adders create
 * their list on the first call, so each list stays null until it is set or added to.
 */
package com.zallador.apigateway.api.model.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ComposedModel extends AbstractModel {

    private static final long serialVersionUID = 1L;
    private List<Model> allOf;
    private List<Model> anyOf;
    private List<Model> oneOf;


    private Model parent;
    private Model child;
    private List<Model> interfaces;
    private String description;
    private Object example;

    public ComposedModel() {
        super();
        setType("composed");
    }

    /**
     * Builds from a Swagger model by passing it to the superclass constructor and copying only its
     * example and description here. The allOf, anyOf, oneOf and link fields stay null.
     */
    @SuppressWarnings("unchecked")
    public ComposedModel(io.swagger.models.ComposedModel model) {
        super(model);

        this.example = model.getExample();
        this.description = model.getDescription();
        setType("composed");
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Map getProperties() {
        return null;
    }

    @SuppressWarnings("unused")
    public void setProperties(Map properties) {

    }

    @Override
    public Object getExample() {
        return example;
    }

    @Override
    public void setExample(Object example) {
        this.example = example;
    }

    public List<Model> getAllOf() {
        return allOf;
    }

    public void setAllOf(List<Model> allOf) {
        this.allOf = allOf;
    }

    /**
     * A null argument still creates an empty list but adds nothing, so addAllOf(null) turns a null
     * list into an empty one. addAnyOf and addOneOf behave the same way.
     */
    public void addAllOf(Model allOf) {
        if (this.allOf == null) {
            this.allOf = new ArrayList<>();
        }
        if (allOf != null) {
            this.allOf.add(allOf);
        }
    }

    public List<Model> getAnyOf() {
        return anyOf;
    }

    public void setAnyOf(List<Model> anyOf) {
        this.anyOf = anyOf;
    }

    public void addAnyOf(Model anyOf) {
        if (this.anyOf == null) {
            this.anyOf = new ArrayList<>();
        }
        if (anyOf != null) {
            this.anyOf.add(anyOf);
        }
    }


    public List<Model> getOneOf() {
        return oneOf;
    }

    public void setOneOf(List<Model> oneOf) {
        this.oneOf = oneOf;
    }

    public void addOneOf(Model oneOf) {
        if (this.oneOf == null) {
            this.oneOf = new ArrayList<>();
        }
        if (oneOf != null) {
            this.oneOf.add(oneOf);
        }
    }

    public Model getParent() {
        return parent;
    }

    public void setParent(Model model) {
        this.parent = model;
    }

    public Model getChild() {
        return child;
    }

    public void setChild(Model model) {
        this.child = model;
    }

    public List<Model> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(List<Model> interfaces) {
        this.interfaces = interfaces;
    }
}
