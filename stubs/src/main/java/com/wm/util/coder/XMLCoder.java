// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.util.coder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.wm.util.Values;

/** The host's document XML (root &lt;Values&gt;) to Values and back. */
public class XMLCoder extends Coder {

    private final boolean pretty;

    public XMLCoder(boolean pretty) {
        this.pretty = pretty;
    }

    @Override
    public String getContentType() {
        return "application/xml";
    }

    @Override
    public void encode(OutputStream os, Values data) throws IOException, InvalidDatatypeException {
        XmlValues.write(os, data, "Values", false);
    }

    @Override
    public Values decode(InputStream is) throws IOException, InvalidDatatypeException {
        return XmlValues.read(is);
    }
}
