/*
 * Serves REST POST, PUT, GET and DELETE for one resource type. It converts the pipeline into an
 * entity of type T, persists it through the manager's persistence handler, then clears the
 * pipeline and writes the result back through the same converter. The converter comes from the
 * "converterFactory" bean on each call, keyed by resource type and converter class. Hook functions
 * run after create and update, and before delete. Their return values replace the saved entity in
 * the POST and PUT responses.
 */
package com.zallador.apigateway.is.rest.resource.handler;

import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.manager.BaseManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterContext;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * This is the default implementation of the resource handler interface, and most of the resources are expected to utilize this
 * where simple CRUD operation needs to be done.
 */
public class DefaultResourceHandler<T extends GatewayEntity, C extends ConverterContext> implements IResourceHandler {

    private final BaseManager<T> manager;
    private final Class<? extends Converter<T, C>> converterClass;
    private final ResourceType resourceType;
    /**
     * Passed to List.toArray so the result has the runtime type T[]. A zero-length array makes
     * toArray allocate a new array of the list's size.
     */
    private final T[] emptyArray;
    /**
     * Each hook's return value becomes the object written back to the pipeline, so a hook must
     * return the entity rather than null unless a null response is intended.
     */
    private final Function<T, T> onCreate;
    private final BiFunction<T, T, T> onUpdate;
    private final Function<T, T> onDelete;

    /**
     * The raw BaseManager parameter is assigned to BaseManager<T> without a check. A manager for a
     * different entity type would only fail later, at a cast.
     */
    public DefaultResourceHandler(ResourceType resourceType, BaseManager manager,
                                  Class<? extends Converter<T, C>> converterClass, T[] emptyArray, Function<T, T> onCreate, BiFunction<T, T, T> onUpdate,
                                  Function<T, T> onDelete) {
        this.resourceType = resourceType;
        this.manager = manager;
        this.converterClass = converterClass;
        this.emptyArray = emptyArray;
        this.onCreate = onCreate;
        this.onUpdate = onUpdate;
        this.onDelete = onDelete;
    }

    /**
     * If the converter yields null, the save and onCreate are skipped, the pipeline is still
     * cleared, and null is passed to convertToIData.
     */
    @Override
    public void handlePostRequest(IData p) throws Exception {
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        Converter<T, C> converter = convFactory.getConverter(resourceType, converterClass);
        T object = converter.convertToObject(p);
        if (object != null) {
            // The entity is saved under its own entity id. The saved instance returned by
            // saveEntity, not the converted one, is what onCreate receives.
            object = manager.getPersistenceHandler().saveEntity(object.getEntityId(), object);
            object = onCreate.apply(object);
        }
        // Clearing comes after conversion because convertToObject reads the request from the
        // pipeline. The response is then the converter's output alone.
        Service.doInvoke("pub.flow", "clearPipeline", p);
        converter.convertToIData(object, p.getCursor());
    }

    @Override
    public void handlePutRequest(IData p) throws Exception {
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        Converter<T, C> converter = convFactory.getConverter(resourceType, converterClass);
        // The "$resourceID" value overwrites any top-level "id" entry before conversion, so the
        // converted entity's id comes from the resource id rather than from the payload.
        IDataUtil.put(p.getCursor(), "id", IDataUtil.get(p.getCursor(), "$resourceID"));
        T object = converter.convertToObject(p);
        if (object != null) {
            // The old entity is read before saveEntity. If the two steps were swapped, onUpdate
            // would receive the already-saved state as its first argument.
            T oldObject = manager.getPersistenceHandler().getEntity(object.getEntityId());
            object = manager.getPersistenceHandler().saveEntity(object.getEntityId(), object);
            object = onUpdate.apply(oldObject, object);
        }
        Service.doInvoke("pub.flow", "clearPipeline", p);
        converter.convertToIData(object, p.getCursor());
    }

    @Override
    public void handleGetRequest(IData p) throws Exception {
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        Converter<T, C> converter = convFactory.getConverter(resourceType, converterClass);
        String objId = IDataUtil.getString(p.getCursor(), "$resourceID");
        // A null or empty "$resourceID" selects the list branch. That branch writes every entity
        // as an array and, unlike the single-entity branch, does not clear the pipeline first.
        if (objId == null || objId.isEmpty()) {
            List<T> objects = manager.getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
            converter.convertToIDataArray(objects.toArray(emptyArray), p.getCursor());
        } else {
            T object = manager.getPersistenceHandler().getEntity(objId);
            Service.doInvoke("pub.flow", "clearPipeline", p);
            converter.convertToIData(object, p.getCursor());
        }
    }

    /**
     * Returns 404 only when no resource id is given. It returns 204 even if no entity exists under
     * that id, in which case onDelete is skipped but deleteEntity is still called.
     */
    @Override
    public int handleDeleteRequest(IData p) throws Exception {
        String objectId = IDataUtil.getString(p.getCursor(), "$resourceID");
        if (objectId == null || objectId.isEmpty()) {
            return 404;
        } else {
            T object = manager.getPersistenceHandler().getEntity(objectId);
            if (object != null) {
                // Runs before deleteEntity so the hook sees the stored entity. Its return value is
                // discarded.
                onDelete.apply(object);
            }
            manager.getPersistenceHandler().deleteEntity(objectId);
            return 204;
        }
    }
}
