/*
 * Model form of a single GraphQL comment, holding only its text and converting it to and from
 * graphql-java's Comment.
 */
package com.zallador.apigateway.api.model.graphql;

import graphql.language.Comment;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

public class GqlComment implements GqlModelEjector, GqlModelInjector, Serializable {

    private static final long serialVersionUID = -6810325234315639460L;

    @ApiModelProperty("Comment value")
    private String content;

    public GqlComment() {
    }

    public GqlComment(String content) {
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
        return "GqlComment{" +
                "content='" + content + '\'' +
                '}';
    }

    @Override
    public Comment eject(GqlModelEjector.Options options) {
        // The ejected comment has no source location; only the text is carried over.
        return new Comment(content, null);
    }

    @Override
    public void inject(Object object) {
        // Objects other than Comment leave the content untouched.
        if (!(object instanceof Comment)) return;
        Comment guest = (Comment) object;
        setContent(guest.getContent());
    }
}
