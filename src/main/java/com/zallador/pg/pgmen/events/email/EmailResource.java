/*
 * Holds one mail attachment in final fields: its file name, its content type and a
 * javax.activation DataSource that supplies the content. The DataSource is kept by reference and
 * is not read here.
 */
package com.zallador.pg.pgmen.events.email;

import javax.activation.DataSource;

/**
 * A file attached to a mail: its name, content type and content.
 */
public class EmailResource {

    private final String resourceName;
    private final ResourceContentTypes contentType;
    private final DataSource dataSource;

    public EmailResource(String resourceName, ResourceContentTypes contentType, DataSource dataSource) {
        this.resourceName = resourceName;
        this.contentType = contentType;
        this.dataSource = dataSource;
    }

    public String getResourceName() {
        return resourceName;
    }

    public ResourceContentTypes getContentType() {
        return contentType;
    }

    public DataSource getDataSource() {
        return dataSource;
    }
}
