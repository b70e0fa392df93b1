/*
 * Renders a list of table descriptions into one in-memory PDF with PDFBox. generatePDF creates the
 * document, and drawTable splits each table's rows into page-sized slices. For each slice it adds
 * a page, opens a content stream on it and calls drawCurrentPage. That method draws the header,
 * the grid, the column headers, the row slice and the footer, in that order, then closes the
 * stream. Every Y coordinate is a PDF baseline measured upward, so each step moves the cursor down
 * by subtracting row heights.
 */
package com.zallador.apigateway.is.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDJpeg;

public class PDFTableGenerator {
	
	   public ByteArrayOutputStream generatePDF(List<Table> table) throws IOException, COSVisitorException 
	   {
		   		PDDocument doc = null;
		 	    ByteArrayOutputStream stream = null;
		 	    try 

	 	    {   
	 	    	doc = new PDDocument();
	 	    	stream = new ByteArrayOutputStream();
	 	        drawTable(doc, table);
	 	        // The document is written into the byte stream before the finally block closes it,
	 	        // so the returned stream already holds the complete PDF bytes.
	 	        doc.save(stream);
	 	    } 
	 	    finally 
	 	    {
	 	        if (doc != null) 
	 	        {
	 	            doc.close();
	 	        }
		 	        
	 	    }
	 	    return stream;
	   
	   }

	    public void drawTable(PDDocument doc, List<Table> tables) throws IOException 
	    {
	    	  	
	        
	        // A null or empty list adds no pages, so the saved document has no pages at all.
	        if (tables == null || (tables != null && tables.isEmpty()) )
	        {
	        	
	        }
	        else
	        {
	        	for(int i = 0; i<tables.size(); i++)
	        	{
	        		
	        		  
	        			// Calculate pagination
				        Integer rowsPerPage = (int) Math.floor((tables.get(i).getHeight()) / tables.get(i).getRowHeight()) - 10; //Additional 10 rows of space for headers
				        // The row count is converted to float so the division is not truncated.
				        // For example, height 600 and row height 15 give floor(40) - 10 = 30 rows
				        // per page, and 75 rows then give ceil(2.5) = 3 pages.
				        Integer numberOfPages = (int) Math.ceil(tables.get(i).getNumberOfRows().floatValue() / rowsPerPage);
				
				
				        // Generate each page, get the content and draw it
				        for (int pageCount = 0; pageCount < numberOfPages; pageCount++) 
				        {
				        	 // The page is added to the document before its content stream is
				        	 // opened. Each page gets its own stream, which drawCurrentPage
				        	 // closes.
				        	 PDPage page = generatePage(doc, tables.get(i));
				 	        PDPageContentStream contentStream = generateContentStream(doc, page, tables.get(i));
				 	        
				 	       String[][] currentPageContent = getContentForCurrentPage(tables.get(i), rowsPerPage, pageCount);
				 	  			 	        
				 	        drawCurrentPage(tables.get(i), currentPageContent, doc, contentStream);
				        } 
	        		}
	        	}
	    }

