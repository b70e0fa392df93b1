/*
 * Looks up the tags used within assets. The GET handler reads the optional searchTags and size
 * inputs, asks the reverseMapManager bean for matching tags, clears the pipeline and has the
 * tagsConverter bean write the result back through the same cursor. POST and PUT return without
 * action and DELETE returns 0. Both collaborators are fetched from the bean registry on each call.
 */
package com.zallador.apigateway.is.rest.resource.handler.tags;

import com.zallador.apigateway.core.manager.ReverseMapManager;
import com.zallador.apigateway.is.converter.TagsConverter;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.List;

/**
 * This is the service that can be used to get the tags used within assets.
 * 
 */

public class TagsResourceHandler implements IResourceHandler {
    public static final String BEAN_NAME = "tagsResourceHandler";

    @Override
    public void handlePostRequest(IData pipeline) throws Exception {
    }

    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
    }

    @Override
    public void handleGetRequest(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        try {
        String searchTags = IDataUtil.getString(pipelineCursor, "searchTags");
        String sizeStr = IDataUtil.getString(pipelineCursor, "size");
        // Stays 0 when size is absent or empty. For example, "25" becomes 25, "abc" ends in a
        // BadRequestException, and a negative value such as "-5" parses and is passed on
        // unchanged.
        int size = 0;
        if (CollectionUtils.neitherNullNorEmpty(sizeStr)) {
            try {
                size = Integer.parseInt(sizeStr);
            } catch (NumberFormatException numEx) {
                throw new BadRequestException("Size should be valid number");
            }

        }
        List<String> tags = this.getReverseMapManager().getTags(searchTags, size);
        // Clearing before conversion leaves only the converted tags in the pipeline, dropping the
        // searchTags and size inputs.
        Service.doInvoke("pub.flow", "clearPipeline", pipeline);
        getTagsConverter().convertToIDataArray(tags.toArray(new String[0]), pipelineCursor);
        } finally {
            // Runs on every exit, including the BadRequestException path.
            pipelineCursor.destroy();
        }
    }

    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        return 0;
    }

    private ReverseMapManager getReverseMapManager() {
        return (ReverseMapManager) BeanConfigUtil.getInstance().getBean("reverseMapManager");
    }

    private TagsConverter getTagsConverter() {
        return (TagsConverter) BeanConfigUtil.getInstance().getBean("tagsConverter");
    }
}
