package com.zallador.apigateway.packages;

import com.zallador.apigateway.api.model.application.Application;

import java.util.List;
import java.util.Set;

/**
 * Manager interface for reading Packages, their Plans and the subscriptions to them.
 */
public interface IPackageManager
{
   /**
    * Name the implementation is registered and looked up under; it must match the bean definition.
    * By contract, get returns null for an unknown id, and getAll takes a flag to filter on the
    * active state.
    */
   String BEAN_NAME = "packageManager";

   /**
    * Get the collection of Plan objects which the Package contains.
    * @param id The Id for the Package
    *
    * @return The collection of Plan objects
    */
   Set<Plan> getPlans(String id);


   /**
    * Get subscriptions which have the packageId and planId
    * @param packageId the packageId for the package
    * @param planId the planId for the plan in the package
    * @return the list of subscriptions
    */
   List<Application> getSubscriptions(String packageId, String planId);

   /**
    * Returns the package instance.
    *
    * @param packageId is the package guid for which need to fetch the package object.
    * @return the package instance associated with the package guid, if found, otherwise null.
    */
   Package get(String packageId);

   /**
    * @return A list of all the Packages, populated.
    */
   List<Package> getAll();

   /**
    * @param activeOnly is flag to fetch Active/In-active packages only.
    * @return A list of all the Packages, populated.
    */
   List<Package> getAll(boolean activeOnly);

}
