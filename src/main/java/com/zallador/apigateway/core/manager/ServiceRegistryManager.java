/*
 * Implements the service-registry interface on top of AliasManager, storing each registry as an
 * alias of type serviceRegistryAlias. Every method fetches the AliasManager bean by the name
 * "aliasManager" on each call instead of keeping a reference. Writes pass the registry's model to
 * the alias manager; reads turn stored aliases back into registries through
 * ServiceRegistryFactory.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.ServiceRegistryModel;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.serviceregistry.IServiceRegistry;
import com.zallador.pg.serviceregistry.IServiceRegistryManager;
import com.zallador.pg.serviceregistry.ServiceRegistryFactory;

import java.util.ArrayList;
import java.util.List;

public class ServiceRegistryManager implements IServiceRegistryManager{
    @Override
    public void createServiceRegistry(IServiceRegistry serviceRegistry) throws Exception {
        AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
        // The registry is saved as its underlying alias model, so alias-level rules in
        // AliasManager apply to it.
        aliasManager.createAlias(serviceRegistry.getServiceRegistryModel());
    }

    @Override
    public void updateServiceRegistry(IServiceRegistry serviceRegistry) throws Exception {
        AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
        aliasManager.updateAlias(serviceRegistry.getServiceRegistryModel());
    }

    @Override
    public IServiceRegistry getServiceRegistry(String serviceRegistryName) throws Exception {
        AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
        Alias alias = aliasManager.getAlias(serviceRegistryName);
        // A name that resolves to another kind of alias is reported as absent by returning null.
        if(alias.getType() != AliasType.serviceRegistryAlias) return null;
        return ServiceRegistryFactory.buildServiceRegistry((ServiceRegistryModel) alias);
    }

    @Override
    public void deleteServiceRegistry(String serviceRegistryName) throws Exception {
        AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
        // Like getServiceRegistry, this method checks the alias type before deleting.
        Alias alias = aliasManager.getAlias(serviceRegistryName);
        // An alias of another type is left untouched and no error is raised.
        if(alias.getType() != AliasType.serviceRegistryAlias) return;
        aliasManager.deleteAlias(alias.getId());
    }

    @Override
    public List<IServiceRegistry> getAllServiceRegistries() throws Exception {
        AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
        // Filters aliases on the field "type" equal to "serviceRegistryAlias"; the first argument
        // is passed as null.
        List<Alias> serviceRegistryAliases = aliasManager.getAliasByQuery(null, "type", "serviceRegistryAlias");
        List<IServiceRegistry> serviceRegistries = new ArrayList<IServiceRegistry>();
        for(Alias alias: serviceRegistryAliases) {
            IServiceRegistry serviceRegistry = ServiceRegistryFactory.buildServiceRegistry((ServiceRegistryModel) alias);
            // Aliases that the factory returns null for are dropped, so the list can be shorter
            // than the number of aliases found.
            if(serviceRegistry !=null)
                serviceRegistries.add(serviceRegistry);
        }
        return serviceRegistries;
    }
}
