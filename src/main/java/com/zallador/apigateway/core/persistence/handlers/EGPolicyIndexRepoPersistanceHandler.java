/*
 * Stores and reads one EGPolicyIndexRepo document through EgPolicyListsRepository, supplied by
 * constructor, setter or field autowiring.
 */
package com.zallador.apigateway.core.persistence.handlers;

import com.zallador.apigateway.api.model.policy.EGPolicyIndexRepo;
import com.zallador.apigateway.core.datastore.repo.EgPolicyListsRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class EGPolicyIndexRepoPersistanceHandler {

	public static final String BEAN_NAME = "egPolicyIndexRepoPersistanceHandler";

	@Autowired
	private EgPolicyListsRepository egPolicyListsRepository;

	public EGPolicyIndexRepoPersistanceHandler(EgPolicyListsRepository egPolicyListsRepository) {
		this.egPolicyListsRepository = egPolicyListsRepository;
	}

	public EgPolicyListsRepository getEGPolicyListsRepository() {
		return egPolicyListsRepository;
	}

	public void setEGPolicyListsRepository(EgPolicyListsRepository EGPolicyListsRepository) {
		this.egPolicyListsRepository = EGPolicyListsRepository;
	}

	/**
	 * Writes the given object through the repository's index call.
	 */
	public void updateEGPolicyLists(EGPolicyIndexRepo egPolicyLists) {
		egPolicyListsRepository.index(egPolicyLists);
	}

	/**
	 * When several records exist only the first from findAll is returned; when none exist a new
	 * default instance is returned rather than null.
	 */
	public EGPolicyIndexRepo getEGPolicyLists() {
		List<EGPolicyIndexRepo> list = egPolicyListsRepository.findAll();
		if (!list.isEmpty()) {
			return egPolicyListsRepository.findAll().get(0);
		}
		return new EGPolicyIndexRepo();
	}
}
