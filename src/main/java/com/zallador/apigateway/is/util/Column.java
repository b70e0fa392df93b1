/*
 * Holds a table column's mutable header name, width and alignment. The two-argument constructor
 * keeps left alignment, and the three-argument constructor calls it first and then replaces the
 * alignment.
 */
package com.zallador.apigateway.is.util;

/**
 * A column of a PDF table: header name, width in points and text alignment.
 */
public class Column {

    private String name;
    /**
     * The width is stored as given, with no check, so zero or negative values are accepted.
     */
    private float width;
    /**
     * Set at declaration so both constructors start from left alignment, but a null passed in
     * later replaces it.
     */
    private TextAlignment alignment = TextAlignment.ALIGN_LEFT;

    public Column(String name, float width) {
        this.name = name;
        this.width = width;
    }

    public Column(String name, float width, TextAlignment alignment) {
        this(name, width);
        this.alignment = alignment;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public TextAlignment getAlignment() {
        return alignment;
    }

    public void setAlignment(TextAlignment alignment) {
        this.alignment = alignment;
    }
}
