/*
 * Serves REST requests for a node's data space sync settings: reading and replacing its sync
 * listener and its ring of peer nodes, switching the active mode, reporting health, and pushing a
 * combined setup out to remote gateways. Each HTTP handler reads the $resourceID key from the
 * pipeline IData and looks up a SubResource, which picks a SubResourceAction for the HTTP method.
 * That action reads its input from the same pipeline and writes its results back into it. Local
 * changes go through the dataspaceManager bean. Remote nodes are reached by basic-auth HTTP calls
 * to the endpoints this handler itself documents. The configure and activateAll actions change the
 * local node first and then each remote in request order.
 */
package com.zallador.apigateway.is.rest.resource.handler.dataspace;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.oauth2.AuthInfo;
import com.zallador.apigateway.core.persistence.handlers.cluster.ClusterPersistenceHandlerFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.dataspace.IDataspaceManager;
import com.zallador.pg.datawarp.DataSpace;
import com.zallador.pg.exceptions.HealthCheckUnhealthyException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.oauth2.thirdparty.ThirdPartyCall;
import com.zallador.pg.ports.RemotePortConfig;
import com.zallador.pg.security.MethodType;
import com.zallador.pg.spaces.DowntimeDetector;
import com.zallador.pg.spaces.ListenerConfig;
import com.zallador.pg.spaces.SimpleDataSpace;
import com.zallador.pg.spaces.SimpleDataSpaceConfig;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.Authorization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Routes PUT, GET and PATCH through getSubResourceAction. POST and DELETE are refused outright
 * with UnsupportedOperationException.
 */
public class DataspaceResourceHandler implements IResourceHandler {
    /**
     * Logging resources under the DATASPACE facility, shared by every nested class through LOGGER
     * below.
     */
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(DataspaceResourceHandler.class, ILoggerProvider.LoggingFacility.DATASPACE);
    /**
     * Each failure is logged twice: the message at error level, and the stack trace at debug
     * level.
     */
    private static final ILogger LOGGER = LOG_RES.logger();

    /**
     * One operation on the data space config. It receives the request pipeline and reports results
     * by putting keys into that same IData, not through a return value.
     */
    private interface SubResourceAction {
        void perform (IData input) throws Exception;
    }

    /**
     * Maps an HTTP method to the action for one sub resource. The shown implementations return
     * UnSupportedAction for methods they do not serve, rather than null.
     */
    public interface SubResource {
        SubResourceAction getAction(MethodType methodType);
    }

    /**
     * Fallback action for an unknown sub resource or an unserved method. Performing it fails the
     * request with UnsupportedOperationException.
     */
    private static class UnSupportedAction implements SubResourceAction {

        @Override
        public void perform(IData pipeline) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Sets up cross data center sync in one request. It merges the given host and port values into
     * the listener config of the local node and of each remote, then gives every node a ring that
     * lists all the other nodes.
     */
    private static class ConfigureSubResource implements SubResource {
        /**
         * Index 0 of both working arrays is always the local node, and index i >= 1 is remotes[i -
         * 1]. The ring builders below rely on this alignment.
         */
        SubResourceAction configure = pipeline -> {
            // Both the local entry and the remotes entries use the keys host, syncPort, keyAlias,
            // keyStoreAlias, trustStoreAlias and useInsecureTrustManager. Remotes also need port,
            // isHttps, userName and password, so that this node can call them.
            IData local = IDataUtil.getIData(pipeline.getCursor(), "local");
            IData[] remotes = IDataUtil.getIDataArray(pipeline.getCursor(), "remotes");
            IData localConfig = IDataFactory.create();
            // The current local config is read into a scratch IData instead of the request
            // pipeline. This keeps the local listener and ring keys from overwriting or joining
            // the request's own keys.
            new DataspaceSubResource().read.perform(localConfig);
            // Prefers the "listener" entry and falls back to "listener.active". When neither
            // exists, it yields an empty ListenerConfig.
            ListenerConfig lc = extractListenerConfig(localConfig);
            // Performs one GET per remote, in order. The first remote that answers with an error
            // status aborts the whole configure before any node is changed.
            ListenerConfig[] remoteConfigs = readRemoteConfigs(remotes);
            // Sized one larger than remotes to hold the local entry. With no remotes array, both
            // working arrays hold only the local node; for example, two remotes give length 3.
            IData [] allDataCenters = new IData[remotes == null ? 1 : remotes.length + 1];
            ListenerConfig[] allConfigs = new ListenerConfig[remoteConfigs.length + 1];
            allDataCenters[0] = local;
            if (remotes != null) {
                // Copies the remote entries in after the local one. The copy length,
                // allDataCenters.length - 1, equals remotes.length.
                System.arraycopy(remotes, 0, allDataCenters, 1, allDataCenters.length - 1);
            }
            allConfigs[0] = lc;
            // remoteConfigs is never null here, because readRemoteConfigs returns an empty array
            // when there are no remotes, so this copy runs unguarded.
            System.arraycopy(remoteConfigs, 0, allConfigs, 1, allConfigs.length - 1);
            // Must run before the ring updates. getListenerConfig fills in a listener object when
            // it is missing and merges the request's host and syncPort into allConfigs[0] in
            // place. updateRingConfigRemote later reads that listener's node name for the local
            // entry.
            updateListenerConfigLocal(allDataCenters[0], allConfigs[0]);
            // The local ring gets only indices 1 and up, so the local node never lists itself.
            updateRingConfigLocal(allDataCenters, allConfigs);
            // For each remote, its listener is pushed before its ring. A failure in
            // updateListenerConfigRemote throws out of the loop, so earlier remotes and the local
            // node keep their new settings.
            for (int i = 1; i < allDataCenters.length; ++i) {
                updateListenerConfigRemote(allDataCenters[i], allConfigs[i]);
                updateRingConfigRemote(allDataCenters, allConfigs, i);
                // Masks the password only after both remote calls for this entry have read it. The
                // pipeline is echoed back as the response, so the original value is not returned.
                IDataUtil.put(allDataCenters[i].getCursor(), "password", "********************************");
            }
        };

