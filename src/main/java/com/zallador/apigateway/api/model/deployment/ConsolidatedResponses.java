/*
 * Collects the responses of deployment operations into twelve lists, one per kind of operation.
 * Each list is filled through an add method and read through a getter that returns a read-only
 * view. The lists are created empty in the constructor and only grow, because nothing here removes
 * entries or replaces a list. inspect builds a readable text dump by walking six of the lists in a
 * fixed order, through private helpers that share one StringBuilder.
 */
package com.zallador.apigateway.api.model.deployment;

import com.zallador.apigateway.api.model.deployment.alias.AliasRemoveResponse;
import com.zallador.apigateway.api.model.deployment.alias.AliasUpdateResponse;
import com.zallador.apigateway.api.model.deployment.apikeys.ApiKeyUndeployResponse;
import com.zallador.apigateway.api.model.deployment.apikeys.ApiKeysDeployResponse;
import com.zallador.apigateway.api.model.deployment.oauth2.OAuth2ClientDeploymentResponse;
import com.zallador.apigateway.api.model.deployment.oauth2.OAuth2ClientUndeploymentResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * The lists are plain ArrayLists, so adds coming from several threads at once need outside
 * locking.
 */
public class ConsolidatedResponses {

	//=========================================================================
	// Fields
	//=========================================================================

    private Collection<VirtualServiceDeployResponse> deployResponses;
    private Collection<VirtualServiceUndeployResponse> undeployResponses;
    private Collection<ConsumerApplicationUpdateResponse> consumerAppUpdateResponses;
    private Collection<ConsumerApplicationRemoveResponse> consumerAppRemoveResponses;
    private Collection<RegisteredConsumerNamesUpdateResponse> registerdConsumerNamesUpdateResponses;
    private Collection<RegisteredConsumerNamesRemoveResponse> registerdConsumerNamesRemoveResponses;
    /**
     * The API key, OAuth2 and alias lists are filled and read like the others, but inspect does
     * not write them.
     */
    private Collection<ApiKeysDeployResponse> apiKeysDeployResponses;
    private Collection<ApiKeyUndeployResponse> apiKeyUndeployResponses;
    private Collection<OAuth2ClientDeploymentResponse> oAuth2ClientDeploymentResponses;
    private Collection<OAuth2ClientUndeploymentResponse> oAuth2ClientUndeploymentResponses;
    private Collection<AliasUpdateResponse> aliasUpdateResponses;
    private Collection<AliasRemoveResponse> aliasRemoveResponses;

    //=========================================================================
	// Constructors
	//=========================================================================

	public ConsolidatedResponses() {
		// Every list starts as an empty ArrayList, so the add methods can append at once and the
		// getters return an empty view rather than null. An ArrayList keeps call order and accepts
		// duplicates.
		deployResponses = new ArrayList<VirtualServiceDeployResponse>();
        undeployResponses = new ArrayList<VirtualServiceUndeployResponse>();
        consumerAppUpdateResponses = new ArrayList<ConsumerApplicationUpdateResponse>();
        consumerAppRemoveResponses = new ArrayList<ConsumerApplicationRemoveResponse>();
        registerdConsumerNamesUpdateResponses = new ArrayList<RegisteredConsumerNamesUpdateResponse>();
        registerdConsumerNamesRemoveResponses = new ArrayList<RegisteredConsumerNamesRemoveResponse>();
		apiKeysDeployResponses = new ArrayList<ApiKeysDeployResponse>();
        apiKeyUndeployResponses = new ArrayList<ApiKeyUndeployResponse>();
		oAuth2ClientDeploymentResponses = new ArrayList<OAuth2ClientDeploymentResponse>();
		oAuth2ClientUndeploymentResponses = new ArrayList<OAuth2ClientUndeploymentResponse>();
		aliasUpdateResponses = new ArrayList<AliasUpdateResponse>();
		aliasRemoveResponses = new ArrayList<AliasRemoveResponse>();
	}

	//=========================================================================
	// Getter & Setter methods
	//=========================================================================

    public void addDeployResponse(VirtualServiceDeployResponse inResponse) {
        // Appends without checks. Pass a non-null response: inspect calls inspect() on every
        // element of this list, so a null entry would throw NullPointerException there.
        this.deployResponses.add(inResponse);
    }

    public Collection<VirtualServiceDeployResponse> getDeployResponses() {
        // Returns a live read-only view, not a copy. Responses added afterwards appear in it, and
        // add or remove on the view throws UnsupportedOperationException.
        return Collections.unmodifiableCollection(deployResponses);
    }

    /**
     * Takes one response despite the plural name and appends it to the undeploy list.
     */
    public void addUndeployResponses(VirtualServiceUndeployResponse inResponse) {
        this.undeployResponses.add(inResponse);
    }

    public Collection<VirtualServiceUndeployResponse> getUndeployResponses() {
        return Collections.unmodifiableCollection(undeployResponses);
    }

