/*
 * Declares the application operations: lookups of one application, of all of them, of a set of ids
 * and of those for a client id; which APIs an application is or is not tied to, and which
 * applications are or are not registered for an API; creating, updating, removing and directly
 * saving applications; and registering an application with a list of APIs, updating those
 * registrations or removing them.
 */
package com.zallador.pg.application;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.pg.exceptions.BadRequestException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Access to the applications (API consumers) and their API registrations.
 */
public interface IApplicationManager {

    Application getApplication(String applicationId);

    List<Application> getApplications();

    List<Application> getApplications(boolean ignoreTeam);

    List<Application> getApplications(Set<String> ids, long from);

    List<Application> getApplicationsFromClientId(String clientId);

    /**
     * Unlike the other listing methods, this one declares the concrete ArrayList type as its
     * result.
     */
    ArrayList<Application> getRegisteredApplications(String apiId);

    List<String> getConsumedAPIs(String applicationId);

    List<String> getNonConsumedAPIs(String applicationId);

    List<Application> getUnRegisteredApplications(String apiId);

    boolean isApplicationExists(String appID);

    void createApplication(Application app, Map<String, String> requestContext);

    Application createIdentifiers(Application app);

    /**
     * Update and removal declare a plain Exception, so callers must handle any failure.
     */
    void updateApplication(Application application) throws Exception;

    void removeApplication(String applicationId) throws Exception;

    void saveDirect(Application app);

    void retrieveSecrets(Application app);

    /**
     * Registering and updating registrations declare BadRequestException, while unregistering
     * declares no checked exception.
     */
    void registerApplications(String applicationId, List<String> apiIds) throws BadRequestException;

    void updateRegisterApplications(String applicationId, List<String> apiIds, String requestorComment) throws BadRequestException;

    void unregisterApplications(String applicationId, List<String> apiIds);
}