        /**
         * Builds the local ring from every remote, index 1 onward. Each entry takes the node name
         * from that remote's own listener config. Host and sync port come from the request entry,
         * or from the remote's listener when the key is absent.
         */
        private void updateRingConfigLocal(IData [] dataCenters, ListenerConfig[] remoteConfigs) throws Exception {
            List<RemotePortConfig> ring = new ArrayList<> ();
            for (int i = 1; i < dataCenters.length; ++i) {
                String nodeName = remoteConfigs[i].getListener().getNodeName();
                String host = IDataUtil.getString(dataCenters[i].getCursor(), "host");
                String port = IDataUtil.getString(dataCenters[i].getCursor(), "syncPort");
                // A non-numeric syncPort makes Integer.parseInt throw NumberFormatException, which
                // ends the configure action. For example, syncPort "9100" yields 9100, and no
                // syncPort keeps the remote's current listener port.
                ring.add(new RemotePortConfig(nodeName, host == null ? remoteConfigs[i].getListener().getHost() : host, port == null ? remoteConfigs[i].getListener().getPort() : Integer.parseInt(port), null));
            }

            // The bean is looked up on every call rather than cached in a field.
            IDataspaceManager dataspaceManager = (IDataspaceManager) BeanConfigUtil.getInstance().getBean("dataspaceManager");
            dataspaceManager.updateRingConfig(ring);
        }

        public static String getBaseUrl(IData dataCenter) {
            String host = IDataUtil.getString(dataCenter.getCursor(), "host");
            String port = IDataUtil.getString(dataCenter.getCursor(), "port");
            String isHttps = IDataUtil.getString(dataCenter.getCursor(), "isHttps");
            boolean https = isHttps == null ? false : Boolean.valueOf(isHttps);
            return (https ? "https://": "http://") + host + (port == null ? "": ":" + port);
        }


        /**
         * Builds the ring for the remote at index current from every other data center, including
         * the local node at index 0. It then PUTs that ring to the remote. With local L and
         * remotes A and B, A receives [L, B] and B receives [L, A].
         */
        private void updateRingConfigRemote(IData [] dataCenters, ListenerConfig[] remoteConfigs, int current) throws Exception {
            List<RemotePortConfig> ring = new ArrayList<> ();
            // These credentials are read before configure masks the password in this entry.
            String userName = IDataUtil.getString(dataCenters[current].getCursor(), "userName");
            String password = IDataUtil.getString(dataCenters[current].getCursor(), "password");

            for (int i = 0; i < dataCenters.length; ++i) {
                // Skips the target node, so that no node's ring contains itself.
                if (current == i) {
                    continue;
                }
                String nodeName = remoteConfigs[i].getListener().getNodeName();
                String host = IDataUtil.getString(dataCenters[i].getCursor(), "host");
                String port = IDataUtil.getString(dataCenters[i].getCursor(), "syncPort");
                ring.add(new RemotePortConfig(nodeName, host == null ? remoteConfigs[i].getListener().getHost() : host, port == null ? remoteConfigs[i].getListener().getPort() : Integer.parseInt(port), null));
            }

            // Sends and accepts JSON, matching the consumes and produces declared for the ring
            // endpoint below.
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "application/json");
            headers.put("Content-Type", "application/json");

            // The body is {"ring": [...]}, the shape that RingSubResource.update reads from its
            // pipeline key "ring".
            new ThirdPartyCall.HttpPut<Map> (getBaseUrl(dataCenters[current]) + "/rest/apigateway/dataspace/ring", new AuthInfo.BasicAuth(userName, new PassmanSecret(null, password)), headers)
                    .callOneWay(() -> {
                        try {
                            ObjectMapper mapper = new ObjectMapper();
                            Map<String, Collection<RemotePortConfig>> map = new HashMap<>();
                            map.put("ring", ring);
                            // Serialized lazily inside the supplier. A JsonProcessingException is
                            // logged, and the supplier yields an empty byte array instead of
                            // throwing.
                            return mapper.writeValueAsBytes(map);
                        } catch (JsonProcessingException e) {
                            LOGGER.errorString(() -> "Exception during ring update. Exception: " + e.getMessage());
                            LOGGER.debugStackTrace(() -> "Exception during ring update", e);
                            return new byte[0];
                        }
                    });
        }

        /**
         * Merges one data center's request entry into listenerConfig in place and returns that
         * same object. Each key present in the entry replaces the field, and each absent key keeps
         * the current value. For example, the entry {host:"h2", syncPort:"9001"} applied to host
         * h1, port 9000 and keyAlias k gives host h2, port 9001 and keyAlias k.
         */
        private ListenerConfig getListenerConfig(IData dataCenter, ListenerConfig listenerConfig) throws Exception {
            String host = IDataUtil.getString(dataCenter.getCursor(), "host");
            String port = IDataUtil.getString(dataCenter.getCursor(), "syncPort");
            String keyAlias = IDataUtil.getString(dataCenter.getCursor(), "keyAlias");
            String keyStoreAlias = IDataUtil.getString(dataCenter.getCursor(), "keyStoreAlias");
            String trustStoreAlias = IDataUtil.getString(dataCenter.getCursor(), "trustStoreAlias");
            String useInsecureTrustManager = IDataUtil.getString(dataCenter.getCursor(), "useInsecureTrustManager");


            // An empty ListenerConfig, for example one from a config that had no listener key, has
            // no listener object yet. One is created so that the host and port setters below have
            // a target.
            if (listenerConfig.getListener() == null) {
                listenerConfig.setListener(new RemotePortConfig());
            }

            listenerConfig.getListener().setHost(host == null? listenerConfig.getListener().getHost() : host);
            // A non-numeric syncPort throws NumberFormatException here, before any field after the
            // host has been changed.
            listenerConfig.getListener().setPort(port == null ? listenerConfig.getListener().getPort() : Integer.parseInt(port));
            listenerConfig.setKeyAlias(keyAlias == null ? listenerConfig.getKeyAlias() : keyAlias);
            listenerConfig.setKeyStoreAlias(keyStoreAlias == null ? listenerConfig.getKeyStoreAlias() : keyStoreAlias);
            listenerConfig.setTrustStoreAlias(trustStoreAlias == null ? listenerConfig.getTrustStoreAlias() : trustStoreAlias);

            // Boolean.valueOf maps "true", in any case, to true, and every other non-null string
            // to false. Only a missing key keeps the current setting.
            listenerConfig.setInsecureTrustManager(useInsecureTrustManager == null ? listenerConfig.isInsecureTrustManager(): Boolean.valueOf(useInsecureTrustManager));
            return listenerConfig;
        }

