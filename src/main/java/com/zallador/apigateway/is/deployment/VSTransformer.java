package com.zallador.apigateway.is.deployment;

import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringUtils;

/*
 * Class that performs transformation of the VS XML using the configured XSL file. A noop if no XSL file is
 * available
 */
public class VSTransformer {
    public static final String CHAR_SET = "UTF-8";

    String xslFilePath;
    File xslFile;
    TransformerFactory transformerFactory;
    Transformer transformer;
    StreamSource source;
    StreamResult result;


    static final PGLoggingResources LOG_RES = new PGLoggingResources(VSTransformer.class,
        ILoggerProvider.LoggingFacility.CENTRASITE_DEPLOYMENT);

    /**
     * Initialization method
     */
    public void init() {
        // setXslFilePath must have been called before init.
        xslFile = new File(xslFilePath);

        // A path that is not a file on disk is resolved as a resource through BeanConfigUtil. A
        // lookup failure is logged, and any path that still does not exist leaves xslFile null,
        // which turns both transform methods into pass-throughs.
        if (!xslFile.exists()) {
            try {
                xslFilePath = BeanConfigUtil.getInstance().getResourceByPath(xslFilePath);
                xslFile = new File(xslFilePath);
            } catch (Exception e) {
                LOG_RES.logger().error("0030.0215", new Object[] { xslFilePath, e.getMessage() }, e);
            }
            /**
             * To be safe, set the file to null, if the xslFilePath does not exist in the XML file or if there is any
             * exception while looking it up.
             */
            if (!xslFile.exists()) {
                xslFile = null;
            }
        }
        transformerFactory = TransformerFactory.newInstance();
        // block external DTD resolution where the implementation supports it
        try {
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        } catch (IllegalArgumentException e) {
            // attribute not supported by this implementation
        }
    }

    /**
     * Actual transformer method.
     *
     * @param inXml The XML to transform
     * @return The transformed XML, or the input if no transformation was done
     */
    public String transform(String inXml) {
        String outXml = inXml;
        if (StringUtils.isNotEmpty(inXml) && xslFile != null) {
            // Existence is checked again on each call, since the file can disappear after init. A
            // missing file is logged and the input is returned unchanged.
            if (!xslFile.exists()) {
                LOG_RES.logger().error("0030.0221", xslFile.getAbsoluteFile().toString());
                return outXml;
            }

            // The XSL is read again and a new Transformer is built on every call, so edits to the
            // file take effect without calling init again.
            try (InputStream inputStr = new FileInputStream(xslFile);) {
                Source xslSrc = new StreamSource(inputStr);
                transformer = transformerFactory.newTransformer(xslSrc);

                // set pretty print options
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                // This is a namespaced output property. Under JAXP, an implementation that does
                // not recognise it need not throw, so the setting may be ignored.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The input string is encoded as UTF-8 bytes, and the result is decoded from UTF-8
                // at the end.
                source = new StreamSource(new ByteArrayInputStream(inXml.getBytes(CHAR_SET)));
                result = new StreamResult(baos);

                transformer.transform(source, result);
                outXml = baos.toString(CHAR_SET);
            } catch (Exception e) {
                // Any failure is logged together with the input XML, and the original string is
                // returned.
                LOG_RES.logger().error("0030.0216", new Object[] { e.getMessage(), inXml }, e);
            }
        }

        return outXml;
    }

    /**
     * A overloaded method used for transforming VSs.
     * 
     * @param inXml The XML stream to transform
     * @return The transformed XML stream, or the input if no transformation was done
     */
    public InputStream transform(InputStream inXml) {
        InputStream outXml = inXml;
        if (inXml != null && xslFile != null) {
            if (!xslFile.exists()) {
                LOG_RES.logger().error("0030.0221", xslFile.getAbsoluteFile().toString());
                return outXml;
            }
            try (InputStream inputStr = new FileInputStream(xslFile);) {
                Source xslSrc = new StreamSource(inputStr);
                transformer = transformerFactory.newTransformer(xslSrc);

                // set pretty print options
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                source = new StreamSource(inXml);
                result = new StreamResult(baos);

                transformer.transform(source, result);
                // The whole result is buffered in memory before it is handed back as a new stream.
                outXml = new ByteArrayInputStream(baos.toByteArray());
            } catch (Exception e) {
                // On failure the original stream object is returned rather than the transformed
                // one.
                LOG_RES.logger().error("0030.0216", new Object[] { e.getMessage(), inXml }, e);
            }
        }

        return outXml;
    }

    /**
     * @param xslFilePath the xslFilePath to set
     */
    public void setXslFilePath(String xslFilePath) {
        this.xslFilePath = xslFilePath;
    }

}
