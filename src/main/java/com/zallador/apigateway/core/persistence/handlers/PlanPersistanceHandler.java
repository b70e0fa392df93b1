/*
 * Thin wrapper over a PlanRepository set at construction, for indexing, fetching by id or by id
 * set, regex search through GatewayQueryHelper, listing and deleting plans.
 */
package com.zallador.apigateway.core.persistence.handlers;

import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.datastore.repo.PlanRepository;
import com.zallador.apigateway.packages.Plan;

import java.util.List;
import java.util.Set;

public class PlanPersistanceHandler {

	private PlanRepository planRepository;

	public PlanPersistanceHandler(PlanRepository planRepository) {
		this.planRepository = planRepository;
	}

	public void save(Plan plan) {
		planRepository.index(plan);
	}

	public Plan get(String planId) {
		return planRepository.findOne(planId);
	}

	/**
	 * Fetches the plans whose ids are in planIds, with the result limited to includeFields.
	 */
	public List<Plan> getPlansByFieldsFilter(Set<String> planIds, String[] includeFields) {
		return planRepository.findByIds(planIds, includeFields);
	}

	public List<Plan> getPlansBasedOnRegex(String[] fields, String key, String value) {
		return GatewayQueryHelper.findBasedOnRegex(planRepository, fields, key, value);
	}

	/**
	 * Sorts the list from findAll in place by Plan.nameComparator, so the repository must return a
	 * mutable list.
	 */
	public List<Plan> getAll() {
		List<Plan> planList = planRepository.findAll();
		planList.sort(Plan.nameComparator);
		return planList;
	}

	public void delete(String planId) {
		planRepository.delete(planId);
	}

}