	    private void drawCurrentPage(Table table, String[][] currentPageContent, PDDocument document, PDPageContentStream contentStream) throws IOException 
	    {
	    	
	        
	        // In landscape the page is rotated, so the media box width is the vertical extent and
	        // the table starts one margin below it.
	        float tableTopY = table.isLandscape() ? table.getPageSize().getWidth() - table.getMargin() : table.getPageSize().getHeight() - table.getMargin();
	        float nextTextX = table.getMargin() + table.getCellMargin();
	        
	        // writeHeader returns the baseline of its last line; one more row height separates the
	        // header block from the grid's top line.
	        tableTopY = writeHeader(document, contentStream, nextTextX, tableTopY, table) - table.getRowHeight();
	        
	        // Draws grid and borders
	        drawTableGrid(table, currentPageContent, contentStream, tableTopY);
	
	        // Position cursor to start drawing content
	        float nextTextY = tableTopY - (table.getRowHeight() / 2) -  (( table.getTextFont().getFontDescriptor().getFontBoundingBox().getHeight() / 1000 * table.getFontSize()) / 4);
	
	        // Write column headers
	        writeContentLine(table.getColumnsNamesAsArray(), contentStream, nextTextX, nextTextY, table, true);
	        // Drops two row heights past the column-header row, matching the double-height header
	        // band that drawTableGrid leaves below the top line.
	        nextTextY -= (table.getRowHeight() * 2 );
	        nextTextX = table.getMargin() + table.getCellMargin();
	
	        // Write content
	        for (int i = 0; i < currentPageContent.length; i++) 
	        {
	            writeContentLine(currentPageContent[i], contentStream, nextTextX, nextTextY, table, false);
	            nextTextY -= table.getRowHeight();
	            // X is reset to the left cell edge for each row, because writeContentLine only
	            // advances its own copy.
	            nextTextX = table.getMargin() + table.getCellMargin();
	        }
	      
	        writeFooter(contentStream, table);
	
	        contentStream.close();
	    }
	    
	    private void writeFooter(PDPageContentStream contentStream, Table table) throws IOException 
	    {
	        float nextTextX = table.getMargin() + table.getCellMargin();
	        // The footer sits one margin above the page's lower-left Y, independent of how many
	        // rows were drawn.
	        float nextTextY = table.getPageSize().getLowerLeftY() + table.getMargin();
	        
	        String text = "Copyright 2016 - 2018 Example Vendor, Sample Town, Example Country and/or Example Vendor Inc., Other Town, and/or its subsidiaries and/or its affiliates and/or their licensors";
	        
	        contentStream.setNonStrokingColor(102, 102, 102);
	
	        contentStream.setFont(table.getTextFont(), table.getFontSize());
	        
	        contentStream.beginText();
	        
	        contentStream.moveTextPositionByAmount(nextTextX, nextTextY);
	        // The footer text is drawn in grey, in the body font and size, on a single line with
	        // no wrapping.
	        contentStream.drawString((!text.isEmpty()) ? text  : "");
	        contentStream.endText();
	
	    }

