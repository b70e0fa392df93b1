/*
 * Keeps a per-asset list of team access entries and answers team-based visibility and permission
 * questions for APIs, applications, plans and packages; a team here is an access profile, and a
 * team id is that profile's id. Every method fetches its collaborators by bean name from
 * BeanConfigUtil on each call, so the class holds no state of its own beyond logging, and the
 * access control list store is the shared record that writes and reads meet in. Writes go through
 * associateTeamWithAssets or associateTeamWithAssetsForGTAUpdates, which rebuild the whole entry
 * list for one asset and then create or update it. Most read and check methods first call
 * isTeamWorkEnabled and return an empty or a permissive result when the feature is off. Many
 * methods catch every exception, log it and fall back to false or to whatever result was gathered
 * so far instead of propagating.
 */
package com.zallador.apigateway.core.utils;

import com.zallador.apigateway.api.model.APIResponse;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.Team;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.cache.IReverseMapFactory;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.rule.RuleType;
import com.zallador.apigateway.api.model.team.AccessControl;
import com.zallador.apigateway.api.model.team.AccessControlList;
import com.zallador.apigateway.api.model.team.AccessControlSource;
import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.api.model.umc.Group;
import com.zallador.apigateway.api.model.umc.User;
import com.zallador.apigateway.core.datastore.repo.ApplicationRepository;
import com.zallador.apigateway.core.datastore.repo.GatewayAPIRepository;
import com.zallador.apigateway.core.datastore.repo.PackageRepository;
import com.zallador.apigateway.core.datastore.repo.PlanRepository;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.AccessControlListManager;
import com.zallador.apigateway.core.manager.AccessProfileManager;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.manager.GroupManager;
import com.zallador.apigateway.core.manager.PackageManager;
import com.zallador.apigateway.core.manager.PlanManager;
import com.zallador.apigateway.core.manager.UserManager;
import com.zallador.apigateway.core.rule.AbstractRuleProcessor;
import com.zallador.apigateway.core.rule.TeamAssignmentRuleProcessor;
import com.zallador.apigateway.packages.Plan;
import com.zallador.apigateway.persistence.IGatewayRepository;
import com.zallador.apigateway.core.umc.ISUserManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IAuthorizationManager;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.pg.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * This class is a wrapper around AccessControl* APIs.
 */
public final class TeamUtils {
    /**
     * The logging resources are built with UserManager.class and the administration facility, so
     * log entries written by this class are filed under that class.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(UserManager.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private static final PGLogger logger = LOG_RES.logger();
    /**
     * Owner type value that marks an application as owned by a single user;
     * canUserViewSecretsInApplication compares getOwnerType() with it, and compares with the
     * literal "team" for team-owned applications.
     */
    private static final String USER = "user";

    /**
     * Only static members are offered, so instances are never needed.
     */
    private TeamUtils() {

    }

    /**
     * It associate team with assets
     */
    public static boolean associateTeamWithAssets(final GatewayEntity asset, List<String> teams, final GatewayEntityType gatewayEntityType) {
        logger.traceString("TeamUtils.associateTeamWithAssets() called");
        try {
            // The entity id is the key for both the lookup and the creation below, so an asset
            // without one is refused with false before anything is read or written.
            if (asset == null || StringUtils.isEmpty(asset.getEntityId())) {
                logger.infoString("Asset Id is null so not associating team with assets");
                return false;
            }

            // Works on a fresh ArrayList because buildTeams removes "Administrators" from the list
            // it gets; the copy means the caller's list is never modified, and null becomes an
            // empty list.
            if (CollectionUtils.eitherNullOrEmpty(teams)) {
                teams = new ArrayList<>();
            } else {
                teams = new ArrayList<>(teams);
            }

            AccessControlListManager accessControlListManager = (AccessControlListManager) BeanConfigUtil.getInstance().getBean("accessControlListManager");
            // The existing list is read before validation; whether it exists decides between
            // create and update further down, and its id is reused on update.
            AccessControlList oldAccessControlList = accessControlListManager.getAccessControlListForAssetId(asset.getEntityId());

            // One unknown team id makes the whole call return false with the stored list
            // untouched; an empty list passes, since isTeamValid(List) starts from true.
            if (!isTeamValid(teams)) {
                return false;
            }
            // The "Default" team is added only when the caller gave no teams. Example: null teams
            // give [Administrators(SYSTEM), Default(SYSTEM)]; teams [A] give
            // [Administrators(SYSTEM), A(USER)].
            boolean addDefaultTeam = true;


            if (CollectionUtils.neitherNullNorEmpty(teams)) {
                addDefaultTeam = false;
            }

            // A copy taken for the log lambda, because teams is reassigned above and so is not
            // effectively final; it is taken before buildTeams strips "Administrators", so the log
            // shows the caller's teams.
            List<String> teamFinal = new ArrayList<>(teams);
            logger.debugString(() -> "Associating team for asset id : " + asset.getEntityId() + " teams : " + teamFinal.toString());
            List<AccessControl> teamAccessControlList = buildTeams(asset, teams, addDefaultTeam);

            // With no stored list, a new one is created under a generated UUID and the given
            // entity type; otherwise the stored id, asset id and entity type are kept, the
            // gatewayEntityType argument is not used, and the stored entries are replaced by the
            // rebuilt ones, not merged with them.
            if (oldAccessControlList == null) {
                AccessControlList.Builder builder = new AccessControlList.Builder(PGUuidStringGenerator.generate(),
                        asset.getEntityId(), gatewayEntityType, teamAccessControlList);
                AccessControlList accessControlList = builder.build();
                accessControlListManager.create(accessControlList);
            } else {
                AccessControlList.Builder builder = new AccessControlList.Builder(oldAccessControlList.getId(),
                        oldAccessControlList.getAssetId(), oldAccessControlList.getGatewayEntityType(), teamAccessControlList);
                AccessControlList updateAccessControlList = builder.build();
                accessControlListManager.update(updateAccessControlList);

            }

        } catch (Exception e) {
            logger.errorStackTrace(e.getMessage(), e);
            return false;
        }
        logger.traceString("TeamUtils.associateTeamWithAssets() completed");
        return true;


    }

