/*
 * Fills one Table through chained setters, each forwarding to the matching Table setter and
 * returning the builder. Only twelve of the Table's fields can be set here; the heading text,
 * heading rows and logo path must be set on the built Table.
 */
package com.zallador.apigateway.is.util;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;

import java.util.List;

/**
 * Fluent builder of a Table; each setter returns this.
 */
public class TableBuilder {

    /**
     * Created once per builder, so every setter call affects this same instance.
     */
    private final Table table = new Table();

    public TableBuilder setCellMargin(float cellMargin) {
        table.setCellMargin(cellMargin);
        return this;
    }

    public TableBuilder setColumns(List<Column> columns) {
        table.setColumns(columns);
        return this;
    }

    public TableBuilder setContent(String[][] content) {
        table.setContent(content);
        return this;
    }

    public TableBuilder setHeight(float height) {
        table.setHeight(height);
        return this;
    }

    public TableBuilder setNumberOfRows(Integer numberOfRows) {
        table.setNumberOfRows(numberOfRows);
        return this;
    }

    public TableBuilder setRowHeight(float rowHeight) {
        table.setRowHeight(rowHeight);
        return this;
    }

    public TableBuilder setMargin(float margin) {
        table.setMargin(margin);
        return this;
    }

    public TableBuilder setPageSize(PDRectangle pageSize) {
        table.setPageSize(pageSize);
        return this;
    }

    public TableBuilder setLandscape(boolean landscape) {
        table.setLandscape(landscape);
        return this;
    }

    public TableBuilder setTextFont(PDFont textFont) {
        table.setTextFont(textFont);
        return this;
    }

    public TableBuilder setHeaderFont(PDFont headerFont) {
        table.setHeaderFont(headerFont);
        return this;
    }

    public TableBuilder setFontSize(float fontSize) {
        table.setFontSize(fontSize);
        return this;
    }

    /**
     * Returns that same instance rather than a copy, so calling build twice gives one object, and
     * setters used after build still change it.
     */
    public Table build() {
        return table;
    }
}