        /**
         * Applies the merged listener to this node through dataspaceManager. Because the merge
         * mutates listenerConfig, the caller's array entry reflects the new values afterwards.
         */
        private void updateListenerConfigLocal(IData dataCenter, ListenerConfig listenerConfig) throws Exception {
            IDataspaceManager dataspaceManager = (IDataspaceManager) BeanConfigUtil.getInstance().getBean("dataspaceManager");
            dataspaceManager.updateListenerConfig(getListenerConfig(dataCenter, listenerConfig));
        }

        /**
         * Merges the request entry into the remote's fetched listener config and PUTs the result
         * to that remote's listener endpoint. Any exception is wrapped in IllegalStateException,
         * which stops configure at this remote.
         */
        private void updateListenerConfigRemote(IData dataCenter, ListenerConfig remoteConfig) {
            String userName = IDataUtil.getString(dataCenter.getCursor(), "userName");
            String password = IDataUtil.getString(dataCenter.getCursor(), "password");
            ObjectMapper mapper = new ObjectMapper();
            try {
                // Mutates remoteConfig in place, so later ring building for other nodes sees this
                // remote's merged host and port.
                ListenerConfig config = getListenerConfig(dataCenter, remoteConfig);
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");

                // The body is the serialized ListenerConfig. ListenerSubResource.update on the
                // remote binds its whole pipeline back into a ListenerConfig.
                new ThirdPartyCall.HttpPut<Map> (getBaseUrl(dataCenter) + "/rest/apigateway/dataspace/listener", new AuthInfo.BasicAuth(userName, new PassmanSecret(null, password)), headers)
                        .callOneWay(() -> {
                            try {
                                // The mapper is captured from the enclosing method, so the
                                // supplier shares it instead of creating its own.
                                return mapper.writeValueAsBytes(config);
                            } catch (JsonProcessingException e1) {
                                LOGGER.errorString(() -> "Exception when updating listener. Exception: " + e1.getMessage());
                                LOGGER.debugStackTrace(() -> "Unable to update listener", e1);
                                return new byte[0];
                            }
                        });
            } catch (Exception e) {
                // Catches failures from the merge step, such as a bad syncPort, as well as from
                // the call itself.
                LOGGER.errorString(() -> "Exception while updating listener. Exception: " + e.getMessage());
                LOGGER.debugStackTrace(() -> "Exception while updating listener", e);
                throw new IllegalStateException("Unable to update listener", e);
            }
        }

        /**
         * Converts an IData into a Map by serializing it to a JSON string and parsing it back.
         * This lets the local config, held as IData, and remote configs, parsed from JSON, share
         * one Map-based extractor.
         */
        private ListenerConfig extractListenerConfig(IData config) throws Exception {
            if (config == null) {
                throw new IllegalStateException("Unable to read listener config");
            }
            ObjectMapper mapper = new ObjectMapper();
            Map configMap = mapper.readValue(CommonUtils.documentToJsonString(config),  Map.class);
            return extractListenerConfig(configMap);
        }

        /**
         * Uses "listener", or "listener.active" when "listener" is missing. These are the keys
         * DataspaceSubResource.read writes. Jackson's convertValue maps the nested object onto
         * ListenerConfig. When both keys are missing, the result is a new empty ListenerConfig.
         */
        private ListenerConfig extractListenerConfig(Map configMap) {
            ObjectMapper mapper = new ObjectMapper();
            Object lc = configMap.get("listener");
            if (lc == null) {
                lc = configMap.get("listener.active");
            }
            return lc == null ? new ListenerConfig() : mapper.convertValue(lc, ListenerConfig.class);
        }

        /**
         * Fetches the current config of each remote, keeping result[i] aligned with remotes[i]. A
         * null remotes array yields an empty array, so the caller's length arithmetic still works.
         */
        private ListenerConfig [] readRemoteConfigs(IData [] remotes) throws Exception {
            if (remotes != null) {
                ListenerConfig[] result = new ListenerConfig[remotes.length];
                Map [] remoteConfigs = new Map[remotes.length];
                for (int i = 0; i < remotes.length; ++i) {
                    IData r = remotes[i];
                    String username = IDataUtil.getString(r.getCursor(), "userName");
                    String password = IDataUtil.getString(r.getCursor(), "password");

                    Map<String, String> headers = new HashMap<>();
                    headers.put("Accept", "application/json");
                    headers.put("Content-Type", "application/json");

                    try {
                        // GETs the remote's root dataspace path. There, a blank $resourceID
                        // selects DataspaceSubResource, whose read returns the listener and ring
                        // keys that extractListenerConfig expects.
                        remoteConfigs[i] = new ThirdPartyCall.HttpGet<Map>(getBaseUrl(remotes[i]) + "/rest/apigateway/dataspace/", new AuthInfo.BasicAuth(username, new PassmanSecret(null, password)), headers)
                                .call(idata -> {
                                    ObjectMapper mapper = new ObjectMapper();
                                    try {
                                        // Parses the JSON response into a plain Map. An
                                        // IOException is logged, and the mapper yields null
                                        // instead of throwing.
                                        return mapper.readValue(idata, Map.class);
                                    } catch (IOException e) {
                                        LOGGER.errorString(() -> "Exception during read remote config. Exception: " + e.getMessage());
                                        LOGGER.debugStackTrace(() -> "Unable to read data.", e);
                                    }
                                    return null;
                                }, () -> new byte[0]);
                        // Reduces the fetched config to its listener part. Only these listener
                        // configs are returned; the rest of each remote's config is discarded.
                        result[i] = extractListenerConfig(remoteConfigs[i]);
                    } catch (ThirdPartyCall.ErrorResponseException e) {
                        LOGGER.errorString(() -> "Exception during read remote config. Exception: " + e.getMessage());
                        LOGGER.debugStackTrace(() -> "Unable to invoke call ", e);
                        // An error response is logged and rethrown unchanged, so configure fails
                        // before it changes any node.
                        throw e;
                    }
                }
                return result;
            }
            return new ListenerConfig[0];
        }

