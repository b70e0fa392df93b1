/*
 * Property typed "file".
 */
package com.zallador.apigateway.api.model.rest;

public class FileProperty extends AbstractProperty {
    public static final String TYPE_FILE = "file";
    private static final long serialVersionUID = -9117267701365350145L;

    public FileProperty() {
        super();
        this.type = TYPE_FILE;
    }

    /**
     * Case-insensitive, so "File" and "FILE" give true, and null gives false without calling
     * toLowerCase.
     */
    public static boolean isType(String type) {
        return type != null && TYPE_FILE.equals(type.toLowerCase());
    }
}
