/*
 * Holds a REST API description for the gateway, carrying host, basePath and schemes alongside the
 * server list and components from the openapi package, and it is serialized with Jackson. Several
 * maps are set through raw-typed setters, so their values may be plain maps rather than the
 * declared types. The getters for paths, definitions and parameters therefore convert each entry
 * into the model type when it is read, not when it is stored. getUri works out the base URLs,
 * preferring server entries with their variables filled in and falling back to scheme, host and
 * basePath. retainOperationsInfo and sortPathOperations read paths through getPaths and write them
 * back through addPath or setPaths.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.API;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.rest.openapi.Components;
import com.zallador.apigateway.api.model.rest.openapi.Server;
import com.zallador.apigateway.api.model.rest.openapi.ServerVariable;
import com.zallador.apigateway.api.model.rest.openapi.ServerVariables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

/**
 * Null fields are left out of the JSON, so an unset list or map is absent rather than written as
 * empty.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RestAPI extends VendorExtensions implements API {

    private static final String URL_SEPARATOR = "://";
    private static final long serialVersionUID = 3497392487174280939L;

    private Info info;
    private String host;
    private String basePath;
    private String serviceRegistryDisplayName;
    private List<Tag> tags;
    private List<String> schemes;
    private List<String> consumes;
    private List<String> produces;
    /**
     * Raw list: addSecurity accepts any Object, so the elements that getSecurity returns as
     * SecurityRequirement need not be of that type.
     */
    private List security;
    private Map<String, Path> paths;
    /**
     * This map, definitions and parameters are filled through raw-typed setters, so values may be
     * plain JSON maps; getDefinition and getParameter convert those on each read.
     */
    private Map<String, Object> securityDefinitions;
    private Map<String, Model> definitions;
    private Map<String, Parameter> parameters;
    private List<AbstractParameter> baseUriParameters;
    private Map<String, Response> responses;
    private List<ExternalDocs> externalDocs;
    /**
     * Stays null until setServers or addServer is called; getServers hides that by returning a
     * fresh empty list.
     */
    private List<Server> servers = null;
    private Components components = null;
    private List<String> apiTags;
    /**
     * Defaults to "rest"; getType is not ignored by Jackson, so this value is serialized.
     */
    private String type = "rest";

    public void setType(String type) {
        this.type = type;
    }

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /**
     * A new empty list is returned when unset and is not stored, so adding to it changes nothing;
     * use addScheme instead.
     */
    public List<String> getSchemes() {
        if(schemes == null){
            return new ArrayList<>();
        }
        return schemes;
    }

    public void setSchemes(List<String> schemes) {
        this.schemes = schemes;
    }

    public void addScheme(String scheme) {
        if (this.schemes == null) {
            this.schemes = new ArrayList<String>();
        }
        // Duplicates are found with equals, so adding the same scheme twice stores it once.
        if (!this.schemes.contains(scheme)) {
            this.schemes.add(scheme);
        }
    }

    public Components getComponents() {
      return components;
    }

    public void setComponents(Components components) {
      this.components = components;
    }

    /**
     * As with getSchemes, the empty list returned when unset is not stored, so changes to it are
     * lost; use addServer.
     */
    public List<Server> getServers() {
      if(servers == null){
        return new ArrayList<>();
      }
      return servers;
    }

    public void addServer(Server server) {
      if (this.servers == null) {
        this.servers = new ArrayList<Server>();
      }
      // Unlike addScheme, no duplicate check is made, so the same server can appear twice.
      this.servers.add(server);
    }

  public List<String> getApiTags() {
    return apiTags;
  }

  public void setApiTags(List<String> apiTags) {
    this.apiTags = apiTags;
  }

  public void setServers(List<Server> servers) {
      this.servers = servers;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    /**
     * Tags are kept unique by name: a null tag or one without a name is dropped, and the first tag
     * with a given name wins.
     */
    public void addTag(Tag tag) {
        if (tags == null) {
            tags = new ArrayList<Tag>();
        }

        if ((tag != null) && (tag.getName() != null)) {
            boolean found = false;
            for (Tag existing : tags) {
                // Every existing tag's name is compared with equals, so tags stored through
                // setTags must have non-null names; the loop does not stop at the first match.
                if (existing.getName().equals(tag.getName())) {
                    found = true;
                }
            }
            if (!found) {
                tags.add(tag);
            }
        }

    }
    public List<String> getConsumes() {
        return consumes;
    }

    public void setConsumes(List<String> consumes) {
        this.consumes = consumes;
    }

    public void addConsumes(String consumes) {
        if (this.consumes == null) {
            this.consumes = new ArrayList<String>();
        }
        // Repeated media types are ignored, keeping the list free of duplicates.
        if (!this.consumes.contains(consumes)) {
            this.consumes.add(consumes);
        }
    }

    public List<String> getProduces() {
        return produces;
    }

    public void setProduces(List<String> produces) {
        this.produces = produces;
    }

    public void addProduces(String produces) {
        if (this.produces == null) {
            this.produces = new ArrayList<String>();
        }
        if (!this.produces.contains(produces)) {
            this.produces.add(produces);
        }
    }

    /**
     * Builds a new map on every call, with each value run through getPath, so replacing entries in
     * the result leaves the stored paths unchanged.
     */
    public Map<String, Path> getPaths() {

        Map<String, Path> destPaths = new HashMap<>();
        if (paths == null) {
            return destPaths;
        }
        // The result is a HashMap, so key order is not kept; sortPathOperations wraps it in a
        // TreeMap to get a sorted order.
        for (String key : paths.keySet()) {
            Path path = getPath(key);
            destPaths.put(key, path);
        }

        return destPaths;
    }

    public void setPaths(Map<String, Path> paths) {
        this.paths = paths;
    }

    /**
     * Each stored entry is converted to Path through Jackson on every call, so stored values that
     * are not yet Path instances come back typed.
     */
    public Path getPath(String path) {
        // Returns null both when no paths are stored and when the key is absent.
        if (paths == null) {
            return null;
        }

        Path value = null;
        if (paths.get(path) != null) {
            ObjectMapper mapper = new ObjectMapper();
            value = mapper.convertValue(paths.get(path), Path.class);
        }
        return value;
    }

    public void addPath(String key, Path path) {
        if (this.paths == null) {
            this.paths = new HashMap<String, Path>();
        }
        this.paths.put(key, path);
    }

    /**
     * The empty map returned when unset is not stored; use addSecurityDefinition to add entries.
     */
    public Map<String, Object> getSecurityDefinitions() {
        if (securityDefinitions == null) {
            return new HashMap<>();
        }
        return securityDefinitions;
    }

    public void setSecurityDefinitions(Map securityDefinitions) {
        this.securityDefinitions = securityDefinitions;
    }

    public void addSecurityDefinition(String name, SecuritySchemeDefinition securityDefinition) {
        if (this.securityDefinitions == null) {
            this.securityDefinitions = new HashMap<String, Object>();
        }
        this.securityDefinitions.put(name, securityDefinition);
    }

    public List<SecurityRequirement> getSecurity() {
        if (security == null) {
            return new ArrayList<>();
        }
        return security;
    }

    public void setSecurity(List securityRequirements) {
        this.security = securityRequirements;
    }

    public void addSecurity(Object securityRequirement) {
        if (this.security == null) {
            this.security = new ArrayList<Object>();
        }
        this.security.add(securityRequirement);
    }

    /**
     * Each value passes through getDefinition, so a conversion failure on any one entry is thrown
     * as IOException for the whole call.
     */
    public Map<String, Model> getDefinitions() throws IOException {
        Map<String, Model> destDefinitions = new HashMap<>();
        if (definitions == null) {
            return destDefinitions;
        }
        for (String key : definitions.keySet()) {
            Model definition = getDefinition(key);
            destDefinitions.put(key, definition);
        }
        return destDefinitions;
    }

    public Model getDefinition(String definitionKey) throws IOException {
        if (definitions == null) {
            return null;
        }
        Object model = definitions.get(definitionKey);
        if(model == null) {
            return null;
        }
        // Values that are already Model objects are returned as stored, with no conversion.
        if(model instanceof Model) {
            return (Model) model;
        }
        // A stored value that is not a Model is round-tripped through JSON, ignoring unknown
        // fields; the raw value must then be a Map for the type lookup below.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        String jsonString = mapper.writeValueAsString(model);
        Model converted = mapper.readValue(jsonString, Model.class);

        // Only ModelImpl results have their type replaced. A raw definition with only properties
        // and no "type" becomes "object". A raw value that is not a Map, or a type that is not a
        // String, makes the cast below throw ClassCastException.
        if(converted instanceof ModelImpl) {
            //take the type from the raw definition, defaulting to "object" when none is given
            Object type = ((Map) model).get("type");
            converted.setType(type == null ? "object" : (String)type);
        }
        return converted;
    }

    public void setDefinitions(Map definitions) {
        this.definitions = definitions;
    }

    public void addDefinition(String key, Model model) {
        if (this.definitions == null) {
            this.definitions = new HashMap<String, Model>();
        }
        this.definitions.put(key, model);
    }

    public Map<String, Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(Map parameters) {
        this.parameters = parameters;
    }

    /**
     * With a null argument every parameter is returned; otherwise only those whose "in" equals it,
     * for example "body" or "query".
     */
    public Map getParameter(String in) {
        // Returned under a raw Map type, with AbstractParameter values keyed like the stored
        // parameters.
        Map<String, AbstractParameter> destParams = new HashMap<>();
        if (parameters == null) {
            return destParams;
        }
        ObjectMapper mapper = new ObjectMapper();
        for (String key : parameters.keySet()) {
            AbstractParameter param;
            // Typed parameters are used as stored; any other value must be a Map, or the cast
            // below throws ClassCastException.
            if (parameters.get(key) instanceof AbstractParameter) {
                param = (AbstractParameter) parameters.get(key);
            } else {
                Map<String, Object> map = (Map) parameters.get(key);
                // copy into a modifiable map
                Map<String, Object> newMap = new HashMap(map);
                String type = (String) map.get("in");
                if ("body".equals(type) && map.get("schema") != null) {
                    // schema entries of a body parameter without a type default to "ref"
                    Map<String, Model> schemas = (Map) map.get("schema");
                    for(Map.Entry<String, Model> schema: schemas.entrySet()) {
                        if(((Map)schema.getValue()).get("type")==null) {
                            ((Map)schema.getValue()).put("type","ref");
                        }
                    }
                }

                // The mapper is local, so switching the flag back after each conversion only
                // affects later iterations of this loop.
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                param = mapper.convertValue(newMap, AbstractParameter.class);
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
            }
            // Filtering happens after conversion, so a stored raw map is converted on every call
            // even when its "in" does not match.
            String type = param.getIn();
            if (in == null || in.equals(type)) {
                destParams.put(key, param);
            }

        }

        return destParams;
    }

    /**
     * Stores the typed parameter, which getParameter later returns without conversion.
     */
    public void addParameter(String key, AbstractParameter parameter) {
        if (this.parameters == null) {
            this.parameters = new HashMap<String, Parameter>();
        }
        this.parameters.put(key, parameter);

    }

    public void setBaseUriParameters(List<AbstractParameter> baseUriParameters){
        this.baseUriParameters = baseUriParameters;
    }

    /**
     * The empty list returned when unset is not stored; use addBaseUriParameter.
     */
    public List<AbstractParameter> getBaseUriParameters(){
        if(baseUriParameters == null){
            return new ArrayList<>();
        }
        return this.baseUriParameters;
    }

    public void addBaseUriParameter(AbstractParameter baseUriParameter){
        if(this.baseUriParameters == null)
            this.baseUriParameters = new ArrayList<>();

        this.baseUriParameters.add(baseUriParameter);
    }

    /**
     * Unlike getExternalDocs, this returns null when no responses are set.
     */
    public Map<String, Response> getResponses() {
        return responses;
    }

    public void setResponses(Map<String, Response> responses) {
        this.responses = responses;
    }

    public void addResponse(String key, Response value) {
        if (this.responses == null) {
            this.responses = new HashMap<>();
        }
        this.responses.put(key, value);
    }

    public List<ExternalDocs> getExternalDocs() {
        if(externalDocs == null){
            return new ArrayList<>();
        }
        return externalDocs;
    }

    public void setExternalDocs(List<ExternalDocs> value) {
        this.externalDocs = value;
    }

    public void addExternalDocs(ExternalDocs value) {
        if (this.externalDocs == null) {
            this.externalDocs = new ArrayList<>();
        }
        this.externalDocs.add(value);
    }
    /**
     * Also serialized as the "type" property, so a value set through setType round-trips.
     */
    @Override
    public String getType() {
        return type;
    }

    /**
     * Derived from info, so JsonIgnore keeps it out of the JSON; returns null when info is unset,
     * and the same holds for getDescription and getVersion.
     */
    @Override
    @JsonIgnore
    public String getTitle() {
        if (info != null) {
            return info.getTitle();
        }
        return null;
    }

    @Override
    @JsonIgnore
    public String getDescription() {
        if (info != null) {
            return info.getDescription();
        }
        return null;
    }

    @Override
    @JsonIgnore
    public Set<String> getUri() {
      // Linked sets keep the first-found order and drop repeated URLs.
      Set<String> baseUris = new LinkedHashSet<>();
      Set<String> finalUris = new LinkedHashSet<>();

      // getServers never returns null, so a missing server list is treated like an empty one and
      // leads to the host and basePath fallback.
      List<Server> servers = this.getServers();
      if(servers != null) {
        for (Server server : servers) {
          String url = server.getUrl();
          // Servers with a null or empty url are skipped; if every server is skipped, baseUris
          // stays empty and the host fallback runs.
          if(url != null
                  && !url.isEmpty()){
            ServerVariables variables = server.getVariables();
            // A server without variables is used as written, placeholders included.
            if(variables == null){
              String tempUrl = url;
              baseUris.add(tempUrl);
              continue;
            }

            String tempUrl = url;
            for(Entry<String, ServerVariable> variable : variables.entrySet()) {
              if(variable == null) {
                continue;
              }

              String key = variable.getKey();
              ServerVariable value = variable.getValue();
              if(value == null) {
                continue;
              }

              String aDefault = value.getDefault();
              if(aDefault != null) {
                tempUrl = tempUrl.replaceAll("\\{" + key +"\\}",aDefault);
              }
            }
            baseUris.add(tempUrl);

            // process possible enum values
            Map<String,List<String>> map = new HashMap<>();
            for(Entry<String, ServerVariable> variable : variables.entrySet()) {
              if(variable == null) {
                continue;
              }

              String key = variable.getKey();
              ServerVariable value = variable.getValue();
              if(value == null) {
                continue;
              }

              List<String> anEnum = value.getEnum();
              if(anEnum != null
                  && !anEnum.isEmpty()) {
                  map.put(key,anEnum);
                  // Each enum value replaces only its own placeholder in the original url, not in
                  // tempUrl, so other placeholders stay open for the next pass.
                  anEnum.forEach( enumValue -> finalUris.add(url.replaceAll("\\{" + key +"\\}",enumValue)));
              }
            }

            // finalUris is created once for the whole method, so entries from earlier servers are
            // processed again here with this server's enum map. For url "{a}/{b}" with a in [x,y]
            // and b in [1], the pass above gives "x/{b}", "y/{b}" and "{a}/1", and this pass adds
            // "x/1" and "y/1". Only one more placeholder is filled per entry, so with three
            // enumerated variables some results still contain braces.
            finalUris.forEach(eachUrl -> {
              if(!eachUrl.contains("{")) {
                baseUris.add(eachUrl);
              }
              for (Entry<String, List<String>> eachEntry : map.entrySet()) {
                List<String> eachValueList = eachEntry.getValue();
                String eachKey = eachEntry.getKey();
                eachValueList.forEach( eachValue -> {
                  // A variable with only a default and no enum is never filled here. With b given
                  // only default 1, "y/{b}" is neither added nor completed, and only the default
                  // URL "x/1" is returned.
                  if(eachUrl.contains("{" + eachKey +"}")) {
                    baseUris.add(eachUrl.replaceAll("\\{" + eachKey + "\\}", eachValue));
                  }
                });
              }
            });
          }
        }

        // Server URLs take priority; host, basePath and schemes are used only when no server gives
        // a usable URL.
        if(!baseUris.isEmpty()) {
          return baseUris;
        }
      }

      String baseUri = "";
      String host = this.getHost();
      if (host != null) {
          baseUri += host;
      }
      String basePath = getBasePath();
      if (basePath != null) {
          baseUri += basePath;
      }
      // The field is read directly: a null list falls back to http, while an empty list yields an
      // empty set.
      if (schemes != null) {
          for (String eachScheme : schemes) {
              baseUris.add(eachScheme + URL_SEPARATOR + baseUri);
          }

      } else {
          baseUris.add("http" + URL_SEPARATOR + baseUri);
      }
      return baseUris;
    }

    @Override
    @JsonIgnore
    public String getVersion() {
        if (info != null) {
            return info.getVersion();
        }
        return null;
    }

    @Override
    public void accept(ModelVisitor v) throws Exception {
        // Hands this object to the visitor's visit overload for its type; any exception the
        // visitor throws is passed on to the caller.
        v.visit(this);
    }

    /**
     * Both definitions must be RestAPI instances. Scopes and enabled flags are copied from the old
     * paths and operations whose keys match in the new definition; new keys keep their own values.
     */
    @Override
    public void retainOperationsInfo(GatewayAPI api, GatewayAPI oldAPI) {
        // Non-RestAPI definitions make these casts throw ClassCastException.
        RestAPI oldApiDef = (RestAPI) oldAPI.getApiDefinition();
        RestAPI apiDef = (RestAPI)api.getApiDefinition();
        // getPaths builds a fresh, converted map, so later lookups read the old definition through
        // converted Path objects.
        Map<String, Path> oldPaths = oldApiDef.getPaths();

        Path oldPathObj;
        Set<String> oldPathKeys = oldPaths.keySet();
        // The loop runs over a fresh map from getPaths, so the addPath calls that write into
        // apiDef's stored map during the loop do not disturb it.
        for (Entry<String, Path> path : apiDef.getPaths().entrySet()) {
            if (oldPathKeys.contains(path.getKey())) {
                Path pathObj = path.getValue();
                oldPathObj = oldPaths.get(path.getKey());
                // Old values are copied even when null, so a matching path whose old scopes or
                // enabled flag were unset loses its new ones.
                pathObj.setScopes(oldPathObj.getScopes());
                pathObj.setEnabled(oldPathObj.getEnabled());
                Map<String, Operation> operations = pathObj.fetchOperationMap();
                Map<String, Operation> oldOperations = oldPathObj.fetchOperationMap();
                Operation operation, oldOperation;
                Set<String> oldOperationsKey = oldOperations.keySet();
                for (Entry<String, Operation> eachOperation : operations.entrySet()) {
                    if (oldOperationsKey.contains(eachOperation.getKey())) {
                        operation = eachOperation.getValue();
                        oldOperation = oldOperations.get(eachOperation.getKey());

                        operation.setScopes(oldOperation.getScopes());
                        operation.setEnabled(oldOperation.getEnabled());
                    }
                }
                // The edited Path is stored back under its key, so the copied settings reach the
                // stored map whether or not getPaths returned the stored instance. Paths with no
                // old match are left as stored.
                apiDef.addPath(path.getKey(), pathObj);
            }
        }

    }

  /**
   * Sorts path keys in natural string order and stores the converted Path objects from getPaths in
   * place of the previous map.
   */
  @Override
  public void sortPathOperations() {
    Map<String, Path> paths = getPaths();
    // TreeMap rejects null keys, so a null path key in the stored map makes this throw
    // NullPointerException.
    Map<String, Path> sortedPaths = new TreeMap<>(paths);
    setPaths(sortedPaths);
  }

  @Override
  public String getServiceRegistryDisplayName() {
    // Returned as set, and null until setServiceRegistryDisplayName is called.
    return serviceRegistryDisplayName;
  }

  public void setServiceRegistryDisplayName(String serviceRegistryDisplayName) {
    this.serviceRegistryDisplayName = serviceRegistryDisplayName;
  }
}
