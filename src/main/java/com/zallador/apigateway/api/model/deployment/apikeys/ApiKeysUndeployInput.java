/*
 * Removal input for API keys that disables the inherited name and modified-date properties: both
 * getters always return null and both setters discard their argument, so nothing set through them
 * is kept.
 */
package com.zallador.apigateway.api.model.deployment.apikeys;

import com.zallador.apigateway.api.model.deployment.ConsumerApplicationRemoveInput;

import javax.xml.datatype.XMLGregorianCalendar;

public class ApiKeysUndeployInput extends ConsumerApplicationRemoveInput {
   
   @Override
   public String getName() {
     return null;
   }

   @Override
   public void setName(String inName) {
      
   }

   @Override
   public XMLGregorianCalendar getModified() {
      return null;
   }

   @Override
   public void setModified(XMLGregorianCalendar inCal) {
      
   }

}