    /**
     * It associate team with assets for GTA updates
     */
    public static boolean associateTeamWithAssetsForGTAUpdates(final GatewayEntity asset, List<String> teams) {
        logger.traceString("TeamUtils.associateTeamWithAssetsForGTAUpdates() called");
        // Unlike associateTeamWithAssets, a missing entity id is not checked here; only a null
        // asset is refused.
        if (asset == null) {
            logger.debugString("asset is null");
            return false;
        }

        try {
            AccessControlListManager accessControlListManager = (AccessControlListManager) BeanConfigUtil.getInstance().getBean("accessControlListManager");

            // The list is used without a null check, so an asset with no stored list raises a
            // NullPointerException that the catch below turns into false.
            AccessControlList accessControlList = accessControlListManager.getAccessControlListForAssetId(asset.getEntityId());

            // A copy, so entries can be removed through the iterator without editing the stored
            // list in place before the update.
            List<AccessControl> teamAccessControlList = new ArrayList<>(accessControlList.getTeamAccessControlList());
            Iterator<AccessControl> iterator = teamAccessControlList.iterator();
            while (iterator.hasNext()) {
                AccessControl accessControl = iterator.next();
                // Drops every GLOBAL_ASSIGNMENT entry except one whose id is "Administrators",
                // keeping SYSTEM and USER entries. Example: [Administrators(SYSTEM), A(USER),
                // B(GLOBAL_ASSIGNMENT)] with teams [C] ends as [Administrators(SYSTEM), A(USER),
                // C(GLOBAL_ASSIGNMENT)].
                if (accessControl.getAccessControlSource() == AccessControlSource.GLOBAL_ASSIGNMENT && !accessControl.getId().equals("Administrators")) {
                    iterator.remove();
                }

            }

            // teams must not be null, because buildTeamAccessControl iterates it directly; a null
            // list ends in the catch and a false result.
            teamAccessControlList.addAll(buildTeamAccessControl(teams, AccessControlSource.GLOBAL_ASSIGNMENT));
            AccessControlList.Builder builder = new AccessControlList.Builder(accessControlList.getId(), accessControlList.getAssetId(), accessControlList.getGatewayEntityType(), teamAccessControlList);
            AccessControlList updateAccessControlList = builder.build();
            accessControlListManager.update(updateAccessControlList);

        } catch (Exception e) {
            logger.errorStackTrace(e.getMessage(), e);
            return false;
        }
        logger.traceString("TeamUtils.associateTeamWithAssetsForGTAUpdates() completed");
        return true;

    }

    /**
     * Builds entries in a fixed order, system teams first and the caller's teams after, and
     * mutates the list it is given, which is why the public caller passes a copy.
     * List.remove(Object) drops only the first "Administrators", so a second copy in the input
     * would come through as a USER entry.
     */
    private static List<AccessControl> buildTeams(GatewayEntity asset, List<String> teams, boolean addDefaultTeam) {

        List<String> systemDefinedTeams = new ArrayList<>();
        systemDefinedTeams.add("Administrators");
        if (addDefaultTeam) {
            systemDefinedTeams.add("Default");
        }
        //Remove the system defined team from teams
        teams.remove("Administrators");

        List<AccessControl> teamAccessControlList = buildTeamAccessControl(systemDefinedTeams, AccessControlSource.SYSTEM);

        teamAccessControlList.addAll(buildTeamAccessControl(teams, AccessControlSource.USER));

        return teamAccessControlList;
    }


    /**
     * It deletes the access control list for an asset id
     */
    public static boolean deleteAccessControlListForAssetId(String assetId) {
        logger.traceString("TeamUtils.deleteAccessControlListForAssetId() called");
        // The bean lookup sits outside the try, so a failure there propagates to the caller
        // instead of giving false.
        AccessControlListManager accessControlListManager = (AccessControlListManager) BeanConfigUtil.getInstance().getBean("accessControlListManager");
        try {
            AccessControlList accessControlList = accessControlListManager.getAccessControlListForAssetId(assetId);
            // A missing list counts as success, so deleting twice, or for an asset that never had
            // teams, returns true.
            if (accessControlList == null) {
                logger.debugString(() -> "AccessControlList for asset id : " + assetId + "is not available ");
                return true;
            }

            // Deletion uses the list's own id, which differs from the asset id used for the
            // lookup.
            accessControlListManager.delete(accessControlList.getId());
        } catch (Exception e) {
            logger.errorStackTrace(e.getMessage(), e);
            return false;
        }
        logger.traceString("TeamUtils.deleteAccessControlListForAssetId() called");
        return true;
    }


    /**
     * Gets the teams for a given assetId. It returns team id.
     */
    public static List<String> getTeamsForAssetId(final String assetId) throws Exception {

        // Returns the raw ids of every stored entry whatever its source, with no names and no
        // rule-derived teams; unlike the GatewayEntity overload, exceptions from the manager reach
        // the caller.
        if (!isTeamWorkEnabled()) {
            return new ArrayList<>();
        }
        AccessControlListManager accessControlListManager = (AccessControlListManager) BeanConfigUtil.getInstance().getBean("accessControlListManager");
        AccessControlList accessControlList = accessControlListManager.getAccessControlListForAssetId(assetId);
        if (accessControlList == null) {
            return new ArrayList<>();
        }
        return accessControlList.getTeamAccessControlList().stream().map(AccessControl::getId).collect(Collectors.toList());

    }

