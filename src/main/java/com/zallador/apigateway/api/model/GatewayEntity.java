/*
 * Defines the contract every gateway entity meets, a string id, plus nested role interfaces an
 * entity can add: a distributed value carries a primary node made of a host id and replica number,
 * and a distributed entity can act as its own shell. Other roles cover deployable, exportable,
 * importable and transformable assets. Export is typed by an exporter bound to its result type,
 * and import by the entity it yields. A transformer returns a TransformationInfo that pairs its
 * result with migration infos. Jackson ignores unknown JSON properties when reading these
 * entities.
 */
package com.zallador.apigateway.api.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zallador.apigateway.api.model.migration.MigrationInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public interface GatewayEntity {
    /**
     * The one member every entity must supply; Exportable declares the same signature, so an
     * entity implementing both satisfies it with one method.
     */
    String getEntityId();

    interface DistributedEntity extends DistributedValue {
        @JsonIgnore
        default DistributedEntity getShellObject() {
            return this;
        }

        /**
         * Paired with getShellObject returning this, so by default an entity reports that it is
         * not a shell.
         */
        default boolean isShell() {
            return false;
        }
    }

    /**
     * Adds placement to an entity: the primary node accessors read and write the node recorded for
     * it.
     */
    interface DistributedValue extends GatewayEntity {
        /**
         * Returns the primary node of the entity.
         *
         * @return the primary node of the entity.
         */
        Node getPrimaryNode();

        void setPrimaryNode(Node primaryNode);

        /**
         * The no-argument constructor is not called directly here and leaves hostId null and
         * replica 0 until the setters fill them.
         */
        class Node implements Serializable {

            private static final long serialVersionUID = 1L;

            @SuppressWarnings("unused")
            public Node() {

            }

            /**
             * Builds a node from a host id and replica number, e.g. Node("h1", 2) prints as
             * Node{hostId='h1', replica=2}.
             */
            public Node(String host, int replica) {
                this.hostId = host;
                this.replica = replica;
            }

            private String hostId;

            private int replica;

            public String getHostId() {
                return hostId;
            }

            public void setHostId(String hostId) {
                this.hostId = hostId;
            }

            public int getReplica() {
                return replica;
            }

            public void setReplica(int replica) {
                this.replica = replica;
            }

            @Override
            public String toString() {
                return "Node{" +
                        "hostId='" + hostId + '\'' +
                        ", replica=" + replica +
                        '}';
            }
        }
    }

    interface Deployable {
        boolean deploy();
    }


    /**
     * The exporter type is tied to the result type R, and export takes one such exporter as its
     * context.
     */
    interface Exportable<R, E extends GatewayEntityExporter<R>> {
        String getEntityId();

        R export(E exportContext);
    }

    /**
     * Turns data of type R into an entity of type E, the reverse direction of Exportable.
     */
    interface Importable<R, E extends GatewayEntity> {
        @SuppressWarnings("SameReturnValue")
        E importAsset(R data);
    }

    /**
     * Takes data and a list of migration infos and returns a TransformationInfo whose result has
     * the same type S as the input.
     */
    interface Transformer<S> {
        TransformationInfo<S> transform(S data, List<MigrationInfo> migrationInfos);

    }

    /**
     * Marker type with no members; it only ties an exporter to its result type R for Exportable.
     */
    interface GatewayEntityExporter<R> {
    }

    /**
     * This holds the result of the {@link Transformer} method. It will hold all the migrationInfos which
     * have occurred during the execution of the method together with the result of the method.
     *
     * @param <T> type of the result
     */
    class TransformationInfo<T> {
        /**
         * Stays null until setResult is called.
         */
        T result;
        /**
         * Starts empty and grows in call order; getMigrationInfos hands out this live list, so
         * changes made through it show here.
         */
        List<MigrationInfo> migrationInfos = new ArrayList<>();

        public void setResult(T result) {
            this.result = result;
        }

        public void addMigrationInfo(MigrationInfo migrationInfo) {
            migrationInfos.add(migrationInfo);
        }

        public T getResult() {
            return result;
        }

        public List<MigrationInfo> getMigrationInfos() {
            return migrationInfos;
        }
    }

}
