package com.zallador.apigateway.api.model;

import com.zallador.apigateway.api.model.migration.MigrationInfo;

import java.util.ArrayList;
import java.util.List;

public interface GatewayEntity {

	/**
	 * returns a unique identifier that identifies the entity.
	 * 
	 * @return the entity identifier
	 */
	String getEntityId();

	public class TransformationInfo<T> {

		T result;
		/**
		 * Starts empty and is never null, so a transformation with no migrations returns an empty
		 * list.
		 */
		List<MigrationInfo> migrationInfos = new ArrayList<>();

		public void setResult(T result) {
			this.result = result;
		}

		public void addMigrationInfo(MigrationInfo migrationInfo) {
			migrationInfos.add(migrationInfo);
		}

		/**
		 * visible for the caller to be fetched the resultant transformed entity.
		 * 
		 * @return the transformed entity
		 */
		public T getResult() {
			return result;
		}

		/**
		 * visible for the caller to be fetched migration information that happened
		 * during transformation.
		 * 
		 * @return the collected migration information
		 */
		public List<MigrationInfo> getMigrationInfos() {
			// Returns the live list rather than a copy, so changes by the caller show up in this
			// info.
			return migrationInfos;
		}

	}

	public interface Transformer<S> {

		/**
		 * The returned info carries only its own list, which starts empty; previousMigrationInfos
		 * is passed alongside the source.
		 */
		TransformationInfo<S> transform(S source, List<MigrationInfo> previousMigrationInfos);

	}

	public interface GatewayEntityExporter<R> {

	}

	public interface Exportable<R, E extends GatewayEntityExporter<R>> {

		/*
		 * Returns the raw entity to be exported, which the caller can then marshal
		 * into any type.
		 */
		R export(E exporterType);

		public String getEntityId();

	}

	public interface Importable<R, E extends GatewayEntity> {

		E importAsset(R source);

	}

	public interface Deployable {

		boolean deploy();

	}

}