    /**
     * It gets the list of teams for a given asset. This method takes GatewayEntity as an input.
     */
    public static List<Team> getTeamsForAssetId(final GatewayEntity asset) {
        logger.traceString("TeamUtils.getTeamsForAssetId() called");
        List<Team> teams = new ArrayList<>();
        // Results mix stored entries, named after their access profiles, with teams produced by
        // the team assignment rules, which are evaluated on the asset at call time and not stored.
        if (!isTeamWorkEnabled()) {
            return teams;
        }

        if (asset == null) {
            logger.infoString("asset is null");
            return teams;
        }

        try {

            AccessControlListManager accessControlListManager = (AccessControlListManager) BeanConfigUtil.getInstance().getBean("accessControlListManager");

            // A missing manager bean gives an empty result instead of an exception.
            if (accessControlListManager == null) {
                return teams;
            }
            AccessControlList accessControlList = accessControlListManager.getAccessControlListForAssetId(asset.getEntityId());

            // An asset with no stored entries returns here, before the rules are evaluated, so it
            // gets no rule-derived teams either.
            if (accessControlList == null ||
                    CollectionUtils.eitherNullOrEmpty(accessControlList.getTeamAccessControlList())) {
                return teams;
            }

            AccessProfileManager accessProfileManager = (AccessProfileManager) BeanConfigUtil.getInstance().getBean("accessProfileManager");

            // accessProfileManager.get returning null for a stored id makes getName() throw; the
            // catch below then returns the teams built up to that point.
            for (AccessControl accessControl : accessControlList.getTeamAccessControlList()) {
                AccessProfile accessProfile = accessProfileManager.get(accessControl.getId());
                Team team = new Team();
                team.setName(accessProfile.getName());
                team.setId(accessControl.getId());
                team.setSource(accessControl.getAccessControlSource());
                teams.add(team);
            }

            //Gets the team from GTA

            List<String> teamFromGTA = (List<String>) AbstractRuleProcessor.getAllRuleOutput(asset, RuleType.teamAssignmentRule);
            for (String teamId : teamFromGTA) {
                Team team = new Team();
                team.setId(teamId);
                team.setName(getTeamName(teamId));
                team.setSource(AccessControlSource.GLOBAL_ASSIGNMENT);
                teams.add(team);
            }


        } catch (Exception e) {
            // Exceptions are only logged; the caller gets whatever teams were collected before the
            // failure.
            logger.errorStackTrace(e.getMessage(), e);
        }
        logger.traceString("TeamUtils.getTeamsForAssetId() completed");
        return teams;
    }

    /**
     * Makes one AccessControl per id, in input order, all with the same source and each with its
     * own BitSet holding bits 0, 1 and 2; a null list throws at the loop.
     */
    private static List<AccessControl> buildTeamAccessControl(List<String> teams, AccessControlSource accessControlSource) {
        logger.traceString("TeamUtils.buildTeamAccessControl() called");
        List<AccessControl> teamAccessControlList = new ArrayList<>();
        for (String team : teams) {
            AccessControl teamAccessControl = new AccessControl();
            teamAccessControl.setAccessControlSource(accessControlSource);
            teamAccessControl.setId(team);
            // Grants all three privilege bits
            BitSet teamPrivilege = new BitSet(3);
            teamPrivilege.set(0);
            teamPrivilege.set(1);
            teamPrivilege.set(2);

            teamAccessControl.setPrivilege(teamPrivilege);
            teamAccessControlList.add(teamAccessControl);
        }

        logger.traceString("TeamUtils.buildTeamAccessControl() completed");
        return teamAccessControlList;
    }

    /**
     * Returns true if team work is enabled.
     */
    public static boolean isTeamWorkEnabled() {
        boolean teamWorkEnabled = false;
        try {
            // Reads "enableTeamWork" from the "extended" configuration on every call, so a changed
            // setting shows up without restart.
            Object enableTeamWorkObject = Utils.getConfigurationPropertyValue("extended", "enableTeamWork");
            if (enableTeamWorkObject == null) {
                return teamWorkEnabled;
            }
            // The value must be a String; Boolean.parseBoolean gives true only for "true" in any
            // letter case, and a non-String value throws ClassCastException, which is logged and
            // leaves false.
            teamWorkEnabled = Boolean.parseBoolean((String) enableTeamWorkObject);

        } catch (Exception e) {
            logger.errorStackTrace(e.getMessage(), e);
        }
        // A copy for the lambda, since teamWorkEnabled is reassigned and not effectively final.
        boolean temp = teamWorkEnabled;
        logger.debugString(() -> "isTeamWorkEnabled result : " + temp);

        return teamWorkEnabled;
    }

    /**
     * It validates a team.
     *
     * @return true if the team is valid.
     */
    public static boolean isTeamValid(String team) {
        // A team is valid when an access profile with that id exists; null or empty ids and lookup
        // failures both give false.
        logger.traceString("isTeamValid(String team) method called");
        logger.debugString(() -> "Going to validate whether the team :" + team + " is valid.");
        boolean teamValid = false;
        try {
            if (StringUtils.isEmpty(team)) {
                return teamValid;
            }
            AccessProfileManager accessProfileManager = (AccessProfileManager) BeanConfigUtil.getInstance().getBean("accessProfileManager");
            if (accessProfileManager.get(team) != null) {
                teamValid = true;
            }

        } catch (Exception e) {
            logger.errorStackTrace(e.getMessage(), e);
        }
        String teamValidFinal = String.valueOf(teamValid);
        logger.debugString(() -> "team validation result : " + teamValidFinal);
        logger.traceString("isTeamValid(String team) method completed");
        return teamValid;
    }

    /**
     * Returns team validity for all teams in a list.
     */
    public static boolean isTeamValid(List<String> teams) {
        // The list must not be null, since the loop iterates it; validation stops at the first
        // invalid id.
        logger.traceString("isTeamValid(List<String>) method called");
        logger.debugString(() -> "Going to validate whether the teams :" + teams.toString() + " is valid.");
        // Starting from true makes an empty list valid, which lets associateTeamWithAssets go on
        // to assign the default team.
        boolean teamValid = true;
        for (String team : teams) {
            if (!isTeamValid(team)) {
                teamValid = false;
                break;
            }
        }
        String teamValidFinal = String.valueOf(teamValid);
        logger.debugString(() -> "team validation result : " + teamValidFinal);
        logger.traceString("isTeamValid(List<String>) method completed");
        return teamValid;
    }

