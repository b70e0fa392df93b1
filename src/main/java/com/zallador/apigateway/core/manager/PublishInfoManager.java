/*
 * Stores publish information entities and passes their lifecycle events to registered listeners,
 * both on the node that made the change and on other cluster nodes. A local create, update or
 * remove calls the listeners first, then persists, then sends a cluster notification; update and
 * delete notifications also carry the previous object. On receiving nodes, notifyCreate and
 * notifyUpdate reload the entity from persistence before calling listeners, while notifyDelete
 * uses the old object carried in the notification.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.events.GatewayRegistrableEventListener;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.publishApi.PublishInfo;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishInfo;
import com.zallador.apigateway.core.cluster.IClusterListener;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.publish.IPublishInfoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PublishInfoManager extends BaseManager<PublishInfo> implements IPublishInfoManager, IClusterListener {

    private static PGLoggingResources LOG_RES = new PGLoggingResources(PublishInfoManager.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

    /**
     * Starts as an empty list so the manager works with no listeners; setListeners replaces the
     * whole list.
     */
    private List<GatewayRegistrableEventListener<PublishInfo, String>> listeners = new ArrayList<>();

    public PublishInfoManager() {
        super(NotifierType.PUBLISH_INFO_MANAGER, GatewayEntityType.PUBLISH_INFO);
    }

    public void setListeners(List<GatewayRegistrableEventListener<PublishInfo, String>> listeners) {
        this.listeners = listeners;
    }

    public void createPublishInfo(PublishInfo publishInfo) throws Exception {
        // Listeners run before the save, so a listener that throws stops both the save and the
        // notification.
        callListenersForCreate(publishInfo);
        getPersistenceHandler().saveEntity(publishInfo.getEntityId(), publishInfo);
        sendCreateNotification(publishInfo.getEntityId());
    }

    @Override
    public PublishInfo getPublishInfo(String entityId) {
        return getPersistenceHandler().getEntity(entityId);
    }

    @Override
    public void updatePublishInfo(PublishInfo newPublishInfo, PublishInfo oldPublishInfo) {
        callListenersForUpdate(newPublishInfo, oldPublishInfo);
        getPersistenceHandler().saveEntity(newPublishInfo.getEntityId(), newPublishInfo);
        // The old object travels with the notification so that receiving nodes can pass both
        // versions to onUpdate.
        NotifyData notifyData = new NotifyData(getType(), newPublishInfo.getEntityId());
        notifyData.setOldObject(oldPublishInfo);
        sendUpdateNotification(notifyData);
    }

    /**
     * Keys entries by service registry id; when two share an id, the later one in the list wins.
     * Example: [A(r1), B(r1), C(r2)] gives {r1: B, r2: C}.
     */
    public HashMap<String, ServiceRegistryPublishInfo> convertListToMap(List<ServiceRegistryPublishInfo> objs) {
        HashMap<String, ServiceRegistryPublishInfo> map = new HashMap<>();
        for (ServiceRegistryPublishInfo obj : objs) {
            map.put(obj.getServiceRegistryId(), obj);
        }
        return map;
    }

    @Override
    public void removePublishInfo(String publishInfoId) throws Exception {
        // A missing id is ignored with a warning instead of an error, so removing the same id
        // twice is harmless.
        PublishInfo publishInfo = getPublishInfo(publishInfoId);
        if (publishInfo == null) {
            LOG_RES.logger().warnString("No publish-info found for given apiId: " + publishInfoId + ". Ignoring this entry");
            return;
        }
        callListenersForDelete(publishInfo);
        getPersistenceHandler().deleteEntity(publishInfoId);
        NotifyData notifyData = new NotifyData(getType(), publishInfo.getEntityId());
        notifyData.setOldObject(publishInfo);
        sendDeleteNotification(notifyData);
    }

    @Override
	public void notifyCreate(NotifyData notifyData) {
        super.notifyCreate(notifyData);
        log(String.format("notifyCreate: %s", notifyData));
        PublishInfo oldPublishInfo = null;
        // Create notifications carry no old object; the entity is reloaded by id, and listeners
        // get onCreate only if it is found.
        updatedCacheAndNotifyListeners(true, notifyData.getId(), oldPublishInfo);
	}
    
    @Override
	public void notifyUpdate(NotifyData notifyData) {
        super.notifyUpdate(notifyData);
        log(String.format("notifyUpdate: %s", notifyData));
        String entityId = notifyData.getId();
        // If the notification carries no old object, the update is not passed on to listeners.
        updatedCacheAndNotifyListeners(false, entityId, (PublishInfo)notifyData.getOldObject());
	}
	
	@Override
	public void notifyDelete(NotifyData notifyData) {
        PublishInfo oldPublishInfo = (PublishInfo)notifyData.getOldObject();
        callListenersForDelete(oldPublishInfo); // In case of delete, the listeners are called before the base delete handling
		super.notifyDelete(notifyData);
	}

	/**
	 * The register flag selects onCreate; otherwise onUpdate runs only when the old version is
	 * known.
	 */
	private void updatedCacheAndNotifyListeners(boolean register, String entityId, PublishInfo oldPublishInfo) {
		PublishInfo publishInfo = getPublishInfo(entityId);
		if (register) {
			callListenersForCreate(publishInfo);
		}else if (oldPublishInfo != null) {
			callListenersForUpdate(publishInfo, oldPublishInfo);
		}
	}

	private void callListenersForCreate(PublishInfo publishInfo) {
		if (publishInfo == null) {
            return;
        }
        listeners.stream().forEach(x -> x.onCreate(publishInfo));
	}
	
	private void callListenersForUpdate(PublishInfo publishInfo, PublishInfo oldPublishInfo) {
		listeners.stream().forEach(x -> x.onUpdate(publishInfo, oldPublishInfo));
	}
	
	private void callListenersForDelete(PublishInfo publishInfo) {
		if (publishInfo == null) {
            return;
        }
        listeners.stream().forEach(x -> {x.onDelete(publishInfo);});
	}

    private void log(String txt) {
        LOG_RES.logger().traceString("PublishInfoManager." + txt);
    }

}
