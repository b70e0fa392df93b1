/*
 * Thin wrapper over a PackageRepository set at construction, for saving, fetching, listing and
 * deleting packages and for finding those linked to a plan or API by id field.
 */
package com.zallador.apigateway.core.persistence.handlers;

import com.zallador.apigateway.core.datastore.repo.PackageRepository;
import com.zallador.apigateway.packages.Package;

import java.util.List;

public class PackagePersistanceHandler {

	private PackageRepository packageRepository;

	public PackagePersistanceHandler(PackageRepository packageRepository) {
		this.packageRepository = packageRepository;
	}

	public void save(Package _package) {
		packageRepository.index(_package);
	}

	public Package get(String packageId) {
		return packageRepository.findOne(packageId);
	}

	/**
	 * Sorts the list from findAll in place by Package.nameComparator, so the repository must
	 * return a mutable list.
	 */
	public List<Package> getAll() {
		List<Package> packageList = packageRepository.findAll();
		packageList.sort(Package.nameComparator);
		return packageList;
	}

	public void delete(String packageId) {
		packageRepository.delete(packageId);
	}

	/**
	 * Matches planRef in the planIds field; with null or empty includeFields the overload without
	 * a field filter is used.
	 */
	public List<Package> relatedPackagesByPlan(String planRef, String[] includeFields) {
		if (includeFields != null && includeFields.length > 0) {
			return packageRepository.relatedPackages("planIds", planRef, includeFields);
		}
		return packageRepository.relatedPackages("planIds", planRef);
	}

	public List<Package> relatedPackagesByAPI(String apiRef) {
		return packageRepository.relatedPackages("apiIds", apiRef);
	}
}