	    private float writeHeader(PDDocument document, PDPageContentStream contentStream, float nextTextX, float nextTextY, Table table) throws IOException 
	    {
	        
	        // getting logo image
	        if((table.getResourcePathForLogo()!= null && !table.getResourcePathForLogo().isEmpty()))
	        {
	        	// The logo is read from the class path as a JPEG and drawn at a fixed 150 by 33
	        	// points, with its top edge at the current Y.
	        	PDJpeg logo = new PDJpeg(document, this.getClass().getClassLoader().getResourceAsStream(table.getResourcePathForLogo()));
	        
		        float imageWidth = 150;
		        float imageHeight = 33;
		                
		        contentStream.drawXObject(logo, nextTextX, nextTextY - imageHeight, imageWidth, imageHeight);
		        
		        String headingText = table.getHeadingText();
		        if(!(headingText==null || headingText.isEmpty()))
		        {
		        	float headingFontSize = 20.0f;
		        	contentStream.setFont(table.getHeaderFont(), headingFontSize);
		        	contentStream.setNonStrokingColor(23,118,191);
	
		        	float pageContentWidth =  table.isLandscape()? table.getPageSize().getHeight() : table.getPageSize().getWidth();
	
		        	// Glyph widths come in 1/1000 units and are scaled by the 20-point heading
		        	// size. The height is taken from the first byte of the heading only.
		        	float headingTextWidth = table.getHeaderFont().getStringWidth(headingText) / 1000 * headingFontSize;
		        	float headingTextHeight = table.getHeaderFont().getFontHeight(headingText.getBytes(), 0, 1) / 1000 * headingFontSize;
	
		        	// Centres the heading across the page's horizontal extent, which is the media
		        	// box height in landscape, so it ignores the margins.
		        	float headingStartX = (pageContentWidth/2) - (headingTextWidth/2) ;
		        	// The heading baseline is lifted by its text height from the bottom of the
		        	// logo band, so the heading lines up with the lower part of the logo.
		        	float headingStartY = nextTextY - imageHeight + headingTextHeight ;
	
		        	contentStream.beginText();
		        	contentStream.moveTextPositionByAmount(headingStartX, headingStartY);
		        	contentStream.drawString(headingText);
		        	contentStream.endText();
		        }
		
		        // Only the logo branch moves the cursor by the image height; the text branch below
		        // moves it by one row height instead.
		        nextTextY -= imageHeight;
	        }
	        else
	        {
	        	// Without a logo path, two fixed text lines are drawn one row apart in the header
	        	// font at the table font size plus 2.
	        	String text = "WEBMETHODS";
		        contentStream.setFont(table.getHeaderFont(), table.getFontSize() + 2);
		        contentStream.setNonStrokingColor(23,118,191);
		        contentStream.beginText();
		        contentStream.moveTextPositionByAmount(nextTextX, nextTextY);
		        contentStream.drawString((text != null && !text.isEmpty()) ? text  : "");
		        contentStream.endText();
		
		        nextTextY -= table.getRowHeight();
		
		        text = "API Gateway";
		        contentStream.beginText();
		        contentStream.moveTextPositionByAmount(nextTextX, nextTextY);
		        contentStream.drawString(text);
		        contentStream.endText();
	        }
	
	        contentStream.setFont(table.getHeaderFont(), table.getFontSize() + 2);
	        contentStream.setNonStrokingColor(102,102,102);
	        
	        // Each heading row goes one row height below the previous one, so the returned Y is
	        // the baseline of the last heading row.
	        if(!(table.getHeadingRows() == null || table.getHeadingRows().isEmpty()))
	        {
	        	
		        for(int i = 0; i< table.getHeadingRows().size(); i++)
		        {
		        	contentStream.beginText();
		        	nextTextY -= table.getRowHeight();
		        	contentStream.moveTextPositionByAmount(nextTextX, nextTextY);
		        	contentStream.drawString(table.getHeadingRows().get(i));
		        	contentStream.endText();
		        }
	        }
	        
	        return nextTextY;
	    }

	    
	    
	    private void writeContentLine(String[] lineContent, PDPageContentStream contentStream, float nextTextX, float nextTextY, Table table, boolean isHeader) throws IOException 
	    {
	        // lineContent and the column list must each hold at least getNumberOfColumns()
	        // entries, or indexing fails.
	        for (int i = 0; i < table.getNumberOfColumns(); i++) 
	        {
	            Column column = table.getColumns().get(i);
	           
	            // In body rows the first two columns use the text font in a distinct colour.
	            // Header cells use the header font, and the remaining body columns use the text
	            // font in grey.
	            if(!isHeader && (i == 0 || i ==1))
	            {
	            	
	            	contentStream.setFont(table.getTextFont(), table.getFontSize());
		            contentStream.setNonStrokingColor(8,153,204);
	            }
	            else if(isHeader)
	            {
	            	contentStream.setFont(table.getHeaderFont(), table.getFontSize());
	            	contentStream.setNonStrokingColor(102,102,102);
	            }
	            else if(!isHeader && i != 0)
	            {
	            	contentStream.setFont(table.getTextFont(), table.getFontSize());
	            	contentStream.setNonStrokingColor(102,102,102);
	            }
	           
	            String text = lineContent[i];
	
	            contentStream.beginText();
	            
	            // Only column headers wrap; body cell text is always drawn on one line, even when
	            // it is wider than its column.
	            if(isHeader && column.getWidth() < computeWidthForText(table, text))
	            {
	            	float fontHeight = table.getHeaderFont().getFontDescriptor().getFontBoundingBox().getHeight() / 1000 * table.getFontSize();
	            	// Sets the text leading to the font height plus 2 points, so each T* operator
	            	// starts the next wrapped piece that far below the previous one.
	            	contentStream.appendRawCommands(fontHeight + 2 + " TL\n");
	            	contentStream.moveTextPositionByAmount(nextTextX, nextTextY);
	            	String[] split = splitTextAccordingToWidth(table, column.getWidth(), text);
	            	for (int j = 0; j < split.length; j++) 
		            {
		                contentStream.drawString(split[j]);
		                if (j < split.length - 1) 
		                {
		                   contentStream.appendRawCommands("T*\n");
		                }
		            }
	            	
	            }
	            else if(column.getAlignment() == TextAlignment.ALIGN_RIGHT)
	            {
	            	float textWidth = (table.getTextFont().getStringWidth((text != null) ? text : "") / 1000 ) * table.getFontSize();
	            	// Right-aligns inside the column. For example, with the cell starting at x 40,
	            	// width 100, a text width of 37.4 rounded to 37 and a cell margin of 5, the
	            	// text starts at 40 + 100 - 37 - 10 = 93.
	            	contentStream.moveTextPositionByAmount(nextTextX + (column.getWidth() - Math.round(textWidth) - table.getCellMargin()*2), nextTextY);
		            contentStream.drawString((text != null) ? text : "");
		            contentStream.moveTextPositionByAmount(nextTextX, nextTextY);
	            }
	            else
	            {
		            contentStream.moveTextPositionByAmount(nextTextX, nextTextY);
		            contentStream.drawString((text != null) ? text : "");
	            }
	
	            contentStream.endText();
	            // The cursor always advances by the full column width, whatever the alignment or
	            // wrapping.
	            nextTextX += column.getWidth();
	        }
	    }
	    
