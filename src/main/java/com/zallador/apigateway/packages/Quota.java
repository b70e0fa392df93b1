/*
 * Carries one policy id naming the policy whose throttling and monitoring actions enforce the
 * quota limit; the no-argument constructor leaves it null, and the setter may replace it later.
 */
package com.zallador.apigateway.packages;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel
public class Quota
{
   @ApiModelProperty(name = "enforcementPolicy", value = "Policy id holding the information of throttling and monitor " +
           "policy action to enforce quota limit.")
   private String enforcementPolicy;  // HPolicy ID

   public Quota()
   {
   }

   public Quota(final String hpolicyID)
   {
      this.enforcementPolicy = hpolicyID;
   }

   public String getEnforcementPolicy()
   {
      return this.enforcementPolicy;
   }

   public void setEnforcementPolicy(String policyID)
   {
      this.enforcementPolicy = policyID;
   }
}
