/*
 * Serializable model of one allowed value for a policy action parameter, pairing the value with
 * its localized display names. Equality and hashing look only at value, so two instances with the
 * same value but different names are equal.
 */
package com.zallador.apigateway.api.model.policy.template;

import com.zallador.apigateway.api.model.InternationalizedString;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

@ApiModel(value = "PossibleValue", description = "For policy action parameter we can define the list of possible values.")
public class PossibleValue implements Serializable {

    @ApiModelProperty(name = "names", value = "Descriptive name for the value")
    private List<InternationalizedString> names;

    @ApiModelProperty(name = "value", value = "value that need to be used when providing value for the respective policy action parameter")
    private String value;

    public List<InternationalizedString> getNames() {
        return names;
    }

    public void setNames(List<InternationalizedString> names) {
        this.names = names;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object object) {
        
        if (object == null)
            return false;
        // Requires the exact same class; a subclass on either side falls through to Object's
        // identity check.
        if (object.getClass() == this.getClass())
            return Objects.equals(this.value, ((PossibleValue) object).getValue());
        return super.equals(object);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: only value counts, and a null value hashes to 0.
        return Objects.hashCode(value);
    }
}