        /**
         * Only PUT runs configure; any other method gets UnSupportedAction.
         */
        @Override
        public SubResourceAction getAction(MethodType methodType) {
            return methodType == MethodType.PUT ? configure: new UnSupportedAction();
        }
    }

    /**
     * Reports the node's whole data space config. It is selected when $resourceID is blank, and
     * ConfigureSubResource also reuses it to read the local listener.
     */
    private static class DataspaceSubResource implements SubResource {
        /**
         * Each of the five keys is written only when its value is non-null, so a missing piece is
         * absent from the output rather than null. Any exception is logged and swallowed, leaving
         * whatever keys were already put.
         */
        SubResourceAction read = pipeline -> {
            IDataspaceManager dataspaceManager = (IDataspaceManager) BeanConfigUtil.getInstance().getBean("dataspaceManager");
            try {
                ListenerConfig config = dataspaceManager.getListenerConfig();
                ObjectMapper mapper = new ObjectMapper();
                if (config != null) {
                    IDataUtil.put(pipeline.getCursor(), "listener", CommonUtils.jsonStringToDocument(mapper.writeValueAsString(config)));
                }
                // The active listener is read separately from the configured one under the name
                // "listener.active". Both can appear in the response.
                config = dataspaceManager.getListenerConfig("listener.active");
                if (config != null) {
                    IDataUtil.put(pipeline.getCursor(), "listener.active", CommonUtils.jsonStringToDocument(mapper.writeValueAsString(config)));
                }
                Collection<RemotePortConfig> ringConfig = dataspaceManager.getRingConfig();
                if (ringConfig != null) {
                    IDataUtil.put(pipeline.getCursor(), "ring", CommonUtils.jsonStringToDocument(mapper.writeValueAsString(ringConfig)));
                }
                // The active ring is fetched by the name "ring.active", alongside the configured
                // ring above.
                ringConfig = dataspaceManager.getRingConfig("ring.active");
                if (ringConfig != null) {
                    IDataUtil.put(pipeline.getCursor(), "ring.active", CommonUtils.jsonStringToDocument(mapper.writeValueAsString(ringConfig)));
                }

                SimpleDataSpaceConfig.Mode mode = dataspaceManager.getMode();
                if (mode != null) {
                    // The mode is reported by its enum name. The activate actions parse this same
                    // form with Mode.valueOf.
                    IDataUtil.put(pipeline.getCursor(), "mode", mode.name());
                }
            } catch (Exception e) {
                LOGGER.errorString(() -> "Error while reading dataspace config.  Exception: " + e.getMessage());
                LOGGER.debugStackTrace(() -> "Error while reading dataspace config", e);
            }
        };

        @Override
        public SubResourceAction getAction(MethodType methodType) {
            return methodType == MethodType.GET ? read: new UnSupportedAction();
        }
    }

    /**
     * Reads or replaces the local sync listener config.
     */
    private static class ListenerSubResource implements SubResource {
        /**
         * The whole pipeline, not a nested key, is serialized to JSON and bound to ListenerConfig.
         * The request body's fields must therefore sit at the pipeline's top level.
         */
        SubResourceAction update = pipeline -> {
            IDataspaceManager dataspaceManager = (IDataspaceManager) BeanConfigUtil.getInstance().getBean("dataspaceManager");
            try {
                ObjectMapper mapper = new ObjectMapper();
                dataspaceManager.updateListenerConfig(mapper.readValue(CommonUtils.documentToJsonString(pipeline), ListenerConfig.class));
            } catch (Exception e) {
                LOGGER.errorString(() -> "Error while updating dataspace listener.  Exception: " + e.getMessage());
                LOGGER.debugStackTrace(() -> "Error while updating dataspace listener", e);
                // Unlike read, update rethrows after logging, so a bad body fails the request.
                throw e;
            }
        };

        /**
         * Puts the current listener under "listener". Errors are logged and swallowed, so a failed
         * read still completes without that key.
         */
        SubResourceAction read = pipeline -> {
            IDataspaceManager dataspaceManager = (IDataspaceManager) BeanConfigUtil.getInstance().getBean("dataspaceManager");
            try {
                ListenerConfig config = dataspaceManager.getListenerConfig();
                ObjectMapper mapper = new ObjectMapper();
                IDataUtil.put(pipeline.getCursor(), "listener", CommonUtils.jsonStringToDocument(mapper.writeValueAsString(config)));
            } catch (Exception e) {
                LOGGER.errorString(() -> "Error while fetching dataspace listener.  Exception: " + e.getMessage());
                LOGGER.debugStackTrace(() -> "Error while fetching dataspace listener", e);
            }
        };

        /**
         * PUT replaces the listener and GET returns it; other methods are unsupported.
         */
        @Override
        public SubResourceAction getAction(MethodType methodType) {
            if (methodType == MethodType.PUT) {
                return update;
            }
            if (methodType == MethodType.GET) {
                return read;
            }

            return new UnSupportedAction();
        }
    }