    /**
     * It adds team information to the API response
     */
    public static void addTeamToApiResponse(APIResponse response) {
        if (!isTeamWorkEnabled()) {
            return;
        }
        logger.traceString("addTeamToApiResponse method called");
        // The response's own API id is preferred; when it is empty, response.getApi() must be
        // non-null, because its id is read without a check.
        String apiId = response.getApiId();
        if (StringUtils.isEmpty(apiId)) {
            GatewayAPI gatewayAPI = response.getApi();
            apiId = gatewayAPI.getId();
        }

        // apiId serves only as this guard; the lookup below uses the entity id of
        // response.getApi().
        if (StringUtils.isEmpty(apiId)) {
            logger.traceString("apiId is empty");
            return;
        }

        List<Team> teams = TeamUtils.getTeamsForAssetId(response.getApi());
        // Teams are set only when some were found, so with none the response keeps whatever teams
        // it already had.
        if (CollectionUtils.neitherNullNorEmpty(teams)) {
            List<Team> teamList = new ArrayList<>(teams);
            response.setTeams(teamList);
        }
        logger.traceString("addTeamToApiResponse method completed");
    }

    /**
     * It adds team information to the application
     */
    public static void addTeamInfoInApplication(List<Application> applications) {
        // With teamwork off, each application's team list is emptied so no team data is exposed.
        if (!isTeamWorkEnabled()) {
            for (Application application : applications) {
                if (CollectionUtils.neitherNullNorEmpty(applications)) {
                    application.getTeams().clear();
                }
            }
            return;
        }
        logger.traceString("addTeamInfoInApplication method called");
        // getTeams() must return a mutable list, since it is cleared and refilled in place with
        // stored and rule-derived teams.
        for (Application application : applications) {
            application.getTeams().clear();
            List<Team> teams = getTeamsForAssetId(application);
            application.getTeams().addAll(teams);
        }
        logger.traceString("addTeamInfoInApplication method completed");
    }


    /**
     * It adds team information to the plan
     */
    public static void addTeamInfoInPlans(List<Plan> planList) {
        // With teamwork off, each plan's team list is emptied.
        if (!isTeamWorkEnabled()) {
            for (Plan plan : planList) {
                if (CollectionUtils.neitherNullNorEmpty(planList)) {
                    plan.getTeams().clear();
                }
            }
            return;
        }
        logger.traceString("addTeamInfoInPlans method called");
        // Same in-place replacement as for applications, so each plan's team list must be mutable.
        for (Plan plan : planList) {
            plan.getTeams().clear();
            List<Team> teams = getTeamsForAssetId(plan);
            plan.getTeams().addAll(teams);
        }
        logger.traceString("addTeamInfoInPlans method completed");
    }

    /**
     * It adds team information to the package
     */
    public static void addTeamInfoInPackage(List<com.zallador.apigateway.packages.Package> packageList) {
        // With teamwork off, each package's team list is emptied.
        if (!isTeamWorkEnabled()) {
            for (com.zallador.apigateway.packages.Package pkg : packageList) {
                if (CollectionUtils.neitherNullNorEmpty(packageList)) {
                    pkg.getTeams().clear();
                }
            }
            return;
        }
        logger.traceString("addTeamInfoInPackage method called");
        // Same in-place replacement as for applications and plans.
        for (com.zallador.apigateway.packages.Package pkg : packageList) {
            pkg.getTeams().clear();
            List<Team> teams = getTeamsForAssetId(pkg);

            pkg.getTeams().addAll(teams);
        }
        logger.traceString("addTeamInfoInPackage method completed");
    }

