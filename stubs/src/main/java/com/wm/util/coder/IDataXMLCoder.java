// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.util.coder;

import java.io.IOException;
import java.io.InputStream;

import com.wm.data.IData;

/** The host's IData XML (root &lt;IDataXMLCoder&gt; holding one &lt;record&gt;) to IData and back. */
public class IDataXMLCoder {

    public IData decode(InputStream is) throws IOException, InvalidDatatypeException {
        try (InputStream in = is) {
            return XmlValues.read(in);
        }
    }
}