    /**
     * Reads, replaces or extends the local ring of peer nodes.
     */
    private static class RingSubResource implements SubResource {
        /**
         * Replaces the whole ring with the entries under the "ring" key. Each entry is turned into
         * JSON and then bound to RemotePortConfig.
         */
        SubResourceAction update = pipeline -> {
            IDataspaceManager dataspaceManager = (IDataspaceManager) BeanConfigUtil.getInstance().getBean("dataspaceManager");
            try {
                IData [] remotes = IDataUtil.getIDataArray(pipeline.getCursor(), "ring");
                ObjectMapper mapper = new ObjectMapper();
                Collection<RemotePortConfig> converted = new ArrayList<> ();
                // The ring array is required. Without it the loop throws, and like every failure
                // in this action, the exception is logged and rethrown.
                for (IData r: remotes) {
                    String remote = CommonUtils.documentToJsonString(r);
                    converted.add(mapper.readValue(remote, RemotePortConfig.class));
                }
                dataspaceManager.updateRingConfig(converted);
            } catch (Exception e) {
                LOGGER.errorString(() -> "Error while updating dataspace ring.  Exception: " + e.getMessage());
                LOGGER.debugStackTrace(() -> "Error while updating dataspace ring", e);
                throw e;
            }
        };

        /**
         * Extends the ring instead of replacing it. The request entries come first, and the
         * current ring is appended after them.
         */
        SubResourceAction patch = pipeline -> {
            IDataspaceManager dataspaceManager = (IDataspaceManager) BeanConfigUtil.getInstance().getBean("dataspaceManager");
            try {
                IData [] remotes = IDataUtil.getIDataArray(pipeline.getCursor(), "ring");
                ObjectMapper mapper = new ObjectMapper();
                Collection<RemotePortConfig> converted = new ArrayList<> ();
                for (IData r: remotes) {
                    String remote = CommonUtils.documentToJsonString(r);
                    converted.add(mapper.readValue(remote, RemotePortConfig.class));
                }
                Collection<RemotePortConfig> old = dataspaceManager.getRingConfig();
                if (old != null) {
                    // No duplicates are removed here. The combined list, new entries first, goes
                    // to updateRingConfig as it stands.
                    converted.addAll(old);
                }
                dataspaceManager.updateRingConfig(converted);
            } catch (Exception e) {
                LOGGER.errorString(() -> "Error while updating dataspace ring.  Exception: " + e.getMessage());
                LOGGER.debugStackTrace(() -> "Error while updating dataspace ring", e);
                throw e;
            }
        };

        /**
         * Puts the current configured ring under "ring". As in the other read actions, errors are
         * logged and swallowed.
         */
        SubResourceAction read = pipeline -> {
            IDataspaceManager dataspaceManager = (IDataspaceManager) BeanConfigUtil.getInstance().getBean("dataspaceManager");
            try {
                Collection<RemotePortConfig> config = dataspaceManager.getRingConfig();
                ObjectMapper mapper = new ObjectMapper();
                IDataUtil.put(pipeline.getCursor(), "ring", CommonUtils.jsonStringToDocument(mapper.writeValueAsString(config)));
            } catch (Exception e) {
                LOGGER.errorString(() -> "Error while fetching dataspace ring.  Exception: " + e.getMessage());
                LOGGER.debugStackTrace(() -> "Error while fetching dataspace ring", e);
            }
        };

        /**
         * PUT replaces the ring, PATCH appends to it, and GET returns it.
         */
        @Override
        public SubResourceAction getAction(MethodType methodType) {
            if (methodType == MethodType.PUT) {
                return update;
            }
            if (methodType == MethodType.PATCH) {
                return patch;
            }
            if (methodType == MethodType.GET) {
                return read;
            }

            return new UnSupportedAction();
        }
    }

    /**
     * Switches this node and every listed remote to one mode. It reads "mode" and an optional
     * "remotes" array shaped like the remote entries of configure.
     */
    private static class ActivateAllSubResource implements SubResource {
        @Override
        public SubResourceAction getAction(MethodType methodType) {
            // Checked once per request; the action itself is a new lambda on each call.
            if(methodType != MethodType.PUT){
                return new UnSupportedAction();
            }

            return pipeline -> {
                IDataspaceManager dataspaceManager = (IDataspaceManager) BeanConfigUtil.getInstance().getBean("dataspaceManager");
                try {
                    String modeStr = IDataUtil.getString(pipeline.getCursor(), "mode");
                    // The mode is parsed before anything is changed. A missing mode makes
                    // Enum.valueOf throw NullPointerException, and an unknown name makes it throw
                    // IllegalArgumentException, so no node is touched in either case.
                    SimpleDataSpaceConfig.Mode mode = SimpleDataSpaceConfig.Mode.valueOf(modeStr);
                    // The local node is activated before any remote. If a remote call later
                    // throws, the local change and the earlier remotes' changes are not undone
                    // here.
                    dataspaceManager.activate(mode);
                    IData[] remotes = IDataUtil.getIDataArray(pipeline.getCursor(), "remotes");
                    if (remotes != null) {
                        for (IData remote : remotes) {
                            activateRemote(remote, mode);
                            // Masks each password after its remote call has used it, so the echoed
                            // pipeline does not carry it.
                            IDataUtil.put(remote.getCursor(), "password", "********************************");
                        }
                    }
                    // Put only when the local activation and every remote call finished without
                    // throwing.
                    IDataUtil.put(pipeline.getCursor(), "acknowledged", true);
                } catch (Exception e) {
                    LOGGER.errorString(() -> "Error while updating dataspace:activateAll.  Exception: " + e.getMessage());
                    LOGGER.debugStackTrace(() -> "Error while updating dataspace:activateAll", e);
                    throw e;
                }
            };
        }

