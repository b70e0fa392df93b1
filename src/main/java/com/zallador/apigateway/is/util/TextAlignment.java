package com.zallador.apigateway.is.util;

/**
 * Horizontal alignment of text within a table column.
 */

public enum TextAlignment 
{
    /**
     * PDFTableGenerator treats every value except ALIGN_RIGHT as left-aligned.
     */
    ALIGN_LEFT, ALIGN_RIGHT, ALIGN_CENTRE
    

}