	    /**
	     * Text containing a space is wrapped greedily by words. Otherwise it is wrapped character
	     * by character, and each piece keeps growing until adding one more piece would exceed
	     * allowedWidth.
	     */
	    private String[] splitTextAccordingToWidth(Table table, float allowedWidth, String text) throws IOException 
	    {
	        
	        List<String> splitStringList = new ArrayList<String>();
	        StringBuilder splitString = new StringBuilder(text.length());
	        
	        if (text.contains(" ")) 
	        {
	            String[] split = text.split(" ");
	            
	            float afterAppend ;
	            String textBeforeAppend ;
	            for (int i = 0; i < split.length; i++) 
	            {
	            	
	            	textBeforeAppend = splitString.toString();
	                splitString.append(' ').append(split[i]);
	                
	                afterAppend = computeWidthForText(table, splitString.toString());
	                
	                // A line is emitted only when something came before it, so a single word wider
	                // than allowedWidth stays whole on its own line.
	                if (afterAppend > allowedWidth && textBeforeAppend.length() > 0) 
	                {
	                   
	                	splitStringList.add(textBeforeAppend);
	                    
	                    splitString = new StringBuilder(text.length());
	                    splitString.append(split[i]);
	                    
	                }
	            }
	        } 
	        else 
	        {
	            for (int i = 0; i < text.length(); i++) 
	            {
	                splitString.append(text.charAt(i));
	                if (computeWidthForText(table, splitString.toString()) > allowedWidth) 
	                {
	                    // The character that overflowed is dropped from the emitted piece and
	                    // starts the next one. For example, "ABCD" with room for three letters
	                    // gives "ABC" and "D".
	                    splitStringList.add(splitString.substring(0, splitString.length() - 1));
	                    splitString = new StringBuilder(text.length());
	                    splitString.append(text.charAt(i));
	                }
	            }
	        }
	        
	        // Flushes whatever is left after the loop; without this the last line would be lost.
	        if (splitString.length() > 0) 
	        {
	            splitStringList.add(splitString.toString());
	        }
	        
	        return splitStringList.toArray(new String[splitStringList.size()]);
	        
	    }

	    private float computeWidthForText(Table table, String text) throws IOException
	    {
	        // Always measures with the header font, which matches how header cells are drawn. For
	        // example, 5000 glyph units at size 10 give 50 points.
	        return ((table.getHeaderFont().getStringWidth(text) / 1000 ) * table.getFontSize());
	    }

