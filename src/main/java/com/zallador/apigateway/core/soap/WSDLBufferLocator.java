/*
 * Feeds in-memory WSDL text to a WSDL reader in place of URL lookups: the base document is
 * streamed from a string buffer, and each import is resolved against a collection of named
 * descriptors, whose content is streamed instead. Base and latest-import URIs are reported as
 * empty strings, and close does nothing.
 */
package com.zallador.apigateway.core.soap;

import com.zallador.apigateway.api.model.soap.ImportDescriptor;
import com.zallador.apigateway.core.utils.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import javax.wsdl.xml.WSDLLocator;

import org.xml.sax.InputSource;

public class WSDLBufferLocator implements WSDLLocator
{
  private StringBuilder wsdlBuffer;
  private Collection<ImportDescriptor> importDescriptors;
  /**
   * When set, an import also matches a descriptor named by the local name (last path segment) of
   * the import location.
   */
  private boolean matchLocalName;
    
  public WSDLBufferLocator(StringBuilder wsdlBuffer, Collection<ImportDescriptor> importDescriptors, boolean matchLocalName)
  {
    // Without this flag the field stays false, so only exact import names match.
    this(wsdlBuffer, importDescriptors);
    this.matchLocalName = matchLocalName;
  }

  public WSDLBufferLocator(StringBuilder wsdlBuffer, Collection<ImportDescriptor> importDescriptors)
  {
    this.wsdlBuffer = wsdlBuffer;
    // A null collection becomes an empty list, so the import loop needs no null check and every
    // import lookup returns null.
    this.importDescriptors = (importDescriptors != null) ? importDescriptors : new ArrayList<ImportDescriptor>();
  }
  
  public WSDLBufferLocator(StringBuilder wsdlBuffer)
  {
    this(wsdlBuffer, null);
  }
  
  @Override
  public InputSource getBaseInputSource() {
    
    InputSource is = null;
    
    try
    {
      // If building the stream throws IOException, the trace is printed and null is returned.
      InputStream inStream = FileUtils.getStreamFromBuffer(wsdlBuffer);
      is = new InputSource(inStream);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    
    return is;
  }

  @Override
  public String getBaseURI()
  {
    return "";
  }

  @Override
  public void close()
  {
  }

  @Override
  public InputSource getImportInputSource(String importingURL, String name)
  {
    InputSource is = null;
    
    try
    {
      
      // The loop has no break, so the last matching descriptor wins, and no match returns null.
      for (ImportDescriptor importDescriptor : importDescriptors)
      {
        // With the flag set, an import named "xsd/types.xsd" also matches a descriptor named
        // "types.xsd".
        if (importDescriptor.getName().equals(name)
            || (matchLocalName && importDescriptor.getName().equals(FileUtils.getLocalName(name))))
        {
          StringBuilder importContent = new StringBuilder(importDescriptor.getContent());
          InputStream inStream = FileUtils.getStreamFromBuffer(importContent);
          is = new InputSource(inStream);
        }
      }
      
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    
    return is;
  }

  @Override
  public String getLatestImportURI()
  {
    return "";
  }

}