    /**
     * It check whether the current logged in user can perform an action on the asset.
     */
    public static boolean canCurrentUserPerformActionOnAsset(String assetId) {
        // With teamwork off every user may act on every asset, including a null asset id.
        if (!isTeamWorkEnabled()) {
            return true;
        }
        logger.traceString("canCurrentUserPerformActionOnAsset method called");
        String currentUser = BaseUtils.getCurrentUser();
        try {
            if (assetId == null) {
                logger.debugString("assetId is null");
                return false;
            }

            if (StringUtils.isBlank(currentUser)) {
                logger.debugString("currentUser is null or empty");
                return false;
            }
            logger.debugString(() -> "Going to check whether the logged in user : " + currentUser + " can perform action on the asset : " + assetId);
            ISUserManager userManager = (ISUserManager) BeanConfigUtil.getInstance().getBean("ISUserManager");

            // A user without access profiles is refused before the asset is looked at, even when
            // that user owns the asset.
            List<AccessProfile> currentUserAccessProfileList = userManager.getAccessProfileObjects(currentUser);
            if (CollectionUtils.eitherNullOrEmpty(currentUserAccessProfileList)) {
                logger.debugString("currentUserAccessProfileList is null or empty");
                return false;
            }
            AccessControlListManager accessControlListManager = (AccessControlListManager) BeanConfigUtil.getInstance().getBean("accessControlListManager");
            // An asset without a stored list is refused, again before any owner check.
            AccessControlList accessControlList = accessControlListManager.getAccessControlListForAssetId(assetId);
            if (accessControlList == null) {
                logger.debugString("accessControlList is null");
                return false;
            }
            List<Team> teams = new ArrayList<>();
            // The entity type stored in the list, not the caller, decides how the asset's teams
            // are gathered.
            switch (accessControlList.getGatewayEntityType()) {
                case APIS:
                    APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
                    GatewayAPI api = apiManager.getApi(assetId);
                    // For APIs an owner match, ignoring case, grants at once; otherwise the teams
                    // include rule-derived ones from getTeamsForAssetId.
                    if (api.getOwner() != null &&
                            api.getOwner().equalsIgnoreCase(currentUser)) {
                        return true;
                    }
                    teams = TeamUtils.getTeamsForAssetId(api);
                    break;

                case APPLICATIONS:
                    ApplicationManager applicationManager = (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
                    Application application = applicationManager.getApplication(assetId);
                    // The owner is read without a null check, so an application without an owner
                    // throws and the catch gives false; its teams are those carried on the
                    // application object as the manager returns it.
                    if (application.getOwner().equalsIgnoreCase(currentUser)) {
                        return true;
                    }
                    teams = application.getTeams();
                    break;

                case PACKAGES:
                    PackageManager packageManager = (PackageManager) BeanConfigUtil.getInstance().getBean("packageManager");
                    com.zallador.apigateway.packages.Package pack = packageManager.get(assetId);
                    // Packages and plans have no owner shortcut; only the teams carried on the
                    // object count.
                    teams = pack.getTeams();
                    break;

                case PLANS:
                    PlanManager planManager = (PlanManager) BeanConfigUtil.getInstance().getBean("planManager");
                    Plan plan = planManager.get(assetId);
                    teams = plan.getTeams();
                    break;

                // Any other entity type leaves the team list empty, so the result is false.
                default:
                    break;
            }


            // Grants when any asset team id equals any of the user's access profile ids. Example:
            // asset teams [A, B] and user profiles [B] give true; profiles [C] give false.
            for (Team team : teams) {
                for (AccessProfile accessProfile : currentUserAccessProfileList) {
                    if (team.getId().equals(accessProfile.getId())) {
                        logger.debugString(() -> "The logged in user : " + currentUser + " can perform action on the asset : " + assetId);
                        return true;
                    }
                }

            }
        } catch (Exception e) {
            // Any exception, such as a manager returning null for an asset, is logged and refuses
            // the action.
            logger.errorStackTrace(e.getMessage(), e);
            return false;
        }
        logger.debugString(() -> "The logged in user : " + currentUser + " cannot perform action on the asset : " + assetId);
        logger.traceString("canCurrentUserPerformActionOnAsset method called");
        return false;
    }


    /**
     * It takes userId as input and returns all the teams of which the user is part of.
     */
    public static List<Team> getTeamsForUserId(final String userId) {

        // The user's teams are their access profiles; the list is empty when teamwork is off or
        // the user has none.
        List<Team> teams = new ArrayList<>();
        if (!isTeamWorkEnabled()) {
            return teams;
        }
        ISUserManager isUserManager = (ISUserManager) BeanConfigUtil.getInstance().getBean("ISUserManager");

        List<AccessProfile> accessProfileList = isUserManager.getAccessProfileObjects(userId);
        if (CollectionUtils.eitherNullOrEmpty(accessProfileList)) {
            return teams;
        }
        convertToTeams(teams, accessProfileList);
        return teams;


    }

    /**
     * It translate the list access profile object to list to team
     */
    public static void convertToTeams(List<Team> teams, List<AccessProfile> accessProfileList) {
        // Appends to the caller's list instead of making a new one; the source of each Team is
        // left unset.
        for (AccessProfile accessProfile : accessProfileList) {
            Team team = new Team();
            team.setId(accessProfile.getId());
            team.setName(accessProfile.getName());
            teams.add(team);
        }
    }

    /**
     * It converts the AccessControlList to List of Team
     */
    public static List<Team> convertToTeams(AccessControlList accessControlList) {
        // Only ids are copied, with name and source left unset; a null list gives an empty result,
        // and the teamwork setting is not checked here.
        List<Team> teams = new ArrayList<>();
        if (accessControlList == null) {
            return teams;
        }
        List<AccessControl> accessControls = accessControlList.getTeamAccessControlList();
        for (AccessControl accessControl : accessControls) {
            Team team = new Team();
            team.setId(accessControl.getId());
            teams.add(team);
        }
        return teams;
    }

    /**
     * It returns list of assetIds that the current user can view
     */
    public static Set<String> getAssetsForCurrentUser(final GatewayEntityType gatewayEntityType, List<String> teamsFilter) {

        // With teamwork off, or with no current user, the result is an empty set.
        Set<String> assetIds = new HashSet<>();
        if (!isTeamWorkEnabled()) {
            return assetIds;
        }
        logger.traceString("getAssetsForCurrentUser method called");
        logger.debugString(() -> "getAssetsForCurrentUser for gatewayEntityType " + gatewayEntityType);

        try {

            IReverseMapFactory factory = (IReverseMapFactory) BeanConfigUtil.getInstance().getBean("reverseMapFactory");
            IReverseMap<AccessControlList> accessControlList = null;
            Collection<String> ownerAssetList = null;
            ISUserManager userManager = (ISUserManager) BeanConfigUtil.getInstance().getBean("ISUserManager");
            String userName = BaseUtils.getCurrentUser();

            if (StringUtils.isBlank(userName)) {
                logger.debugString("current invoking user is null or empty");
                return assetIds;
            }
            IGatewayRepository<?> gatewayRepository = null;
            // Each type picks a reverse index from team id to list ids and the repository handed
            // to the rule processor; only APPLICATIONS and APIS also gather the user's owned
            // assets, through an owner-to-asset index.
            if (gatewayEntityType == GatewayEntityType.APPLICATIONS) {
                accessControlList = factory.getReverseMap(ReverseIndexType.teamToApp);
                gatewayRepository = (ApplicationRepository) BeanConfigUtil.getInstance().getBean("applicationRepository");
                if (StringUtils.isNotEmpty(userName)) {
                    IReverseMap<GatewayAPI> applicationList = factory.getReverseMap(ReverseIndexType.ownerToApplication);
                    ownerAssetList = applicationList.get(userName);
                }
            } else if (gatewayEntityType == GatewayEntityType.APIS) {
                accessControlList = factory.getReverseMap(ReverseIndexType.teamToApi);
                gatewayRepository = (GatewayAPIRepository) BeanConfigUtil.getInstance().getBean("apiRepository");
                if (StringUtils.isNotEmpty(userName)) {
                    IReverseMap<GatewayAPI> apiList = factory.getReverseMap(ReverseIndexType.ownerToApi);
                    ownerAssetList = apiList.get(userName);
                }
            } else if (gatewayEntityType == GatewayEntityType.PLANS) {
                gatewayRepository = (PlanRepository) BeanConfigUtil.getInstance().getBean("planRepository");
                accessControlList = factory.getReverseMap(ReverseIndexType.teamToPlan);
            } else if (gatewayEntityType == GatewayEntityType.PACKAGES) {
                gatewayRepository = (PackageRepository) BeanConfigUtil.getInstance().getBean("packageRepository");
                accessControlList = factory.getReverseMap(ReverseIndexType.teamToPackage);
            }


            // Logged eagerly through string concatenation, unlike the lazy lambdas used elsewhere;
            // ownerAssetList is null for plans and packages.
            logger.debugString("list of assets owned by the user : " + ownerAssetList);

            AccessControlListManager accessControlListManager = (AccessControlListManager) BeanConfigUtil.getInstance().getBean("accessControlListManager");

            List<AccessProfile> teams;
            // No filter means all of the user's teams; with a filter, getApplicableTeamsFromFilter
            // limits it to teams the user may ask for.
            if (CollectionUtils.eitherNullOrEmpty(teamsFilter)) {
                //No team filter, so take all the teams of the user
                teams = userManager.getAccessProfileObjects(userName);
            } else {
                // Will get applicable teams based on the role of the user.
                teams = getApplicableTeamsFromFilter(teamsFilter, userName);
            }

            // For any other entity type no index was chosen, so nothing is added and the set stays
            // empty.
            if (accessControlList != null) {
                Set<String> teamName = new HashSet<>();
                TeamAssignmentRuleProcessor teamAssignmentRuleProcessor = (TeamAssignmentRuleProcessor) TeamAssignmentRuleProcessor.getRuleProcessor(RuleType.teamAssignmentRule);
                // Each team id leads through the reverse index to list ids and from each list to
                // its asset id; ids whose list no longer exists are skipped, and teamName collects
                // team ids, not names, for the rule processor.
                for (AccessProfile accessProfile : teams) {
                    if (accessProfile != null && !StringUtils.isEmpty(accessProfile.getId())) {
                        teamName.add(accessProfile.getId());
                        Collection<String> list = accessControlList.get(accessProfile.getId());
                        if (CollectionUtils.eitherNullOrEmpty(list)) {
                            continue;
                        }
                        for (String id : list) {
                            AccessControlList acl = accessControlListManager.getAccessControlList(id);
                            if (acl == null) {
                                continue;
                            }
                            assetIds.add(acl.getAssetId());
                        }
                    }
                }


                // Owned assets count only when no filter was given. Example: the user owns app X
                // and team A sees app Y; no filter gives {X, Y}, while filter [A] gives {Y}, each
                // plus the rule-derived assets.
                if (CollectionUtils.neitherNullNorEmpty(ownerAssetList)
                        && CollectionUtils.eitherNullOrEmpty(teamsFilter)) {
                    assetIds.addAll(ownerAssetList);
                }
                // Adds the asset ids the rule processor reports for these team ids from the chosen
                // repository.
                assetIds.addAll(teamAssignmentRuleProcessor.getAssetIdsForTeams(teamName, gatewayRepository));
            }
        } catch (Exception e) {
            // A failure is logged and the assets gathered before it are still returned.
            logger.errorStackTrace(e.getMessage(), e);
        }
        logger.debugString(() -> "list of assets the current user can view : " + assetIds);
        logger.traceString("getAssetsForCurrentUser method completed");
        return assetIds;
    }


    /**
     * It removes the deleted access profile id from all access control lists
     */
    public static boolean updateDeletedAccessProfileIdInAcl(String accessProfileId) {
        logger.traceString("updateDeletedAccessProfileIdInAcl method called");
        // An empty id is treated as nothing to clean up, with true returned.
        if (StringUtils.isEmpty(accessProfileId)) {
            logger.debugString("Team id is null or empty");
            return true;
        }
        AccessControlListManager accessControlListManager = (AccessControlListManager) BeanConfigUtil.getInstance().getBean("accessControlListManager");
        // Only the outer list is copied; the entry lists inside each stored list are edited in
        // place through their iterators, so they must be mutable.
        List<AccessControlList> accessControlList = new ArrayList<>(accessControlListManager.getAllAccessControlList());

        List<AccessControlList> updateAccessControlList = new ArrayList<>();

        for (AccessControlList acl : accessControlList) {
            Iterator<AccessControl> accessControlIterator = acl.getTeamAccessControlList().iterator();
            boolean updateRequired = false;


            while (accessControlIterator.hasNext()) {
                AccessControl accessControl = accessControlIterator.next();
                // The loop keeps going after a match, so every entry with that id is removed, not
                // just the first.
                if (accessControl.getId().equals(accessProfileId)) {
                    updateRequired = true;
                    accessControlIterator.remove();
                }
            }
            if (updateRequired) {
                updateAccessControlList.add(acl);
            }
        }

        // One bulk update carries only the lists that changed, and is issued even when none did;
        // exceptions propagate, as this method has no try.
        accessControlListManager.bulkUpdate(updateAccessControlList);
        logger.traceString("updateDeletedAccessProfileIdInAcl method completed");
        return true;
    }


    /**
     * It returns team name for the given team ID
     */
    public static String getTeamName(String teamId) {
        // Gives null for an empty id or for an id with no access profile.
        if (StringUtils.isEmpty(teamId)) {
            return null;
        }
        AccessProfileManager accessProfileManager = (AccessProfileManager) BeanConfigUtil.getInstance().getBean("accessProfileManager");
        AccessProfile accessProfile = accessProfileManager.get(teamId);
        if (accessProfile == null) {
            return null;
        }
        return accessProfile.getName();
    }


    /**
     * It returns team id for the given team name.
     */
    public static String getTeamId(String teamName) {
        // A linear scan over every profile, returning the first exact, case-sensitive name match,
        // or null when none matches.
        if (StringUtils.isEmpty(teamName)) {
            return null;
        }
        AccessProfileManager accessProfileManager = (AccessProfileManager) BeanConfigUtil.getInstance().getBean("accessProfileManager");
        List<AccessProfile> accessProfileList = accessProfileManager.getAll();
        for (AccessProfile accessProfile : accessProfileList) {
            if (accessProfile.getName().equals(teamName)) {
                return accessProfile.getId();
            }
        }
        return null;
    }


    /**
     * This API return team where GTA assignment is excluded.
     */
    public static List<Team> getTeamsForAssetIdWithoutGTA(String assetId) throws Exception {
        // Only stored entries, with their names; rule-derived teams are left out, an unknown
        // profile gives a null name instead of an exception, and the source is not set.
        List<Team> teams = new ArrayList<>();
        if (!isTeamWorkEnabled()) {
            return teams;
        }
        AccessControlListManager accessControlListManager = (AccessControlListManager) BeanConfigUtil.getInstance().getBean("accessControlListManager");
        AccessControlList accessControlList = accessControlListManager.getAccessControlListForAssetId(assetId);
        if (accessControlList == null) {
            return teams;
        }
        for (AccessControl accessControl : accessControlList.getTeamAccessControlList()) {
            Team team = new Team();
            team.setId(accessControl.getId());
            team.setName(getTeamName(accessControl.getId()));
            teams.add(team);
        }

        return teams;
    }


    /**
     * This API removes the deleted user id from team admins.
     */
    public static void updateTeamAdminsWithDeletedUser(String userId) {
        // Scans every profile and does not check the teamwork setting; each changed profile is
        // updated on its own, and an update failure is logged while the loop goes on.
        AccessProfileManager accessProfileManager = (AccessProfileManager) BeanConfigUtil.getInstance().getBean("accessProfileManager");
        List<AccessProfile> accessProfileList = accessProfileManager.getAll();
        for (AccessProfile accessProfile : accessProfileList) {
            AccessProfile.TeamAdmin teamAdmin = accessProfile.getTeamAdmin();
            if (teamAdmin == null ||
                    CollectionUtils.eitherNullOrEmpty(teamAdmin.getUserIds())) {
                continue;
            }
            if (teamAdmin.getUserIds().contains(userId)) {
                // A new list is built and set back, so the list the profile held is replaced
                // instead of edited; List.remove drops only the first occurrence of the id.
                List<String> newUserIdList = new ArrayList<>(teamAdmin.getUserIds());

                newUserIdList.remove(userId);
                teamAdmin.setUserIds(newUserIdList);
                try {
                    accessProfileManager.update(accessProfile);
                } catch (Exception e) {
                    logger.errorStackTrace(e.getMessage(), e);
                }


            }

        }

    }

    /**
     * It removes the deleted group from team admins and from the group ids of the access profiles.
     */
    public static void updateTeamAdminsWithDeletedGroup(String groupId) {
        // Covers both team-admin group ids and the profile's own group ids, updating each profile
        // at most once.
        AccessProfileManager accessProfileManager = (AccessProfileManager) BeanConfigUtil.getInstance().getBean("accessProfileManager");
        List<AccessProfile> accessProfileList = accessProfileManager.getAll();
        for (AccessProfile accessProfile : accessProfileList) {
            AccessProfile.TeamAdmin teamAdmin = accessProfile.getTeamAdmin();

            // The skip covers the whole profile: a profile whose team admin is missing or lists no
            // groups keeps groupId in its own group ids as well.
            if (teamAdmin == null ||
                    CollectionUtils.eitherNullOrEmpty(teamAdmin.getGroupIds())) {
                continue;
            }
            boolean isUpdated = false;
            if (teamAdmin.getGroupIds().contains(groupId)) {
                List<String> newGroupList = new ArrayList<>(teamAdmin.getGroupIds());
                newGroupList.remove(groupId);
                teamAdmin.setGroupIds(newGroupList);
                isUpdated = true;
            }

            // The profile's own group ids must be non-null here, as contains is called on them
            // directly.
            if (accessProfile.getGroupIds().contains(groupId)) {
                List<String> newGroupList = new ArrayList<>(accessProfile.getGroupIds());
                newGroupList.remove(groupId);
                accessProfile.setGroupIds(newGroupList);
                isUpdated = true;
            }

            // One update holds both removals; a failed update is logged and the scan goes on.
            if (isUpdated) {

                try {
                    accessProfileManager.update(accessProfile);
                } catch (Exception e) {
                    logger.errorStackTrace(e.getMessage(), e);
                }
            }
        }
    }


    /**
     * The current logged in user can add this team to the asset.
     */
    public static boolean canCurrentUserAddThisTeam(List<Team> teamList) {

        // An empty or null list passes; otherwise every team must pass, and checking stops at the
        // first one that fails.
        if (CollectionUtils.eitherNullOrEmpty(teamList)) {
            logger.debugString("canCurrentUserAddThisTeam teamList is null or empty ");
            return true;
        }
        for (Team team : teamList) {
            if (!canCurrentUserAddThisTeam(team.getId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The current logged in user can add this team to the asset.
     */
    public static boolean canCurrentUserAddThisTeam(String teamId) {
        // A blank team id and a missing current user both pass with true.
        if (CollectionUtils.isBlank(teamId)) {
            logger.debugString("canCurrentUserAddThisTeam teamId is null or empty ");
            return true;
        }

        String userName = BaseUtils.getCurrentUser();
        if (StringUtils.isBlank(userName)) {
            logger.debugString("Current invoking user is null or empty.");
            return true;
        }

        // With teamwork off this list is empty, so any non-blank team id with a known user gives
        // false.
        List<Team> teamsOfCurrentUser = getTeamsForUserId(userName);
        for (Team currentTeam : teamsOfCurrentUser) {
            //Administrators group has full rights so it can add any team
            if (currentTeam.getId().equals("Administrators")) {
                return true;
            }
            // Membership by exact id. Example: a user in teams [A, B] may add A but not C, unless
            // one of their teams is "Administrators".
            if (teamId.equals(currentTeam.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * It collects the soft dependencies of the teams assigned to the given asset, excluding GTA assignments.
     */
    public static void getSoftDependencies(Map<String, List<Map<String, String>>> dependencies, String value) {
        // Collects dependencies only for stored teams of the asset whose id is value, leaving
        // rule-derived teams out, and lets the profile manager fill the caller's map; with
        // teamwork off an empty id list is passed.
        try {
            List<Team> teams = TeamUtils.getTeamsForAssetIdWithoutGTA(value);

            AccessProfileManager accessProfileManager = (AccessProfileManager) BeanConfigUtil.getInstance().getBean("accessProfileManager");
            List<String> accessProfileIds = teams.stream().map(Team::getId).collect(Collectors.toList());

            accessProfileManager.getSoftDependencies(dependencies, accessProfileIds);

        } catch (Exception e) {
            // Failures, including the lookup's checked exception, are only logged, leaving the map
            // as filled so far.
            logger.errorStackTrace(e.getMessage(), e);
        }
    }

    /**
     * It returns whether the given user can view secrets in the given application
     */
    public static boolean canUserViewSecretsInApplication(final String userName, final Application application) {
        // Grants on one of two paths only: a user-owned application whose owner matches userName
        // ignoring case, or a team-owned one whose owner access profile the authorization manager
        // confirms membership in.
        logger.debugString(() -> "TeamUtils.canUserViewSecretsInApplication called for " + userName);
        try {
            if (userName == null || application == null) {
                logger.debugString("The current invoke user is null or application is null");
                return false;
            }

            String ownerType = application.getOwnerType();
            if (USER.equals(ownerType) && userName.equalsIgnoreCase(application.getOwner())) {
                logger.debugString("The current invoke user is the application owner");
                return true;
            }

            // For team ownership the owner field holds an access profile id; the membership check
            // gets the profile's name and null as its first argument, and userName is not passed
            // to it.
            if ("team".equals(ownerType)) {
                IAuthorizationManager iAuthorizationManager = (IAuthorizationManager) ConfigProvider.getInstance().getBeanProvider().getBean("authorizationManager");
                AccessProfileManager accessProfileManager = (AccessProfileManager) BeanConfigUtil.getInstance().getBean("accessProfileManager");
                AccessProfile accessProfile = accessProfileManager.get(application.getOwner());
                // An owner id with no profile, or any owner type other than the two handled, falls
                // through to false.
                if (accessProfile != null) {
                    if (iAuthorizationManager.isUserInAccessProfile(null, Arrays.asList(accessProfile.getName()))) {
                        logger.debugString("The current invoke user is the application owner team member");
                        return true;
                    }
                }

            }
            logger.debugString("The current invoke user does not have permissions to view secrets in the application");
        } catch (Exception e) {
            // The message is logged at error level and the stack trace only at debug level; the
            // result is false.
            logger.errorString((ILogger.LazyDebugString) () -> "Error while checking whether user has permission to view secrets in application : " + e.getMessage());
            logger.debugStackTrace(e.getMessage(), e);
        }
        return false;
    }


    /**
     * It takes the team filter and username as input and returns applicable teams for the user.
     * If the user is part of administrators group then it returns all the teams in filter as applicable teams.
     *
     * If the user is not part of administrators group then the result will be the intersection of
     * incoming team filters and teams of the current logged in user.
     */
    public static List<AccessProfile> getApplicableTeamsFromFilter(
            final List<String> teamsFilter, final String userName) {
        logger.debugString(() -> "TeamUtils.getApplicableTeamsFromFilter called for username :" + userName + " teamsFilter : " + teamsFilter);
        List<AccessProfile> applicableTeams = new ArrayList<>();
        // An empty filter or a blank user name gives an empty list.
        if (CollectionUtils.isEmpty(teamsFilter)) {
            logger.debugString(() -> "teamsFilter is null or empty");
            return applicableTeams;
        }
        if (CollectionUtils.isBlank(userName)) {
            logger.debugString(() -> "userName is null or empty");
            return applicableTeams;
        }

        UserManager userManager = (UserManager) BeanConfigUtil.getInstance().getBean("userManager");
        AccessProfileManager accessProfileManager = (AccessProfileManager) BeanConfigUtil.getInstance().getBean("accessProfileManager");
        GroupManager groupManager = (GroupManager) BeanConfigUtil.getInstance().getBean("groupManager");

        // Administrator status means the login id resolves to a user whose id is among the user
        // ids of the "Administrators" group.
        User loggedInUser = userManager.getUserFromLoginId(userName);
        Group administratorGroup = groupManager.get("Administrators");
        if (loggedInUser != null && administratorGroup != null &&
                administratorGroup.getUserIds().contains(loggedInUser.getId())) {
            logger.debugString(() -> "Its an Administrator user so adding all the team filter to applicable list");
            // Administrators get every filter id that names an existing profile, in filter order;
            // unknown ids are dropped.
            for (String team : teamsFilter) {
                AccessProfile accessProfile = accessProfileManager.get(team);
                if (accessProfile != null) {
                    applicableTeams.add(accessProfile);
                }
            }
            logger.debugString(() -> "Applicable teams : " + applicableTeams.toString());
            return applicableTeams;
        }


        // With teamwork off this list is empty, so non-administrators get no applicable teams.
        List<Team> teamList = TeamUtils.getTeamsForUserId(userName);
        if (CollectionUtils.isEmpty(teamList)) {
            logger.debugString("Teams for the current user is null or empty");
            return applicableTeams;
        }
        // The result is the filter narrowed to the user's teams, in filter order, and repeated
        // filter ids repeat. Example: filter [A, C, A] with user teams [A, B] gives [A, A].
        for (String incomingTeamFilter : teamsFilter) {
            for (Team userTeam : teamList) {
                if (userTeam.getId().equals(incomingTeamFilter)) {
                    AccessProfile accessProfile = accessProfileManager.get(incomingTeamFilter);
                    if (accessProfile == null) {
                        continue;
                    }

                    applicableTeams.add(accessProfile);
                }
            }
        }
        logger.debugString(() -> "Applicable teams : " + applicableTeams.toString());


        return applicableTeams;
    }

}