	    private void drawTableGrid(Table table, String[][] currentPageContent, PDPageContentStream contentStream, float tableTopY) throws IOException 
	    {
	        
	        contentStream.setStrokingColor(228,227,227);
	
	        // Draw row lines
	        float nextY = tableTopY;
	        contentStream.drawLine(table.getMargin(), nextY, table.getMargin() + table.getWidth(), nextY);
	        // The first row line is the table top; the next line is two row heights lower, which
	        // forms the column-header band.
	        nextY -= table.getRowHeight()*2;
	        
	        //creating border after header
	        
	        for (int i = 0; i <= currentPageContent.length; i++) 
	        {
	            // Draws content.length + 1 lines. With 3 rows they fall at top - 2h, -3h, -4h and
	            // -5h, and the last one is the bottom border.
	            contentStream.drawLine(table.getMargin(), nextY, table.getMargin() + table.getWidth(), nextY);
	            nextY -= table.getRowHeight();
	        }
	
	        // Draw column lines
	        final float tableYLength = (table.getRowHeight()*2) + table.getRowHeight() * currentPageContent.length;
	        // With 3 rows the vertical lines run from the top down to top - 5h, which meets the
	        // last horizontal line.
	        final float tableBottomY = tableTopY - tableYLength;
	        float nextX = table.getMargin();
	        
	        for (int i = 0; i < table.getNumberOfColumns(); i++) 
	        {
	            contentStream.drawLine(nextX, tableTopY, nextX, tableBottomY);
	            nextX += table.getColumns().get(i).getWidth();
	        }
	        
	        // The closing right border goes at the sum of all column widths, so the table has
	        // numberOfColumns + 1 vertical lines.
	        contentStream.drawLine(nextX, tableTopY, nextX, tableBottomY);
	        
	    }

	    private String[][] getContentForCurrentPage(Table table, Integer rowsPerPage, int pageCount) 
	    {
	        
	        int startRange = (pageCount ) * rowsPerPage;
	        // Slices are [page * rowsPerPage, that + rowsPerPage). With 30 rows per page and 75
	        // rows, page 2 gives 60 to 90, which is clamped to 75, so that page holds 15 rows.
	        int endRange = (pageCount) * rowsPerPage + rowsPerPage;
	       	        
	        if (endRange > table.getNumberOfRows()) 
	        {
	            endRange = table.getNumberOfRows();
	        }
	        
	        // The copy is shallow, so the returned row arrays are the table's own arrays.
	        return Arrays.copyOfRange(table.getContent(), startRange, endRange);
	    }

	    private PDPage generatePage(PDDocument doc, Table table) 
	    {
	        PDPage page = new PDPage();
	        page.setMediaBox(table.getPageSize());
	        // The media box is not swapped for landscape. The 90-degree rotation turns the page,
	        // and generateContentStream rotates the drawing coordinates to match.
	        page.setRotation(table.isLandscape() ? 90 : 0);
	        doc.addPage(page);
	        return page;
	    }

	    private PDPageContentStream generateContentStream(PDDocument doc, PDPage page, Table table) throws IOException 
	    {
	        // With append and compress both false, the stream replaces the page's content and is
	        // written uncompressed.
	        PDPageContentStream contentStream = new PDPageContentStream(doc, page, false, false);
	        
	        if (table.isLandscape()) 
	        {
	            // The matrix maps a drawing point (x, y) to (width - y, x) on the page. Text laid
	            // out left to right in user space then reads upright once the page's 90-degree
	            // rotation is applied.
	            contentStream.concatenate2CTM(0, 1, -1, 0, table.getPageSize().getWidth(), 0);
	        }
	        
	        // Sets a default font so that text operations have a font even before the header or
	        // cell code sets its own.
	        contentStream.setFont(table.getTextFont(), table.getFontSize());
	        return contentStream;
	    }

	}
