/*
 * Response to an update of an alias's service associations: the alias name, a set of service
 * names, and a status code and message held as plain strings. As in the matching input type,
 * ensureServiceNames creates the name set on first use, the HashSet removes duplicates, and
 * getServiceNames returns a copy. It extends nothing, so it keeps its own status fields and its
 * own NL separator. inspect lists the alias, then the names with their count, then the status.
 */
package com.zallador.apigateway.api.model.deployment.alias;

import com.zallador.pg.utils.CollectionUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AliasServiceAssociationUpdateResponse
{

    protected String aliasName;
    /**
     * Null until the first mutator or getter call; inspect treats whatever the helper check
     * rejects the same way.
     */
    protected Set<String> serviceNames;
    protected String statusCode;
    protected String statusMessage;


    public String getAliasName()
    {
        return aliasName;
    }


    public void setAliasName(final String inName)
    {
        aliasName = inName;
    }


    public Collection<String> getServiceNames()
    {
        ensureServiceNames();
        final HashSet<String> returnSet = new HashSet<String>();
        returnSet.addAll(serviceNames);
        return returnSet;
    }


    /**
     * Replaces the set outright, so a rejected argument clears all names; duplicates in the
     * argument collapse, and two entries of "x" store one name.
     */
    public void setServiceNames(final Collection<String> inList)
    {
        serviceNames = new HashSet<String>();
        if (neitherNullNorEmpty(inList))
        {
            serviceNames.addAll(inList);
        }
    }


    public void addServiceNames(final String... inNames)
    {
        ensureServiceNames();
        for (final String nextName : inNames)
        {
            if (neitherNullNorEmpty(nextName))
            {
                serviceNames.add(nextName);
            }
        }
    }


    /**
     * Empties the service-name set, creating it first so the call never touches a null field.
     */
    public void clearConsumerNames()
    {
        ensureServiceNames();
        serviceNames.clear();
    }


    public String getStatusCode()
    {
        return statusCode;
    }


    public void setStatusCode(final String inCode)
    {
        statusCode = inCode;
    }


    public String getStatusMessage()
    {
        return statusMessage;
    }


    public void setStatusMessage(final String inMessage)
    {
        statusMessage = inMessage;
    }


    /**
     * Read from the line.separator system property, so inspect output uses the platform's line
     * ending.
     */
    private static final String NL = System.getProperty("line.separator");


    public String inspect()
    {
        final StringBuilder buff = new StringBuilder("AliasServiceAssociationUpdateResponse:");
        buff.append(NL).append("...aliasName(").append(aliasName).append(")");
        // The helper check chooses between the counted list and the "...NO service names!" line.
        if (neitherNullNorEmpty(serviceNames))
        {
            buff.append(NL).append("...service names(").append(serviceNames.size()).append("):");
            for (final String nextName : serviceNames)
            {
                buff.append(NL).append("......").append(nextName).append(")");
            }
        }
        else
        {
            buff.append(NL).append("...NO service names!");
        }
        // Status lines always come last, after the alias and names, even when no names are
        // present.
        buff.append(NL).append("...statusCode(").append(statusCode).append(")");
        buff.append(NL).append("...statusMsg(").append(statusMessage).append(")");
        return buff.toString();
    }


    private void ensureServiceNames()
    {
        if (serviceNames == null)
        {
            serviceNames = new HashSet<String>();
        }
    }


    private static boolean neitherNullNorEmpty(final Collection<?> inCollection)
    {
        return (CollectionUtils.neitherNullNorEmpty(inCollection));
    }


    private static boolean neitherNullNorEmpty(final String inString)
    {
        return (CollectionUtils.neitherNullNorEmpty(inString));
    }
}
