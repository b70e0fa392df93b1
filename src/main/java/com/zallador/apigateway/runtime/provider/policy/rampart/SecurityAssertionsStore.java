/*
 * Loads security policy files from two resource directories into in-memory lookups keyed by file
 * name. init must run before any getter, because it creates the maps that the getters read.
 * Binding assertions and issuer policies are kept as serialized XML strings. A binding file named
 * defaultBinding.policy is the exception: it is kept as a parsed element instead.
 */
package com.zallador.apigateway.runtime.provider.policy.rampart;

import com.zallador.apigateway.api.model.policy.AssertionConfiguration;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.security.ISecurityAssertionsStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;

public class SecurityAssertionsStore implements ISecurityAssertionsStore {

    Map<String, AssertionConfiguration> bindings;
    Map<String, AssertionConfiguration> tokenAssertionsConfiguration;
    Map<String, AssertionConfiguration> defaultIssuerPolicies;

    private OMElement defaultConfigurationElement;

    /**
     * A directory that is missing or unreadable makes listFiles return null and is skipped,
     * leaving its map empty. A second call to init replaces all three maps with fresh ones.
     */
    public void init() throws Exception {
       
        this.bindings = new HashMap<String, AssertionConfiguration>();
        this.tokenAssertionsConfiguration = new HashMap<String, AssertionConfiguration>();
        this.defaultIssuerPolicies = new HashMap<String, AssertionConfiguration>();
        //loading binding-assertions
        File bindingAssertionStore = getAbsolutePath("resources/security/policies/binding-assertions");
        File[] bindingAssertionFiles = bindingAssertionStore.listFiles();
        if (bindingAssertionFiles != null) {
            for (File file : bindingAssertionFiles) {
            	// The file name match ignores case, so "DefaultBinding.POLICY" also becomes the
            	// default element and is not added to bindings.
            	if("defaultBinding.policy".equalsIgnoreCase(file.getName())){
            		FileInputStream in = new FileInputStream(file);
            		try {
            			OMElement element = new StAXOMBuilder(in).getDocumentElement();
            			// Axiom builds the tree lazily, so build() must complete parsing before
            			// the finally block closes the stream the element still reads from.
            			element.build();
            			this.defaultConfigurationElement = element;
            		} finally {
            			in.close();
            		}
                } else {
                	AssertionConfiguration assertionConfiguration = getAssertionConfiguration(file);
                	this.bindings.put(file.getName(), assertionConfiguration);
                }
            }
        }
        
        //loading default-issuer-policies.
        File issuerPolicyStore = getAbsolutePath("resources/security/policies/issuer-policies");
        File[] isuerPolicyFiles = issuerPolicyStore.listFiles();
        if (isuerPolicyFiles != null) {
            for (File file : isuerPolicyFiles) {
                AssertionConfiguration assertionConfiguration = getAssertionConfiguration(file);
                this.defaultIssuerPolicies.put(file.getName(), assertionConfiguration);
            }
        }
    }

    /**
     * Keys are the full file names including any extension, so callers must pass the name exactly
     * as it appears in the directory.
     */
    public AssertionConfiguration getBindingConfiguration(String name) {
        return this.bindings.get(name);
    }

    public AssertionConfiguration getTokenAssertionConfiguration(String name) {
        return this.tokenAssertionsConfiguration.get(name);
    }

    public OMElement getDefaultBindingAssertion(){
    	return this.defaultConfigurationElement;
    }

    /**
     * Resolves the relative location through BeanConfigUtil; it is protected, so a subclass can
     * override where the policy directories are found.
     */
    protected File getAbsolutePath(String location) throws Exception {

    	String resolvedPath =BeanConfigUtil.getInstance().getResourceByPath(location);
    	return new File(resolvedPath);
    }
    
    /**
     * toString() serializes the whole document while the stream is still open, so the stored
     * string stays usable after the stream is closed. Open and parse errors propagate to init, but
     * an IOException on close is ignored.
     */
    private AssertionConfiguration getAssertionConfiguration(File file) throws FileNotFoundException, XMLStreamException {
        FileInputStream in = new FileInputStream(file);
        try {
            OMElement documentElement = new StAXOMBuilder(in).getDocumentElement();
            AssertionConfiguration configuration = new AssertionConfiguration();
            configuration.setConfigurationName(file.getName());
            configuration.setConfigurationElement(documentElement.toString());
            return configuration;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }

	@Override
	public AssertionConfiguration getDefaultIssuerPolicy(String name) {
       return this.defaultIssuerPolicies.get(name);
	}

}
