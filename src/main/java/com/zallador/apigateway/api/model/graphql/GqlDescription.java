/*
 * Model form of a GraphQL description string, converting its text to and from graphql-java's
 * Description.
 */
package com.zallador.apigateway.api.model.graphql;

import graphql.language.Description;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

public class GqlDescription implements GqlModelEjector, GqlModelInjector, Serializable {

    private static final long serialVersionUID = 2184235163390122446L;

    @ApiModelProperty("Description value")
    private String content;

    public GqlDescription() {

    }

    public GqlDescription(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "GqlDescription{" +
                "content='" + content + '\'' +
                '}';
    }

    @Override
    public graphql.language.Description eject(GqlModelEjector.Options options) {
        // Rebuilt with no source location and the multi-line flag set to false, whatever form the
        // source description had.
        return new graphql.language.Description(content, null, false);
    }

    @Override
    public void inject(Object object) {
        // Non-Description input is ignored; otherwise only the text is copied, so the source's
        // multi-line flag is not kept.
        if (!(object instanceof Description)) return;
        Description guest = (Description) object;
        setContent(guest.getContent());
    }
}
