/*
 * Maps an API document between pipeline cursor values and an APIDocument bean. convertToObject
 * reads the file name, display name and content, and either creates a new id when no resource id
 * is given or checks that the given id names a stored document. convertToIData writes the id and
 * the three fields back under their keys.
 */
package com.zallador.apigateway.is.converter;

import com.zallador.apigateway.api.model.APIDocument;
import com.zallador.apigateway.core.manager.APIDocumentManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class APIDocumentConverter extends AbstractConverter {
    public static final String BEAN_NAME = "apiDocumentConverter";
    public static final String FILE_NAME = "fileName";
    public static final String FILE_CONTENT = "fileContent";
    public static final String DISPLAY_NAME = "displayName";
    public static final String STR_ID = "id";

    @Override
    public Object convertToObject(IDataCursor docCursor) throws BadRequestException {
        APIDocument document = new APIDocument();
        String fileName = IDataUtil.getString(docCursor, FILE_NAME);
        String displayName = IDataUtil.getString(docCursor, DISPLAY_NAME);
        String fileContent = IDataUtil.getString(docCursor, FILE_CONTENT);
        // RESOURCE_ID is the inherited "$resourceID" key.
        String id = IDataUtil.getString(docCursor, RESOURCE_ID);
        // Example: with no "$resourceID" a fresh UUID string becomes the id; with "$resourceID"
        // set to an id the document manager cannot find, a BadRequestException is thrown.
        if (id == null) {
            id = PGUuidStringGenerator.generate();
            // The new id is also put under "id" in the cursor so later steps in the same pipeline
            // see it.
            IDataUtil.put(docCursor, STR_ID, id);
        } else {
            APIDocumentManager docManager = (APIDocumentManager) BeanConfigUtil.getInstance().getBean("apiDocumentManager");
            if(docManager.get(id) == null) {
                throw new BadRequestException("Incorrect doc Id");
            }
        }
        document.setId(id);
        document.setFileName(fileName);
        document.setFileContent(fileContent);
        document.setDisplayName(displayName);
        return document;
    }

    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) {
        // Any other object type fails this cast with ClassCastException.
        APIDocument doc = (APIDocument) object;
        IDataUtil.put(pipelineCursor, STR_ID, doc.getId());
        IDataUtil.put(pipelineCursor, FILE_NAME, doc.getFileName());
        IDataUtil.put(pipelineCursor, DISPLAY_NAME, doc.getDisplayName());
        IDataUtil.put(pipelineCursor, FILE_CONTENT, doc.getFileContent());
    }

    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
    }
}
