/*
 * Model form of a GraphQL list literal, holding its element values in order and converting them to
 * and from graphql-java's ArrayValue.
 */
package com.zallador.apigateway.api.model.graphql;

import graphql.language.ArrayValue;
import graphql.language.Value;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class GqlArrayValue extends GqlAbstractNode implements GqlValue {

    private static final long serialVersionUID = -2681516496463929621L;

    @ApiModelProperty("List of values")
    private List<GqlValue> values = new ArrayList<>();

    public GqlArrayValue() {

    }

    public GqlArrayValue(List<GqlValue> values, List<GqlComment> comments) {
        super(comments);
        // Copies the given elements into the field's own list instead of keeping the caller's
        // list.
        this.values.addAll(values);
    }

    public List<GqlValue> getValues() {
        return values;
    }

    public void setValues(List<GqlValue> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return "GqlArrayValue{" +
                "values=" + values +
                ", comments=" + comments +
                '}';
    }

    @Override
    public ArrayValue eject(GqlModelEjector.Options options) {
        // Each element ejects through its own class and is cast to Value, keeping element order.
        List<Value> newValues = values.stream().map(value -> (Value) value.eject(options)).collect(Collectors.toList());

        return ArrayValue.newArrayValue()
                .values(newValues)
                .comments(ejectComments(options))
                .build();
    }

    @Override
    public void inject(Object object) {
        if (!(object instanceof ArrayValue)) return;
        ArrayValue guest = (ArrayValue) object;
        injectComments(guest);
        // Elements are appended to the current list; any element whose kind injectValue cannot map
        // comes back null and is skipped.
        guest.getValues().forEach(value -> {
            GqlValue gqlValue = injectValue(value);
            if (gqlValue != null)
                values.add(gqlValue);
        });
    }
}
