package com.zallador.pg.rest2soap.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * The shape of a WSDL message: its wrapper element, the elements directly inside it, and all the
 * elements (at any depth) of binary (base64 or hex) type.
 */
public class PGSchemaUnwrapperResult {

    private QName operationQName;

    private final List<QName> partsList = new ArrayList<QName>();

    private final List<QName> allBinaryElements = new ArrayList<QName>();

    public QName getOperationQName() {
        return operationQName;
    }

    public void setOperationQName(QName operationQName) {
        this.operationQName = operationQName;
    }

    public List<QName> getPartsList() {
        return partsList;
    }

    public List<QName> getAllBinaryElements() {
        return allBinaryElements;
    }
}
