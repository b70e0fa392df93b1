/*
 * Input that associates one alias with a set of service names and a modification timestamp.
 * ensureServiceNames creates the name set the first time it is needed, so getServiceNames,
 * addServiceNames and clearServiceNames work even before setServiceNames is called. Names are held
 * in a HashSet, so duplicates collapse and iteration order is not fixed. The getter hands out a
 * copy, so callers cannot change the internal set. inspect renders the alias, date and names for
 * diagnostics.
 */
package com.zallador.apigateway.api.model.deployment.alias;

import com.zallador.pg.utils.CollectionUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

public class AliasServiceAssociationUpdateInput
{
    protected String aliasName;
    /**
     * Null until the first mutator or getter call; inspect prints the "NO service names" line when
     * the helper check rejects it.
     */
    protected Set<String> serviceNames;
    protected XMLGregorianCalendar modified;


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
     * Always discards the previous set, so an argument rejected by the helper check leaves an
     * empty set. A list of "a", "a", "b" yields a set of size 2.
     */
    public void setServiceNames(final Collection<String> inList)
    {
        serviceNames = new HashSet<String>();
        if (neitherNullNorEmpty(inList))
        {
            serviceNames.addAll(inList);
        }
    }


    /**
     * Adds to the existing names, and each argument failing the string check is skipped on its
     * own, so one bad entry does not stop the rest.
     */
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


    public void clearServiceNames()
    {
        ensureServiceNames();
        serviceNames.clear();
    }


    public XMLGregorianCalendar getModified()
    {
        return modified;
    }


    public void setModified(final XMLGregorianCalendar inCal)
    {
        modified = inCal;
    }


    private static final String NL = System.getProperty("line.separator");


    public String inspect()
    {
        final StringBuilder buff = new StringBuilder("AliasServiceAssoicationUpdateInput:");
        buff.append(NL).append("...aliasName(").append(aliasName).append(")");
        buff.append(NL).append("...modifiedDate(").append(modified).append(")");
        // Prints the count before the names: two names give "...service names(2):" followed by one
        // line each.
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
        return buff.toString();
    }


    private void ensureServiceNames()
    {
        if (serviceNames == null)
        {
            serviceNames = new HashSet<String>();
        }
    }


    /**
     * These overloads delegate to CollectionUtils, so the collection check and the string check
     * come from one shared utility.
     */
    private static boolean neitherNullNorEmpty(final Collection<?> inCollection)
    {
        return (CollectionUtils.neitherNullNorEmpty(inCollection));
    }


    private static boolean neitherNullNorEmpty(final String inString)
    {
        return (CollectionUtils.neitherNullNorEmpty(inString));
    }
}
