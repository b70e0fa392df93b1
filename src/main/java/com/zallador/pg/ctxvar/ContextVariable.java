/*
 * A serializable record of one context variable: its qualified name, schema type, read-only flag
 * and value. ContextVariableManager keeps these records by name in each message's variable map.
 */
package com.zallador.pg.ctxvar;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * A context variable declared for one message: its name, schema type, read-only flag and value.
 */
public class ContextVariable implements Serializable {

    private static final long serialVersionUID = 1L;

    private QName name;

    private String type;

    private boolean readOnly;

    /**
     * Typed as Serializable so the variable, value included, can be serialized along with it.
     */
    private Serializable value;

    /**
     * Leaves every field null or false until the setters fill them in.
     */
    public ContextVariable() {
    }

    public ContextVariable(QName name, String type, boolean readOnly, Serializable value) {
        this.name = name;
        this.type = type;
        this.readOnly = readOnly;
        this.value = value;
    }

    public QName getName() {
        return name;
    }

    public void setName(QName name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * The flag is not enforced here, since any setter may still change the fields.
     * ContextVariableManager checks it before it replaces or changes a value.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public Serializable getValue() {
        return value;
    }

    public void setValue(Serializable value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Example: name {urn:x}id, type "string", read-only, value 5 prints "{urn:x}id(string,
        // read-only)=5", where QName.toString gives the {namespace}local form.
        return name + "(" + type + (readOnly ? ", read-only" : "") + ")=" + value;
    }
}