    public void addConsumerAppUpdateResponse(ConsumerApplicationUpdateResponse inResponse) {
        this.consumerAppUpdateResponses.add(inResponse);
    }

    public Collection<ConsumerApplicationUpdateResponse> getConsumerAppUpdateResponses() {
        return Collections.unmodifiableCollection(consumerAppUpdateResponses);
    }

    public void addConsumerAppRemoveResponse(ConsumerApplicationRemoveResponse inResponse) {
        this.consumerAppRemoveResponses.add(inResponse);
    }

    public Collection<ConsumerApplicationRemoveResponse> getConsumerAppRemoveResponses() {
        return Collections.unmodifiableCollection(consumerAppRemoveResponses);
    }

    public void addRegisterdConsumerNamesUpdateResponse(RegisteredConsumerNamesUpdateResponse inResponse) {
        this.registerdConsumerNamesUpdateResponses.add(inResponse);
    }

    public Collection<RegisteredConsumerNamesUpdateResponse> getRegisterdConsumerNamesUpdateResponses() {
        return Collections.unmodifiableCollection(registerdConsumerNamesUpdateResponses);
    }

    /**
     * Appends to the list returned by getRegisterdConsumerNamesRemoveResponses; the add method and
     * the getter are spelled differently.
     */
    public void addRegisteredConsumerNamesRemoveResponse(RegisteredConsumerNamesRemoveResponse inResponse) {
        this.registerdConsumerNamesRemoveResponses.add(inResponse);
    }

    public Collection<RegisteredConsumerNamesRemoveResponse> getRegisterdConsumerNamesRemoveResponses() {
        return Collections.unmodifiableCollection(registerdConsumerNamesRemoveResponses);
    }

	public Collection<ApiKeysDeployResponse> getApiKeysDeployResponses() {
		return Collections.unmodifiableCollection(apiKeysDeployResponses);
	}

	public void addApiKeysDeployResponse(ApiKeysDeployResponse inResponse) {
        this.apiKeysDeployResponses.add(inResponse);
    }

	public Collection<ApiKeyUndeployResponse> getApiKeyUndeployResponses() {
        return Collections.unmodifiableCollection(apiKeyUndeployResponses);
    }

	/**
	 * Takes a single response; the list keeps every one added, duplicates included.
	 */
	public void addApiKeyUndeployResponse(ApiKeyUndeployResponse apiKeyUndeployResponse) {
        this.apiKeyUndeployResponses.add(apiKeyUndeployResponse);
    }

	/**
	 * @return the oAuth2ClientDeploymentResponses
	 */
	public Collection<OAuth2ClientDeploymentResponse> getOAuth2ClientDeploymentResponses() {
		return Collections.unmodifiableCollection(oAuth2ClientDeploymentResponses);
	}

	/**
	 * @param oAuth2ClientDeploymentResponse
	 *            the oAuth2ClientDeploymentResponse to add
	 */
	public void addOAuth2ClientDeploymentResponses(OAuth2ClientDeploymentResponse oAuth2ClientDeploymentResponse) {
		this.oAuth2ClientDeploymentResponses.add(oAuth2ClientDeploymentResponse);
	}

	/**
	 * @return the oAuth2ClientUndeploymentResponses
	 */
	public Collection<OAuth2ClientUndeploymentResponse> getOAuth2ClientUndeploymentResponses() {
		return Collections.unmodifiableCollection(oAuth2ClientUndeploymentResponses);
	}

	/**
	 * @param oAuth2ClientUndeploymentResponse
	 *            the oAuth2ClientUndeploymentResponse to add
	 */
	public void addOAuth2ClientUndeploymentResponses(OAuth2ClientUndeploymentResponse oAuth2ClientUndeploymentResponse) {
		this.oAuth2ClientUndeploymentResponses.add(oAuth2ClientUndeploymentResponse);
	}

	/**
	 * Alias results are collected here but are only read back through getAliasUpdateResponses, not
	 * by inspect.
	 */
	public void addAliasUpdateResponse(AliasUpdateResponse aliasUpdateResponse) {
        this.aliasUpdateResponses.add(aliasUpdateResponse);
    }

	public Collection<AliasUpdateResponse> getAliasUpdateResponses() {
        return Collections.unmodifiableCollection(aliasUpdateResponses);
    }

	public void addAliasRemoveResponse(AliasRemoveResponse aliasRemoveResponse) {
        this.aliasRemoveResponses.add(aliasRemoveResponse);
    }

	public Collection<AliasRemoveResponse> getAliasRemoveResponses() {
        return Collections.unmodifiableCollection(aliasRemoveResponses);
    }

    //=========================================================================
	// Methods
	//=========================================================================

	protected static final String NL = System.getProperty("line.separator");

