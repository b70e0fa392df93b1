/*
 * Collects the fields shared by portal objects: a localized name, short and long descriptions, an
 * id and a UUID key. Each setter returns the same builder, so calls can be chained. The String
 * overloads wrap the text in an I18NString with a single English entry and then call the
 * I18NString setters. Subclasses read the protected fields when they build their own objects.
 */
package com.zallador.apigateway.acdl.base.builder;

import com.zallador.apigateway.model.api.I18NString;
import com.zallador.apigateway.model.api.StatusCode;

import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

public class AbstractBuilder {

    protected I18NString name;

    protected I18NString shortDescription;

    protected I18NString longDescription;

    protected String id;

    protected UUID centraSiteKey;

    public AbstractBuilder()
    {

    }

    public AbstractBuilder withName(I18NString name)
    {
        this.name = name;
        return this;
    }
    
    public AbstractBuilder withName(String name)
    {
        return withName(createI18NString(name));
    }
    
    public AbstractBuilder withLongDescription(String desc)
    {
        return withLongDescription(createI18NString(desc));
    }

    public AbstractBuilder withShortDescription(String desc)
    {
        return withShortDescription(createI18NString(desc));
    }

    /**
     * Collections.singletonMap gives an immutable one-entry map, so the result holds exactly one
     * English value, which may be null if name is null.
     */
    public static I18NString createI18NString(String name) {
        I18NString i18NString = new I18NString();
        i18NString.setLocalStrings(Collections.singletonMap(Locale.ENGLISH, name));
        return i18NString;
    }

    public AbstractBuilder withShortDescription(I18NString shortDescription)
    {
        this.shortDescription = shortDescription;
        return this;
    }

    public AbstractBuilder withLongDescription(I18NString longDescription)
    {
        this.longDescription = longDescription;
        return this;
    }

    public AbstractBuilder withKey(String key)
    {
        // A malformed string makes UUID.fromString throw IllegalArgumentException, and the
        // previously set key stays in place.
        this.centraSiteKey = UUID.fromString(key);
        return this;
    }

    public StatusCode createStatusCode()
    {
        // withKey must have been called first, because the key is turned into text with toString
        // and a null key throws NullPointerException.
        return new StatusCode(null, this.name, this.shortDescription, this.longDescription, this.centraSiteKey.toString(), null, null);
    }
}
