// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.lang.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 * A parsed XML document as the server's XML services pass it around.
 */
public class Document {

    private final org.w3c.dom.Document dom;

    public Document(org.w3c.dom.Document dom) {
        this.dom = dom;
    }

    /** The namespace declarations of the root element: prefix ("" for the default) to URI. */
    public IData getNamespaces() {
        IData namespaces = IDataFactory.create();
        IDataCursor cursor = namespaces.getCursor();
        Element root = dom == null ? null : dom.getDocumentElement();
        if (root != null) {
            NamedNodeMap attributes = root.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr attr = (Attr) attributes.item(i);
                String name = attr.getName();
                if ("xmlns".equals(name)) {
                    cursor.insertAfter("", attr.getValue());
                } else if (name.startsWith("xmlns:")) {
                    cursor.insertAfter(name.substring(6), attr.getValue());
                }
            }
        }
        cursor.destroy();
        return namespaces;
    }
}