	/**
	 * Section headers are appended without a leading line break, so each header follows directly
	 * on the previous section's last text. Example: with one deploy response whose inspect()
	 * returns X and all other lists empty, the result is
	 * ConsolidatedDeploymentResponses:...deploying service response:, then a line break, then
	 * ......:X...undeploying service response: EMPTY, then a line break, and so on through the
	 * four remaining sections.
	 */
	public String inspect() {
		StringBuilder buff = new StringBuilder("ConsolidatedDeploymentResponses:");

		// Sections come in a fixed order: virtual service deploy, then undeploy, then consumer
		// application update and remove, then registered consumer names update and remove.
		buff.append("...deploying service response:");
		appendDeployVsResponses(buff);

		buff.append("...undeploying service response:");
		appendUndeployVsResponses(buff);

        buff.append("...consumer update responses list:");
        appendUpdateCaResponses(buff);

        buff.append("...consumer remove responses list:");
        appendRemoveCaResponses(buff);

        buff.append("...registered consumer names update responses list:");
        appendUpdateRcnResponses(buff);

        buff.append("...registered consumer names remove responses list:");
        appendRemoveRcnResponses(buff);

		return (buff.toString());
	}

	/**
	 * Every append helper has this shape. It writes NULL or EMPTY followed by a line break;
	 * otherwise it puts each element on a new line, prefixed by ......: and followed by that
	 * element's own inspect() text, with no line break after the last one.
	 */
	private void appendDeployVsResponses(StringBuilder inBuff) {
		if (deployResponses == null) {
			inBuff.append(" NULL").append(NL);
		} else if (deployResponses.isEmpty()) {
			inBuff.append(" EMPTY").append(NL);
		} else {
			// Iterates in insertion order, because the field holds the ArrayList created in the
			// constructor.
			for (VirtualServiceDeployResponse nextResponse : deployResponses) {
				inBuff.append(NL).append("......:");
				inBuff.append(nextResponse.inspect());
			}
		}
	}

	/**
	 * Same layout as appendDeployVsResponses, applied to the undeploy list.
	 */
	private void appendUndeployVsResponses(StringBuilder inBuff) {
		if (undeployResponses == null) {
			inBuff.append(" NULL").append(NL);
		} else if (undeployResponses.isEmpty()) {
			inBuff.append(" EMPTY").append(NL);
		} else {
			for (VirtualServiceUndeployResponse nextResponse : undeployResponses) {
				inBuff.append(NL).append("......:");
				inBuff.append(nextResponse.inspect());
			}
		}
	}

    /**
     * Same layout, applied to the consumer application update list.
     */
    private void appendUpdateCaResponses(StringBuilder inBuff) {
        if (consumerAppUpdateResponses == null) {
            inBuff.append(" NULL").append(NL);
        } else if (consumerAppUpdateResponses.isEmpty()) {
            inBuff.append(" EMPTY").append(NL);
        } else {
            for (ConsumerApplicationUpdateResponse nextResponse : consumerAppUpdateResponses) {
                inBuff.append(NL).append("......:");
                inBuff.append(nextResponse.inspect());
            }
        }
    }

    /**
     * Same layout, applied to the consumer application remove list.
     */
    private void appendRemoveCaResponses(StringBuilder inBuff) {
        if (consumerAppRemoveResponses == null) {
            inBuff.append(" NULL").append(NL);
        } else if (consumerAppRemoveResponses.isEmpty()) {
            inBuff.append(" EMPTY").append(NL);
        } else {
            for (ConsumerApplicationRemoveResponse nextResponse : consumerAppRemoveResponses) {
                inBuff.append(NL).append("......:");
                inBuff.append(nextResponse.inspect());
            }
        }
    }

    /**
     * Same layout, applied to the registered consumer names update list.
     */
    private void appendUpdateRcnResponses(StringBuilder inBuff) {
        if (registerdConsumerNamesUpdateResponses == null) {
            inBuff.append(" NULL").append(NL);
        } else if (registerdConsumerNamesUpdateResponses.isEmpty()) {
            inBuff.append(" EMPTY").append(NL);
        } else {
            for (RegisteredConsumerNamesUpdateResponse nextResponse : registerdConsumerNamesUpdateResponses) {
                inBuff.append(NL).append("......:");
                inBuff.append(nextResponse.inspect());
            }
        }
    }

    /**
     * Same layout, applied to the registered consumer names remove list.
     */
    private void appendRemoveRcnResponses(StringBuilder inBuff) {
        if (registerdConsumerNamesRemoveResponses == null) {
            inBuff.append(" NULL").append(NL);
        } else if (registerdConsumerNamesRemoveResponses.isEmpty()) {
            inBuff.append(" EMPTY").append(NL);
        } else {
            for (RegisteredConsumerNamesRemoveResponse nextResponse : registerdConsumerNamesRemoveResponses) {
                inBuff.append(NL).append("......:");
                inBuff.append(nextResponse.inspect());
            }
        }
    }
}
