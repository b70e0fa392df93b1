/*
 * Carries the data for deploying an API key on top of the inherited consumer-application update
 * fields: the key, an expiration as an XML calendar, and a service and client name. Plain getters
 * and setters store the values with no checks. inspect() turns the object into a multi-line text
 * dump, one labelled line per value, followed by the inherited IP address and ID token
 * collections.
 */
package com.zallador.apigateway.api.model.deployment.apikeys;

import com.zallador.apigateway.api.model.deployment.ConsumerApplicationUpdateInput;

import javax.xml.datatype.XMLGregorianCalendar;

public class ApiKeysDeployInput extends ConsumerApplicationUpdateInput {
   
   protected String apiKey;

   /**
    * Stays null until set; inspect() then prints the text null, as StringBuilder.append does for
    * null references.
    */
   protected XMLGregorianCalendar expirationDate;
   
   protected String serviceName;
   
   protected String clientName;
   
   public String getApiKey() {
      return apiKey;
   }

   public XMLGregorianCalendar getExpirationDate() {
      return expirationDate;
   }
   
   public void setApiKey(String inKey) {
      apiKey = inKey;
   }

   public void setExpirationDate(XMLGregorianCalendar inExpiration) {
      expirationDate = inExpiration;
   }

   public String getServiceName() {
      return serviceName;
   }

   public void setServiceName(String inName) {
      serviceName = inName;
   }

   public String getClientName() {
      return clientName;
   }
   
   public void setClientName(String clientName) {
      this.clientName = clientName;
   }

   /**
    * Every entry starts with NL, so the header stays alone on the first line and each value sits
    * on its own line inside parentheses. partnerid, version, created, modified and
    * certificateString come from the parent class.
    */
   @Override
   public String inspect() {
      
      StringBuilder buff = new StringBuilder("ApiKeysDeployInput:");
      
      buff.append(NL).append("...apiKey(").append(this.getKey()).append(")");
      buff.append(NL).append("...partnerId(").append(partnerid).append(")");
      buff.append(NL).append("...version(").append(version).append(")");
      buff.append(NL).append("...createdDate(").append(created).append(")");
      buff.append(NL).append("...ExpirationDate(").append(expirationDate).append(")");
      buff.append(NL).append("...modifiedDate(").append(modified).append(")");
      buff.append(NL).append("...certificateString(").append(certificateString).append(")");
 
      // The collections are appended after all single values, so they form the tail of the dump.
      addStringCollection(buff, "...IP addresses:", ipAddresses);
      addStringCollection(buff, "...ID tokens:", identificationTokens);
      
      return buff.toString();
   }
}
