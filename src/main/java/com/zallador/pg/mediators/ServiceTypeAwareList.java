package com.zallador.pg.mediators;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.pg.policy.IPolicy;

/**
 * The policies of a stage for one service type. A policy that declares it does not support the type
 * (through a public boolean verifyType(ServiceType) method, as the runtime policy actions have) is
 * not added.
 */
public class ServiceTypeAwareList {

    private final ServiceType type;

    private final List<IPolicy> list = new ArrayList<IPolicy>();

    public ServiceTypeAwareList(ServiceType type) {
        this.type = type;
    }

    public ServiceType getType() {
        return type;
    }

    /**
     * @return true when the policy supports the service type of the list
     */
    public boolean supports(IPolicy policy) {
        if (policy == null) {
            return false;
        }
        if (type == null) {
            return true;
        }
        try {
            Method verify = policy.getClass().getMethod("verifyType", ServiceType.class);
            Object result = verify.invoke(policy, type);
            return !(result instanceof Boolean) || (Boolean) result;
        } catch (NoSuchMethodException e) {
            return true;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    public synchronized boolean add(IPolicy policy) {
        return supports(policy) && list.add(policy);
    }

    public synchronized void add(int pos, IPolicy policy) {
        if (supports(policy)) {
            list.add(pos, policy);
        }
    }

    public synchronized boolean addAll(Collection<? extends IPolicy> policies) {
        boolean changed = false;
        if (policies != null) {
            for (IPolicy policy : policies) {
                changed |= add(policy);
            }
        }
        return changed;
    }

    public synchronized int size() {
        return list.size();
    }

    public synchronized IPolicy get(int pos) {
        return list.get(pos);
    }

    public synchronized int indexOf(IPolicy policy) {
        return list.indexOf(policy);
    }

    public synchronized boolean remove(IPolicy policy) {
        return list.remove(policy);
    }

    public synchronized IPolicy remove(int pos) {
        return list.remove(pos);
    }

    /**
     * @return a read-only snapshot of the policies, in order
     */
    public synchronized List<IPolicy> getList() {
        return Collections.unmodifiableList(new ArrayList<IPolicy>(list));
    }

    public Stream<IPolicy> stream() {
        return getList().stream();
    }
}