        /**
         * PUTs the mode to one remote's activate endpoint with basic auth. The remote runs
         * ActivateSubResource, which reads the "mode" key from its pipeline.
         */
        private void activateRemote(IData dataCenter, SimpleDataSpaceConfig.Mode mode) throws Exception {
            String userName = IDataUtil.getString(dataCenter.getCursor(), "userName");
            String password = IDataUtil.getString(dataCenter.getCursor(), "password");
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "application/json");
            headers.put("Content-Type", "application/json");

            new ThirdPartyCall.HttpPut<Map> (ConfigureSubResource.getBaseUrl(dataCenter) + "/rest/apigateway/dataspace/activate", new AuthInfo.BasicAuth(userName, new PassmanSecret(null, password)), headers)
                    .callOneWay(() -> {
                        try {
                            ObjectMapper mapper = new ObjectMapper();
                            Map<String, SimpleDataSpaceConfig.Mode> map = new HashMap<>();
                            // Jackson writes an enum by its name, so the body is {"mode":
                            // "<name>"}, which matches Mode.valueOf on the remote side.
                            map.put("mode", mode);
                            return mapper.writeValueAsBytes(map);
                        } catch (JsonProcessingException e) {
                            LOGGER.errorString(() -> "Error during activating dataspace in remote server.  Exception: " + e.getMessage());
                            LOGGER.debugStackTrace(() -> "Unable to activate", e);
                            return new byte[0];
                        }
                    });

        }
    }

    /**
     * Switches only this node to the requested mode, which is the target that activateAll calls on
     * each remote.
     */
    private static class ActivateSubResource implements SubResource {
        @Override
        public SubResourceAction getAction(MethodType methodType) {
            if(methodType != MethodType.PUT){
                return new UnSupportedAction();
            }

            return pipeline -> {
                IDataspaceManager dataspaceManager = (IDataspaceManager) BeanConfigUtil.getInstance().getBean("dataspaceManager");
                try {
                    String modeStr = IDataUtil.getString(pipeline.getCursor(), "mode");
                    // A missing or unknown mode throws before activate runs. The exception is then
                    // logged and rethrown.
                    SimpleDataSpaceConfig.Mode mode = SimpleDataSpaceConfig.Mode.valueOf(modeStr);
                    dataspaceManager.activate(mode);
                    IDataUtil.put(pipeline.getCursor(), "acknowledged", true);
                } catch (Exception e) {
                    LOGGER.errorString(() -> "Error while activating dataspace config.  Exception: " + e.getMessage());
                    LOGGER.debugStackTrace(() -> "Error while activating dataspace config", e);
                    throw e;
                }
            };
        }
    }

    /**
     * Reports sync health from the downtime detector of the current data space, and fails the
     * request when the data space is not healthy.
     */
    private static class StatusSubResource implements SubResource {
        @Override
        public SubResourceAction getAction(MethodType methodType) {
            // Only GET is served; any other method gets UnSupportedAction.
            if (methodType != MethodType.GET) {
                return new UnSupportedAction();
            }
            return pipeline -> {
                DataSpace dataspace = ClusterPersistenceHandlerFactory.getInstance().getDataSpace();
                ObjectMapper mapper = new ObjectMapper();
                // Both flags are read before the pipeline is cleared. Reading them afterwards
                // would find nothing.
                boolean fetchGossipData = IDataUtil.getBoolean(pipeline.getCursor(), "fetchGossipData");
                boolean watchFailingNodes = IDataUtil.getBoolean(pipeline.getCursor(), "watchFailingNodes");
                boolean isHealthy = false;
                // Clears the pipeline so the response contains only the status keys written below,
                // not the request's inputs.
                Service.doInvoke("pub.flow", "clearPipeline", pipeline);
                try {
                    // Any other kind of data space writes no status keys and leaves isHealthy
                    // false, so the request ends with the unhealthy exception.
                    if (dataspace instanceof SimpleDataSpace) {
                        SimpleDataSpace sds = (SimpleDataSpace)dataspace;
                        DowntimeDetector detector = sds.getDetector();
                        Collection<RemotePortConfig> nodes = detector.getNodes();
                        Collection<String> liveNodes = detector.getLiveNodes();
                        IDataUtil.put(pipeline.getCursor(), "detectedNodes", CommonUtils.jsonStringToDocument( mapper.writeValueAsString(nodes)));
                        IDataUtil.put(pipeline.getCursor(), "liveNodes", liveNodes);
                        Collection<String> failingNodes = detector.getFailedNodes();
                        // Failing nodes are always fetched, because they decide GREEN versus
                        // YELLOW. They are only put in the output when watchFailingNodes is set.
                        if (watchFailingNodes) {
                            IDataUtil.put(pipeline.getCursor(), "failingNodes", failingNodes);
                        }

                        if (fetchGossipData) {
                            IDataUtil.put(pipeline.getCursor(), "gossipData", detector.getGossipVector());
                        }
                        // Health compares counts only. For example, 3 detected and 3 live with no
                        // failing nodes gives GREEN; 3 and 3 with failing ["n2"] gives YELLOW,
                        // which still counts as healthy; 3 detected and 2 live gives RED.
                        if (nodes.size() == liveNodes.size()) {
                            isHealthy = true;
                            if(failingNodes.isEmpty()) {
                                IDataUtil.put(pipeline.getCursor(), "health", "GREEN");
                            } else {
                                IDataUtil.put(pipeline.getCursor(), "health", "YELLOW");
                            }
                        } else {
                            // RED leaves isHealthy false, so the keys written so far are followed
                            // by the unhealthy exception.
                            IDataUtil.put(pipeline.getCursor(), "health", "RED");
                        }
                    }
                } catch (Exception e) {
                    LOGGER.errorString(() -> "Error while getting status of dataspace config.  Exception: " + e.getMessage());
                    LOGGER.debugStackTrace(() -> "Error while getting status of dataspace config", e);
                }
                // Also reached after a caught exception, which is logged rather than rethrown. In
                // that case too the request ends with HealthCheckUnhealthyException.
                if (!isHealthy) {
                    throw new HealthCheckUnhealthyException("Dataspace health found as unhealthy!");
                }
            };
        }
    }

    /**
     * Registry from $resourceID value to sub resource. It is filled once in the constructor and
     * then only read by getSubResourceAction.
     */
    private Map<String, SubResource> subResources = new ConcurrentHashMap<>();

    /**
     * Registers the six named sub resources. The blank-id case, DataspaceSubResource, is not in
     * the map; getSubResourceAction creates it per request.
     */
    public DataspaceResourceHandler() {
        subResources.put("listener", new ListenerSubResource());
        subResources.put("ring", new RingSubResource());
        subResources.put("activate", new ActivateSubResource());
        subResources.put("configure", new ConfigureSubResource());
        subResources.put("activateAll", new ActivateAllSubResource());
        subResources.put("status", new StatusSubResource());
    }


    @Override
    public void handlePostRequest(IData pipeline) throws Exception {
         throw new UnsupportedOperationException();
    }

    /**
     * Runs the PUT action chosen from $resourceID: listener, ring, activate, configure or
     * activateAll. The status resource serves GET only, so a PUT to it fails with
     * UnsupportedOperationException.
     */
    @Paths(value = {
            @Path(value = "/dataspace/listener",
                    operations = @ApiOperation(httpMethod = "PUT", authorizations = @Authorization("Basic"),
                            nickname = "updateListenerConfiguration",
                            consumes = "application/json",
                            produces = "application/json",
                            params = {
                                    @Parameter(
                                            value = "Listener configuration payload",
                                            name = "body",
                                            required = true,
                                            paramType = "body",
                                            dataType = "com.zallador.pg.spaces.ListenerConfig",
                                            addExamples = true

                                    )
                            },
                            responses = {
                                    @ApiResponse(code = 200,
                                            message = "Returns the updated listener config",
                                            response = ListenerConfig.class,
                                            addExamples = true
                                    ),
                                    @ApiResponse(code = 400,
                                            message = "This status code shows when the user missed the mandatory fields in the request or provide a invalid request body"
                                    ),
                                    @ApiResponse(code = 401)
                            })),
            @Path(value = "/dataspace/ring",
                    operations = @ApiOperation(httpMethod = "PUT", authorizations = @Authorization("Basic"),
                            nickname = "updateRingConfiguration",
                            consumes = "application/json",
                            produces = "application/json",
                            params = {
                                    @Parameter(
                                            value = "Ring configuration payload",
                                            name = "body",
                                            required = true,
                                            paramType = "body",
                                            dataType = "com.zallador.pg.ports.RemotePortConfig",
                                            addExamples = true

                                    )
                            },
                            responses = {
                                    @ApiResponse(code = 200,
                                            message = "Returns the updated ring config",
                                            response = RemotePortConfig.class,
                                            addExamples = true
                                    ),
                                    @ApiResponse(code = 400,
                                            message = "This status code shows when the user missed the mandatory fields in the request or provide a invalid request body"
                                    ),
                                    @ApiResponse(code = 401)
                            })),
            @Path(value = "/dataspace/activate",
                    operations = @ApiOperation(httpMethod = "PUT", authorizations = @Authorization("Basic"),
                            nickname = "activateDC",
                            consumes = "application/json",
                            produces = "application/json",
                            params = {
                                    @Parameter(
                                            value = "Mode to activate",
                                            name = "body",
                                            required = true,
                                            paramType = "body",
                                            dataType = "com.zallador.pg.spaces.SimpleDataSpaceConfig$Mode",
                                            addExamples = true
                                    )
                            },
                            responses = {
                                    @ApiResponse(code = 200,
                                            message = "Returns whether activation was successful",
                                            response = SimpleDataSpaceConfig.Mode.class,
                                            addExamples = true
                                    ),
                                    @ApiResponse(code = 400,
                                            message = "This status code shows when the user missed the mandatory fields in the request or provide a invalid request body"
                                    ),
                                    @ApiResponse(code = 401)
                            })),
            @Path(value = "/dataspace/configure",
                    operations = @ApiOperation(httpMethod = "PUT", authorizations = @Authorization("Basic"),
                            nickname = "configureNodes",
                            consumes = "application/json",
                            produces = "application/json",
                            params = {
                                    @Parameter(
                                            value = "Dataspace configuration payload",
                                            name = "body",
                                            required = true,
                                            paramType = "body",
                                            dataType = "com.zallador.apigateway.is.rest.resource.handler.dataspace.DataspaceResourceHandler$ConfigurePayload",
                                            addExamples = true
                                    )
                            },
                            responses = {
                                    @ApiResponse(code = 200,
                                            message = "Returns whether activation was successful",
                                            response = DataspaceResourceHandler.ConfigurePayload.class,
                                            addExamples = true
                                    ),
                                    @ApiResponse(code = 400,
                                            message = "This status code shows when the user missed the mandatory fields in the request or provide a invalid request body"
                                    ),
                                    @ApiResponse(code = 401)
                            })),
            @Path(value = "/dataspace/activateAll",
                    operations = @ApiOperation(httpMethod = "PUT", authorizations = @Authorization("Basic"),
                            nickname = "activateNodes",
                            consumes = "application/json",
                            produces = "application/json",
                            params = {
                                    @Parameter(
                                            value = "Activate all nodes",
                                            name = "body",
                                            required = true,
                                            paramType = "body",
                                            dataType = "com.zallador.apigateway.is.rest.resource.handler.dataspace.DataspaceResourceHandler$ConfigurePayload",
                                            addExamples = true
                                    )
                            },
                            responses = {
                                    @ApiResponse(code = 200,
                                            message = "Returns whether activation was successful",
                                            response = DataspaceResourceHandler.ConfigurePayload.class,
                                            addExamples = true
                                    ),
                                    @ApiResponse(code = 400,
                                            message = "This status code shows when the user missed the mandatory fields in the request or provide a invalid request body"
                                    ),
                                    @ApiResponse(code = 401)
                            }))
    })
    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
        SubResourceAction action = getSubResourceAction(pipeline, MethodType.PUT);
        // The sub resources shown never return a null action, so in practice the action always
        // runs, and an unsupported combination surfaces as UnsupportedOperationException.
        if (action != null) {
            action.perform(pipeline);
        }
    }

    /**
     * Runs the GET action chosen from $resourceID. A blank id returns the full config, and
     * listener, ring and status return their own views.
     */
    @Paths(value = {
            @Path(value = "/dataspace/listener",
                    operations = @ApiOperation(httpMethod = "GET", authorizations = @Authorization("Basic"),
                            nickname = "getListenerConfiguration",
                            value = "Retrieve the listener configuration associated with this node",
                            produces = "application/json",
                            responses = {
                                    @ApiResponse(code = 200,
                                            message = "Returns the listener config",
                                            response = ListenerConfig.class,
                                            addExamples = true
                                    ),
                                    @ApiResponse(code = 401)
                            })),
            @Path(value = "/dataspace/ring",
                    operations = @ApiOperation(httpMethod = "GET", authorizations = @Authorization("Basic"),
                            nickname = "getRingConfiguration",
                            value = "Retrieve the ring configuration associated with this node",
                            produces = "application/json",
                            responses = {
                                    @ApiResponse(code = 200,
                                            message = "Returns the ring config",
                                            response = RemotePortConfig.class,
                                            addExamples = true
                                    ),
                                    @ApiResponse(code = 401)
                            })),
            @Path(value = "/dataspace",
                    operations = @ApiOperation(httpMethod = "GET", authorizations = @Authorization("Basic"),
                            nickname = "getDataspaceConfiguration",
                            value = "Retrieve the dataspace configuration associated with this node",
                            produces = "application/json",
                            responses = {
                                    @ApiResponse(code = 200,
                                            message = "Returns the dataspace config",
                                            response = RemotePortConfig.class,
                                            addExamples = true
                                    ),
                                    @ApiResponse(code = 401)
                            }))
    })
    @Override
    public void handleGetRequest(IData pipeline) throws Exception {
        SubResourceAction action = getSubResourceAction(pipeline, MethodType.GET);
        if (action != null) {
            action.perform(pipeline);
        }
    }

    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Runs the PATCH action chosen from $resourceID. Only ring supports it, appending the given
     * entries to the current ring.
     */
    @Path(value = "/dataspace/ring",
            operations = @ApiOperation(httpMethod = "PATCH", authorizations = @Authorization("Basic"),
                    nickname = "appendRingConfiguration",
                    consumes = "application/json",
                    produces = "application/json",
                    params = {
                            @Parameter(
                                    value = "Ring configuration payload",
                                    name = "body",
                                    required = true,
                                    paramType = "body",
                                    dataType = "com.zallador.pg.ports.RemotePortConfig",
                                    addExamples = true
                            )
                    },
                    responses = {
                            @ApiResponse(code = 200,
                                    message = "Returns the updated ring config",
                                    response = RemotePortConfig.class,
                                    addExamples = true
                            ),
                            @ApiResponse(code = 400,
                                    message = "This status code shows when the user missed the mandatory fields in the request or provide a invalid request body"
                            ),
                            @ApiResponse(code = 401)
                    }))
    @Override
    public void handlePatchRequest(IData pipeline) throws Exception {
        SubResourceAction action = getSubResourceAction(pipeline, MethodType.PATCH);
        if (action != null) {
            action.perform(pipeline);
        }
    }

    /**
     * Resolves the action for this request. For example, "ring" with PATCH gives
     * RingSubResource.patch, a blank or missing id with GET gives the full config read, and an
     * unregistered id such as "foo" gives UnSupportedAction.
     */
    private SubResourceAction getSubResourceAction(IData pipeline, MethodType methodType) {
        String subResource = IDataUtil.getString(pipeline.getCursor(), "$resourceID");
        // A blank id uses a fresh DataspaceSubResource, which supports GET only, so PUT or PATCH
        // on the root path is unsupported.
        if (StringUtils.isBlank(subResource)) {
            return new DataspaceSubResource().getAction(methodType);
        }
        SubResource sr = subResources.get(subResource);
        return sr != null ? sr.getAction(methodType): new UnSupportedAction();
    }

    /**
     * Body model for configure and activateAll, referenced here only by the API documentation
     * annotations. The handlers read the same keys straight from the pipeline IData, and
     * getListenerConfig reads further keys that these models do not list.
     */
    public static class ConfigurePayload {
        @ApiModelProperty(name="local", value="Local node/cluster configuration")
        private Local local;
        @ApiModelProperty(name="remotes", value="Remote node/cluster configuration")
        private List<Remote> remotes;

    }
    /**
     * Documented shape of the local entry. configure reads its host and syncPort from the pipeline
     * under the "local" key.
     */
    public static class Local {
        @ApiModelProperty(name="host", value="Host name, ip address or  load balancer ")
        private String host;
        @ApiModelProperty(name="syncPort", value="GRPC port for cross datacenter data sync")
        private String syncPort;
    }

    /**
     * Documented shape of one remote entry. getBaseUrl uses host, port and isHttps, the calls use
     * userName and password, and the ring and listener merge use syncPort.
     */
    public static class Remote {
        @ApiModelProperty(name="host", value="Host name, ip address or  load balancer ")
        private String host;
        @ApiModelProperty(name="port", value="API Gateway port")
        private String port;
        @ApiModelProperty(name="userName", value="Username to connect to this API Gateway")
        private String userName;
        @ApiModelProperty(name="password", value="Password of the supplied user name")
        private String password;
        @ApiModelProperty(name="syncPort", value="GRPC port for cross datacenter data sync")
        private String syncPort;
        /**
         * Declared as a boolean here, but getBaseUrl reads the pipeline value as a string and
         * parses it with Boolean.valueOf.
         */
        @ApiModelProperty(name="isHttps", value="Is the API Gateway port a https port")
        private boolean isHttps;
    }
}
