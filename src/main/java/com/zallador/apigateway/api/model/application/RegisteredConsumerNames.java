/*
 * Collects, for one service name, consumer names, API keys and OAuth2 tokens plus an optional
 * modified timestamp, bound to XML through JAXB. Because field access is NONE, only the annotated
 * fields are marshalled: modified and serviceName as attributes, and each collection as a wrapper
 * element around repeated child elements. Every accessor first replaces a null collection with an
 * empty one. The mutators lock on the collection object itself, so concurrent adds and removes
 * through these methods do not interleave.
 */
package com.zallador.apigateway.api.model.application;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlRootElement(name = "registeredNames")
@XmlType(name="RegisteredConsumerNamesType")
@XmlAccessorType(XmlAccessType.NONE)
public class RegisteredConsumerNames implements Serializable{

	private static final long serialVersionUID = 1L;

	@XmlAttribute
    protected XMLGregorianCalendar modified;
    @XmlAttribute
    protected String serviceName;
    @XmlElementWrapper (name="consumerNames")
    @XmlElement(name="consumerName")
    protected Collection<String> consumerNames;
    @XmlElementWrapper (name="apiKeys")
    @XmlElement(name="apiKey")
    protected Collection<String> apiKeys;
    @XmlElementWrapper (name="oAuth2Tokens")
    @XmlElement(name="oAuth2Token")
    protected Collection<OAuth2Token> oAuth2Tokens;

    public RegisteredConsumerNames() {
    	this(null);
    }
    /**
     * A null service name is allowed, and the no-argument constructor passes null. All three
     * collections start as HashSets, so duplicates are dropped.
     */
    public RegisteredConsumerNames(String inSvcName)
    {
    	serviceName=inSvcName;
    	consumerNames=new HashSet<>();
    	apiKeys=new HashSet<>();
    	oAuth2Tokens=new HashSet<>();
    }
    
    public Collection<String> getConsumerNames()
    {
    	ensureNames();
        // Returns the live collection, not a copy, so changes made through it do not take the lock
        // used by the add and remove methods.
        return consumerNames;
    }
	
    public Collection<String> getApiKeys()
    {
    	ensureKeys();
        return apiKeys;
    }
    
    /**
     * @return get all OAuth2 Tokens
     */
    public Collection<OAuth2Token> getAllOauth2Tokens() {
        ensureOAuth2Tokens();
        return oAuth2Tokens;
    }
	
    public String[] getConsumerNamesArray()
    {
    	ensureNames();
        // Size and toArray run under the same lock, so the array is a consistent snapshot even
        // while other threads add names.
        synchronized(consumerNames){
        	return consumerNames.toArray(new String[consumerNames.size()]);
        }
    }
    
    public void addConsumerNames(Collection<String> inNames)
    {
    	ensureNames();
    	synchronized(consumerNames){
    		// inNames must not be null, since addAll iterates it and throws a
    		// NullPointerException; names already present are ignored.
    		consumerNames.addAll(inNames);
    	}
    }
    
    public void addApiKeys(Collection<String> inKeys)
    {
    	ensureKeys();
    	synchronized(apiKeys){
    		apiKeys.addAll(inKeys);
    	}
    }
    
    public void addConsumerName(String inName)
    {
    	ensureNames();
    	synchronized(consumerNames){
    		consumerNames.add(inName);
    	}
    }
    
    public void addApiKey(String key)
    {
    	ensureKeys();
    	synchronized(apiKeys){
    		apiKeys.add(key);
    	}
    }
    
    public void addOAuth2Token(OAuth2Token oAuth2Token) {
    	ensureOAuth2Tokens();
    	synchronized(oAuth2Tokens){
    		oAuth2Tokens.add(oAuth2Token);
    	}
        
    }
    
    public void removeConsumerNames(Collection<String> inNames)
    {
    	ensureNames();
    	synchronized(consumerNames){
    		// Removes every name that appears in inNames; names not in the set are skipped.
    		consumerNames.removeAll(inNames);
    	}
    }
    
    public void removeConsumerName(String inName)
    {
    	ensureNames();
    	synchronized(consumerNames){
    		consumerNames.remove(inName);
    	}
    }
    
    public java.util.Date getModifiedDate() {
        // Null when no modified time is set; otherwise the calendar's instant in milliseconds.
        return toDate(modified);
    }

    public java.util.Calendar getModifiedCalendar() {
        return toCalendar(modified);
    }

    public XMLGregorianCalendar getModified() {
        return modified;
    }

    public void setModified(XMLGregorianCalendar value) {
        this.modified = value;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String value) {
        this.serviceName = value;
    }
    private void ensureNames()
    {
    	if (consumerNames==null)
    	{
    		consumerNames=new HashSet<>();
    	}
    }
    
    private void ensureKeys()
    {
    	if (apiKeys==null)
    	{
    		apiKeys=new HashSet<>();
    	}
    }

    private void ensureOAuth2Tokens() {
        if (oAuth2Tokens == null) {
            // This fallback is an ArrayList rather than the constructor's HashSet, so tokens added
            // after it keep insertion order and duplicates.
            oAuth2Tokens = new ArrayList<OAuth2Token>();
        }
        
    }
    private static Date toDate(XMLGregorianCalendar inCalendar) {
        Date returnDate = null;
        Calendar tempCalendar = toCalendar(inCalendar);
        if (tempCalendar != null) {
            returnDate  = new Date (tempCalendar.getTimeInMillis());
        }
        return returnDate;
    }
    private static Calendar toCalendar(XMLGregorianCalendar inCalendar)
    {
        java.util.Calendar returnCalendar = null;
        // A null input yields null, which toDate passes on unchanged.
        if (inCalendar != null) {
            returnCalendar = inCalendar.toGregorianCalendar();
        }
        return returnCalendar;
    }
}
