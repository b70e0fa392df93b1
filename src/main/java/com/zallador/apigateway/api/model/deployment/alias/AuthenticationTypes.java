/*
 * Enum of authentication kinds mapped for JAXB, each constant tied to the string used in XML and
 * returned by value().
 */
package com.zallador.apigateway.api.model.deployment.alias;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AuthenticationTypes")
@XmlEnum
public enum AuthenticationTypes
{

    @XmlEnumValue("httpAuthentication")
    HTTP_AUTH("httpAuthentication"),
    @XmlEnumValue("ntlmAuthentication")
    NTLM_AUTH("ntlmAuthentication"),
    @XmlEnumValue("oauth2Authentication")
    OAUTH2_AUTH("oauth2Authentication"),
    @XmlEnumValue("kerberosOutboundAuthentication")
    KERBEROS_OUTBOUND_AUTH("kerberosOutboundAuthentication");
    
    private final String value;

    AuthenticationTypes(String v)
    {
        value = v;
    }

    public String value()
    {
        return value;
    }

    /**
     * Scans the constants in order and compares with a case-sensitive equals, so
     * "ntlmAuthentication" gives NTLM_AUTH. An unknown or null argument matches nothing and raises
     * IllegalArgumentException with that argument as its message.
     */
    public static AuthenticationTypes fromValue(String v)
    {
        for (AuthenticationTypes c : AuthenticationTypes.values())
        {
            if (c.value.equals(v))
            {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
