/*
 * Plain mutable holder for table settings; each setter stores the value or reference it is given,
 * and getters return it unchanged. Three members are derived from the columns list rather than
 * stored: the total width, the column count and the array of column names. Because that list is
 * kept by reference, changes a caller makes to it show up in later calls to those three methods.
 */
package com.zallador.apigateway.is.util;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;

import java.util.List;

/**
 * The layout and content of a table drawn by PDFTableGenerator: page, margins, fonts, columns,
 * rows, and the heading text, heading rows and logo above it. Built with TableBuilder.
 */
public class Table {

    private PDRectangle pageSize;
    private boolean landscape;
    private float margin;
    private float height;
    private float cellMargin;
    private float rowHeight;
    private PDFont textFont;
    private PDFont headerFont;
    private float fontSize;
    /**
     * Boxed, so it stays null until set, unlike the float fields, which default to 0.
     */
    private Integer numberOfRows;
    private List<Column> columns;
    /**
     * Kept as the same array the caller passed in, so later edits to that array change this
     * table's content.
     */
    private String[][] content;
    private String headingText;
    private List<String> headingRows;
    private String resourcePathForLogo;

    /** The total width of the columns. */
    public float getWidth() {
        // An empty column list gives 0, and a null list throws NullPointerException. For example,
        // columns 100 and 50.5 wide give 150.5.
        float width = 0;
        for (Column column : columns) {
            width += column.getWidth();
        }
        return width;
    }

    public int getNumberOfColumns() {
        // Throws NullPointerException when no column list has been set.
        return columns.size();
    }

    public String[] getColumnsNamesAsArray() {
        // A new array on each call, with names in list order so index i matches column i. For
        // example, columns "Id" and "Name" give ["Id", "Name"], and an empty list gives an empty
        // array.
        String[] names = new String[columns.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = columns.get(i).getName();
        }
        return names;
    }

    public PDRectangle getPageSize() {
        return pageSize;
    }

    public void setPageSize(PDRectangle pageSize) {
        this.pageSize = pageSize;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    public float getMargin() {
        return margin;
    }

    public void setMargin(float margin) {
        this.margin = margin;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getCellMargin() {
        return cellMargin;
    }

    public void setCellMargin(float cellMargin) {
        this.cellMargin = cellMargin;
    }

    public float getRowHeight() {
        return rowHeight;
    }

    public void setRowHeight(float rowHeight) {
        this.rowHeight = rowHeight;
    }

    public PDFont getTextFont() {
        return textFont;
    }

    public void setTextFont(PDFont textFont) {
        this.textFont = textFont;
    }

    public PDFont getHeaderFont() {
        return headerFont;
    }

    public void setHeaderFont(PDFont headerFont) {
        this.headerFont = headerFont;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public Integer getNumberOfRows() {
        return numberOfRows;
    }

    public void setNumberOfRows(Integer numberOfRows) {
        this.numberOfRows = numberOfRows;
    }

    /**
     * The same list that was set, so adding or removing columns here changes the width, count and
     * names computed later.
     */
    public List<Column> getColumns() {
        return columns;
    }

    public void setColumns(List<Column> columns) {
        this.columns = columns;
    }

    public String[][] getContent() {
        return content;
    }

    public void setContent(String[][] content) {
        this.content = content;
    }

    public String getHeadingText() {
        return headingText;
    }

    public void setHeadingText(String headingText) {
        this.headingText = headingText;
    }

    public List<String> getHeadingRows() {
        return headingRows;
    }

    /**
     * Stored as the given list reference, not a copy.
     */
    public void setHeadingRows(List<String> headingRows) {
        this.headingRows = headingRows;
    }

    public String getResourcePathForLogo() {
        return resourcePathForLogo;
    }

    public void setResourcePathForLogo(String resourcePathForLogo) {
        this.resourcePathForLogo = resourcePathForLogo;
    }
}
