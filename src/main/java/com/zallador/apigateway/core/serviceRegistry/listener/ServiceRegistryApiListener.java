/*
 * Keeps an API's service registry publishing in step with gateway API events. An update that
 * switches the API on republishes this host's suspended registry entries, and one that switches it
 * off unregisters its published ones. A delete removes the API's stored publish info. Both toggles
 * fetch the publish info and alias managers from the bean container, filter entries by status,
 * build a registry client per alias, then save the publish info. Failures inside these steps are
 * logged as warnings rather than thrown.
 */
package com.zallador.apigateway.core.serviceRegistry.listener;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.ServiceRegistryModel;
import com.zallador.apigateway.api.model.publishApi.PublishInfo;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishInfo;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishResponse;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryUnpublishResponse;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.publish.IPublishInfoManager;
import com.zallador.pg.serviceregistry.IServiceRegistry;
import com.zallador.pg.serviceregistry.ServiceRegistryFactory;

import java.net.InetAddress;
import java.util.List;

public class ServiceRegistryApiListener  implements GatewayEventListener<GatewayAPI> {

    public static final String BEAN_NAME = "serviceRegistryApiListener";

    private static final PGLoggingResources LOG_RES =
            new PGLoggingResources(ServiceRegistryApiListener.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

    /**
     * Only a change of the active flag triggers work. Old inactive and new active calls
     * onActivateApi, and old active and new inactive calls onDeactivateApi. An update that leaves
     * the flag as it was does nothing. Both calls receive the new object.
     */
    @Override
    public void onUpdate(GatewayAPI newObj, GatewayAPI oldObj) {
        if (newObj.getIsActive() && !oldObj.getIsActive()){
            onActivateApi(newObj);
        } else if (!newObj.getIsActive() && oldObj.getIsActive()){
            onDeactivateApi(newObj);
        }
    }

    @Override
    public void onLoad(GatewayAPI obj) {
    }

    /**
     * Removes the stored publish info keyed by the API id, without calling any registry. An API
     * with no publish info is logged at debug level and left alone. Any Throwable, including bean
     * lookup failures, is caught and logged as a warning, so nothing is thrown back to the event
     * source.
     */
    @Override
    public void onDelete(GatewayAPI obj) {
        LOG_RES.logger().debugString("Delete api "+obj.getApiName()+
                ": Removing service registry publish info associated with the api");
        try {
            IPublishInfoManager publishInfoManager =
                    (IPublishInfoManager)BeanConfigUtil.getInstance().getBean("publishInfoManager");

            String apiId = obj.getId();
            PublishInfo publishInfo = publishInfoManager.getPublishInfo(apiId);
            if (publishInfo == null) {
                LOG_RES.logger().debugString("No publish information found for the api " + obj.getApiName() +" with id : "+obj.getId());
                return;
            }
            publishInfoManager.removePublishInfo(apiId);
            LOG_RES.logger().debugString("Delete api "+obj.getApiName()+
                    ": Successfully removed service registry publish info associated with the api");
        } catch (Throwable t) {
            LOG_RES.logger().warnString("Delete api "+obj.getApiName()+
                    ": Error occurred while removing service registry publish info associated with the api. Error Details: " + t.getMessage());
        }
    }

    /**
     * Creating or loading an API triggers no registry action; publishing changes only through
     * updates and deletes.
     */
    @Override
    public void onCreate(GatewayAPI obj) {
    }

    /**
     * Republishes only entries marked SUSPENDED that are stored under this host; entries for other
     * nodes and entries in any other status are left as they are.
     */
    public void onActivateApi(GatewayAPI api) {
        LOG_RES.logger()
                .debugString("Activate api "+api.getApiName()+
                             ": Republishing any suspended service registry endpoints associated with the api");
        try {
            IPublishInfoManager publishInfoManager =
                    (IPublishInfoManager)BeanConfigUtil.getInstance().getBean("publishInfoManager");
            
            AliasManager aliasManager =(AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");

            PublishInfo publishInfo = publishInfoManager.getPublishInfo(api.getId());
            if (publishInfo == null) {
                LOG_RES.logger().debugString("No publish information found for the api " + api.getApiName() +" with id : "+api.getId());
                return;
            }
            // The loop works on this new PublishInfo built from the stored one. Both objects go to
            // updatePublishInfo at the end, the new one first and the stored one second.
            PublishInfo clonedPublishInfo = new PublishInfo(publishInfo);

            // The local host name selects the entries from the per-node map, so only entries
            // stored under this host's name are handled; a failed name lookup throws and ends in
            // the catch block below.
            String node = InetAddress.getLocalHost().getHostName();
            List<ServiceRegistryPublishInfo> serviceRegistryPublishInfos = clonedPublishInfo.getNodeVsServiceRegistryPublishInfos().get(node);
            if (serviceRegistryPublishInfos == null) {
                LOG_RES.logger().debugString("No publish information found in this node for the api " + api.getApiName() +" with id : "+api.getId());
                return;
            }

            for (ServiceRegistryPublishInfo serviceRegistryPublishInfo : serviceRegistryPublishInfos) {
                if (serviceRegistryPublishInfo.getStatus() != ServiceRegistryPublishInfo.PublishStatus.SUSPENDED) {
                    continue;
                }

                String serviceRegistryId = serviceRegistryPublishInfo.getServiceRegistryId();

                Alias alias = aliasManager.getAliasById(serviceRegistryId);
                // An id that no longer resolves, or that resolves to an alias of another type, is
                // skipped with a coded debug message, since only a service registry alias can be
                // cast to ServiceRegistryModel below.
                if (alias == null || alias.getType() != AliasType.serviceRegistryAlias) {
                    LOG_RES.logger().debug("0001.0158",serviceRegistryId);
                    continue;
                }
                IServiceRegistry serviceRegistry = ServiceRegistryFactory.buildServiceRegistry((ServiceRegistryModel) alias);
                ServiceRegistryPublishResponse publishResponse = serviceRegistry.registerService(api, serviceRegistryPublishInfo, true);

                // A failed response is only logged; the loop goes on with the next entry, and the
                // publish info is still saved afterwards.
                if (publishResponse.isSuccess()) {
                    LOG_RES.logger().debugString("Activate api "+api.getApiName()+
                            ": Successfully republished the suspended endpoints of api " + api.getApiName()
                            + " to service registry " + alias.getName());
                } else {
                    LOG_RES.logger().warnString( "Republishing the suspended endpoints of api " + api.getApiName()
                            +" to service registry " + alias.getName() + " failed." );
                    LOG_RES.logger().warnString( "Failure details: " + publishResponse.getFailureReason());
                }
            }
            // Runs once after every entry has been tried, whatever the individual outcomes; if
            // anything earlier throws, control jumps to the catch block and this save is skipped.
            publishInfoManager.updatePublishInfo(clonedPublishInfo, publishInfo);
        } catch (Throwable t) {
            LOG_RES.logger().warnString("Activate api "+api.getApiName()+
                        ": Error occurred while republishing the associated "+
                        " suspended service registry endpoints. Error Details: " + t.getMessage());
        }
    }

    /**
     * Mirrors onActivateApi: it picks this host's entries whose status is PUBLISHED, calls
     * unRegisterService for each one whose id resolves to a service registry alias, then saves the
     * publish info the same way. Entries already SUSPENDED or in any other status are skipped.
     */
    public void onDeactivateApi(GatewayAPI api) {
        LOG_RES.logger().debugString("Deactivate api "+api.getApiName()+
                ": Suspending any published service registry endpoints associated with the api");
        try {
            IPublishInfoManager publishInfoManager =
                    (IPublishInfoManager)BeanConfigUtil.getInstance().getBean("publishInfoManager");

            AliasManager aliasManager =(AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");

            PublishInfo publishInfo = publishInfoManager.getPublishInfo(api.getId());
            if (publishInfo == null) {
                LOG_RES.logger().debugString("No publish information found for the api " + api.getApiName() +" with id : "+api.getId());
                return;
            }
            PublishInfo clonedPublishInfo = new PublishInfo(publishInfo);

            String node = InetAddress.getLocalHost().getHostName();
            List<ServiceRegistryPublishInfo> serviceRegistryPublishInfos = clonedPublishInfo.getNodeVsServiceRegistryPublishInfos().get(node);
            if (serviceRegistryPublishInfos == null) {
                LOG_RES.logger().debugString("No publish information found in this node for the api " + api.getApiName() +" with id : "+api.getId());
                return;
            }

            for (ServiceRegistryPublishInfo serviceRegistryPublishInfo : serviceRegistryPublishInfos) {
                if (serviceRegistryPublishInfo.getStatus() != ServiceRegistryPublishInfo.PublishStatus.PUBLISHED) {
                    continue;
                }

                String serviceRegistryId = serviceRegistryPublishInfo.getServiceRegistryId();

                Alias alias = aliasManager.getAliasById(serviceRegistryId);
                // Same alias check as on activation: a missing alias or one of another type is
                // skipped, and that entry is not touched.
                if ( alias == null || alias.getType() != AliasType.serviceRegistryAlias ) {
                    LOG_RES.logger().debug("0001.0158",serviceRegistryId);
                    continue;
                }
                IServiceRegistry serviceRegistry = ServiceRegistryFactory.buildServiceRegistry((ServiceRegistryModel) alias);
                ServiceRegistryUnpublishResponse unpublishResponse = serviceRegistry.unRegisterService(api, serviceRegistryPublishInfo, true);

                // One registry failing to unregister does not stop the rest; the failure reason is
                // logged and the loop moves on.
                if (unpublishResponse.isSuccess()) {
                    LOG_RES.logger().debugString("Deactivate api "+api.getApiName()+
                            ": Successfully suspended the published endpoints of api " + api.getApiName()
                            + " from service registry " + alias.getName());
                } else {
                    LOG_RES.logger().warnString( "Deactivate api "+api.getApiName()+
                            ": Unpublishing the associated "+" published endpoints from service registry " + alias.getName() + " failed.");
                    LOG_RES.logger().warnString("Failure details: " + unpublishResponse.getFailureReason());
                }
            }
            // Saved even when some unregister calls failed, as on the activation path; an
            // exception before this point skips the save.
            publishInfoManager.updatePublishInfo(clonedPublishInfo, publishInfo);
        } catch (Throwable t) {
            LOG_RES.logger().warnString("Deactivate api "+api.getApiName()+
                    ": Error occurred while suspending the associated "+
                    " service registry published endpoints. Error Details: " + t.getMessage());
        }
    }
}
