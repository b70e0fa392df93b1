package com.zallador.apigateway.api.model.policy;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wrapper for resource and the operation/method to which the policy applies
 *
 */
public class ResourceMethodIndex implements Serializable {
    private static final long serialVersionUID = 8088344177287936729L;

    private String resourceName;

    /**
     * CopyOnWriteArrayList lets callers iterate while methods are added, at the cost of copying
     * the array on each add.
     */
    private List<String> applicableMethods = new CopyOnWriteArrayList<>();

    /**
     * Adds all applicable methods.
     * 
     * @param methodIndex
     *            the method index
     */
    public void addAllMethods(final ResourceMethodIndex methodIndex) {
        // A null or empty index adds nothing. Methods already present are skipped by
        // addApplicableMethod.
        if (methodIndex != null && !methodIndex.getApplicableMethods().isEmpty()) {
            for (final String method : methodIndex.getApplicableMethods()) {
                addApplicableMethod(method);
            }
        }
    }

    /**
     * Adds the applicable method.
     * 
     * @param method
     *            the applicable method
     */
    public void addApplicableMethod(final String method) {
        // Adding through this method keeps the list free of duplicates; lists installed by
        // setApplicableMethods are not checked.
        if (!getApplicableMethods().contains(method)) {
            getApplicableMethods().add(method);
        }
    }

    /**
     * Gets the applicable methods list.
     * 
     * @return the applicable methods list
     */
    public List<String> getApplicableMethods() {
        return this.applicableMethods;
    }

    /**
     * Gets the resource name.
     * 
     * @return the resource name
     */
    public String getResourceName() {
        return this.resourceName;
    }

    /**
     * Checks if is method applicable.
     * 
     * @param method
     *            the method
     * @return true, if is method applicable
     */
    public boolean isMethodApplicable(final String method) {
        return getApplicableMethods().contains(method);
    }

    /**
     * Sets the applicable methods list.
     * 
     * @param applicableMethods
     *            the applicable methods list
     */
    public void setApplicableMethods(final List<String> applicableMethods) {
        // Stored as given, not wrapped. A null list makes later add and lookup calls throw
        // NullPointerException.
        this.applicableMethods = applicableMethods;
    }

    /**
     * Sets the resource name.
     * 
     * @param resourceName
     *            the resource name to set
     */
    public void setResourceName(final String resourceName) {
        this.resourceName = resourceName;
    }

}
