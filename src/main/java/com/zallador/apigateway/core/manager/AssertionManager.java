/*
 * Validates an assertion configuration according to its type, stores it through the inherited
 * persistence handler, sends a cluster create or update notification and then mirrors the change
 * into the gateway configuration through ConfigurationMapper and the configManager bean. Deletion
 * runs the same parts in reverse: configuration first, then the stored entity, then the delete
 * notification.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.policy.AssertionConfiguration;
import com.zallador.apigateway.api.model.policy.AssertionType;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.IPolicyDelegatorFactory;
import com.zallador.pg.security.assertion.IAssertionManager;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.List;

import org.apache.axiom.om.OMElement;
import org.apache.neethi.AssertionBuilderFactory;
import org.apache.neethi.PolicyBuilder;
import org.apache.neethi.PolicyEngine;
import org.apache.neethi.builders.AssertionBuilder;

public class AssertionManager extends BaseManager<AssertionConfiguration> implements IAssertionManager {
	public static final String BEAN_NAME = "assertionManager";
	/**
	 * Looked up from the bean registry once per instance, when it is constructed; only binding
	 * assertions use it.
	 */
	private IPolicyDelegatorFactory delegator = (IPolicyDelegatorFactory) BeanConfigUtil.getInstance()
			.getBean("rampartDelegatorCreator");
	protected static final LogUtils log = new LogUtils(AssertionManager.class,
			ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	public AssertionManager() {
		super(NotifierType.ASSERTION_MANAGER, GatewayEntityType.ASSERTIONS);
	}

	public void createAssertion(AssertionConfiguration assertionConfiguration) throws Exception {

		OMElement element = assertionConfiguration.convertConfigurationElementToXML();
		// Only binding, token and policy assertions are checked; any other type goes straight to
		// saving. Any exception raised while checking is rethrown as BadRequestException with the
		// same message.
		try {
			if (assertionConfiguration.getAssertionType() == AssertionType.bindingAssertion) {
				if (delegator.validateAssertion(element) == false) {
					log.logAndThrowException("0002.0096", null, "info", "badRequest");
				}
			} else if (assertionConfiguration.getAssertionType() == AssertionType.tokenAssertion) {
				// A token assertion is checked by building it with the neethi builder registered
				// for the element's QName, so malformed XML fails at build time.
				AssertionBuilderFactory assertFac = new PolicyBuilder().getAssertionBuilderFactory();
				@SuppressWarnings("rawtypes")
				AssertionBuilder builder = assertFac.getBuilder(element.getQName());
				builder.build(element, assertFac);
			}
			// check if the policy assertion is a wellformed policy
			else if (assertionConfiguration.getAssertionType() == AssertionType.policyAssertion) {
				// A policy assertion is parsed from the raw configuration string as UTF-8 bytes,
				// not from the converted element.
				PolicyEngine.getPolicy(
						new ByteArrayInputStream(assertionConfiguration.getConfigurationElement().getBytes("UTF-8")));
			}
		} catch (Exception e) {
			throw new BadRequestException(e.getMessage(), e);
		}

		boolean isCreate = false;
		// A null configuration id marks a new assertion; the id is generated before saving so the
		// entity is stored with it.
		if (assertionConfiguration.getConfigurationId() == null) {
			isCreate = true;
			String configurationId = PGUuidStringGenerator
					.generate();
			assertionConfiguration.setConfigurationId(configurationId);
		}
		getPersistenceHandler().saveEntity(assertionConfiguration.getEntityId(), assertionConfiguration);
		String configId = assertionConfiguration.getConfigId();
		// The notification type follows whether the id was generated in this call.
		if (isCreate) {
			sendCreateNotification(configId);
		} else {
			sendUpdateNotification(configId);
		}
		// The configuration record is written only after the entity is saved and the notification
		// sent; if this step fails, the saved entity stays.
		ConfigurationMapper mapper = new ConfigurationMapper(new ConfigurationTemplate());
		Configuration config = mapper.add(assertionConfiguration);
		ConfigurationManager configMgr = (ConfigurationManager) BeanConfigUtil.getInstance()
				.getBean("configManager");
		configMgr.save(config);

	}

	public AssertionConfiguration getAssertion(String assertionID) {

		return getPersistenceHandler().getEntity(assertionID);
	}

	public Collection<AssertionConfiguration> getAllAssertions() {

		return getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
	}

	public void deleteAssertion(String assertionId) throws Exception {
		ConfigurationManager configMgr = (ConfigurationManager) BeanConfigUtil.getInstance()
				.getBean("configManager");
		ConfigurationMapper mapper = new ConfigurationMapper(new ConfigurationTemplate());
		// The stored assertion must still exist here, because mapper.remove works from it;
		// deleting the entity first would leave nothing to remove.
		Configuration configuration = mapper.remove(getAssertion(assertionId));
		configMgr.save(configuration);
		getPersistenceHandler().deleteEntity(assertionId);
		sendDeleteNotification(assertionId);
	}

	@Override
	public void deleteEntities(List<String> ids) throws Exception {
		// Ids are deleted one at a time; the first failure stops the loop and the ids already
		// handled stay deleted.
		for (String id : ids) {
			deleteAssertion(id);
		}

	}

}
