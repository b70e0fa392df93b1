/*
 * Common base for stored authentication strategies. It holds the id, type, name, description and
 * auth server alias, plus a mutable supplier context and primary node that can be set after
 * construction. Jackson deserialization of any BaseStrategy goes through StrategySerializer, which
 * picks the concrete subclass from the payload's type field using a static registry filled through
 * setSubClassMap. Subclass builders extend BaseStrategyBuilder, whose self type S lets the shared
 * with-methods return the concrete builder. Strategies can also render themselves as JSON for
 * audit logging and accept model visitors.
 */
package com.zallador.apigateway.api.model.security.strategy;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import com.zallador.apigateway.api.model.annotation.Validator;
import com.zallador.pg.pgmen.events.AuditLoggableEntity;

import io.swagger.annotations.ApiModelProperty;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

@Document(indexName = "gateway_{0}", typeName = "strategies", numberOfShards = 2)
@JsonDeserialize(using = BaseStrategy.StrategySerializer.class)
public abstract class BaseStrategy<T, E extends BaseStrategy<T, E>> implements AuthStrategy<T, E>,
        GatewayEntity.DistributedValue, ModelAcceptVisitor<ModelVisitor>, AuditLoggableEntity {
    
	public static class StrategySerializer extends JsonDeserializer<BaseStrategy<?,?>> {
        /**
         * Static and shared by every deserializer instance, so a registration or removal affects
         * all later deserialization of that type.
         */
        private static final EnumMap<AuthStrategy.Type, Class<? extends BaseStrategy<?,?>>> subClassMap = new EnumMap<>(AuthStrategy.Type.class);

        public static void setSubClassMap(AuthStrategy.Type type, Class<? extends BaseStrategy<?,?>> clazz) {
            subClassMap.put(type, clazz);
        }

        public static void removeSubClassMap(AuthStrategy.Type type){
            subClassMap.remove(type);
        }
        
        @SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
        public BaseStrategy<?,?> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // Reads the whole object into a plain Map first so the type field can be inspected
            // before a target class is chosen. It then binds that map to the registered subclass
            // with the same new mapper.
            ObjectMapper objectMapper = new ObjectMapper();
            Map payload = objectMapper.readValue(p, Map.class);
            // Copying the stored $resourceID into id fills the subclass's id field and overwrites
            // any id already present. For example, {"$resourceID":"s1","type":"jwt_rsa"} is bound
            // with id s1.
            if(payload.get("$resourceID") != null)
    			payload.put("id", payload.get("$resourceID"));
            return (BaseStrategy<?,?>) objectMapper.convertValue(payload, subClassMap.get(getType(payload)));
        }
        
        /**
         * The stored value is upper-cased before lookup, so jwt_rsa and JWT_RSA both map to
         * Type.JWT_RSA. A name matching no constant makes valueOf throw IllegalArgumentException,
         * and a missing type field returns null.
         */
        private AuthStrategy.Type getType(Map payload){
        	String type = (String)payload.get("type");
        	if(type == null) return null;
        	return AuthStrategy.Type.valueOf(type.toUpperCase());
        }
    }

    @Id //id is also the $resourceID
    @ApiModelProperty(name = "id", value = "A unique ID for the strategy", readOnly = true)
    protected final String id;

    @ApiModelProperty(name = "type", value = "The type of the strategy")
    @Validator(mandate = true)
    protected final Type type;

    @ApiModelProperty(name = "authServerAlias", value = "The name of the authorization server alias")
    @Validator(mandate = true)
    protected final String authServerAlias;

    @ApiModelProperty(name = "name", value = "The name of the strategy")
    @Validator(mandate = true)
    protected final String name;

    protected final String description;

    /**
     * Not final, and its getter is marked JsonIgnore, so Jackson neither writes nor reads it. It
     * is supplied through the constructor, the setter or a builder.
     */
    protected SupplierContext supplierContext;

    /**
     * Not set by the constructor or builder; it is assigned only through setPrimaryNode.
     */
    protected GatewayEntity.DistributedValue.Node primaryNode;

    public BaseStrategy(Type type, String strategyId, String name, String desc, String authServerAlias, SupplierContext supplierContext) {
        this.id = strategyId;
        this.name = name;
        this.description = desc;
        this.type = type;
        this.authServerAlias = authServerAlias;
        this.supplierContext = supplierContext;
    }

    public String getId() {
        return id;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String getAuthServerAlias() {
        return authServerAlias;
    }

    @JsonIgnore
    public SupplierContext getSupplierContext() {
        return supplierContext;
    }

    public void setSupplierContext(SupplierContext supplierContext) {
        this.supplierContext = supplierContext;
    }

    @JsonIgnore
	public String getEntityId() {
		return id;
	}


    @Override
    public void accept(ModelVisitor visitor) throws Exception {
        visitor.visit(this);
    }


    /**
     * T is the strategy being built, K its token type and S the concrete builder. getThis returns
     * S so that chained calls such as withName(..).withId(..) keep the subclass's own with-methods
     * available.
     */
    public static abstract class BaseStrategyBuilder<T extends BaseStrategy<K, T>, K, S extends BaseStrategyBuilder<T, K, S>> {
        protected String id;
        protected Type type;
        protected String name;
        protected String description;
        protected String authServerAlias;
        protected SupplierContext supplierContext;

        /**
         * Seeds a builder from an existing strategy, so a subclass builder can change a few fields
         * and build a modified copy. The entity must not be null.
         */
        public BaseStrategyBuilder(T entity){
            this.id = entity.id;
            this.type = entity.type;
            this.name = entity.name;
            this.description = entity.description;
            this.authServerAlias = entity.getAuthServerAlias();
            this.supplierContext = entity.supplierContext;
        }

        public BaseStrategyBuilder(){

        }

        /**
         * Copies only the base fields from another builder of the same type; fields declared in
         * subclasses are not touched here.
         */
        public void copyAttributes(S attrs){
            this.id = attrs.id;
            this.type = attrs.type;
            this.name = attrs.name;
            this.description = attrs.description;
            this.authServerAlias = attrs.authServerAlias;
            this.supplierContext = attrs.supplierContext;
        }

        public S withAuthServerAlias(String authServerAlias) {
            this.authServerAlias = authServerAlias;
            return getThis();
        }

        public abstract S newInstance();
        public abstract T build();
        public abstract S getThis();

        public S withId(String id) {
            this.id = id;
            return getThis();
        }

        public S withType(Type type) {
            this.type = type;
            return getThis();
        }

        public S withName(String name) {
            this.name = name;
            return getThis();
        }

        public S withDescription(String description) {
            this.description = description;
            return getThis();
        }

        public S withSupplierContext(SupplierContext supplierContext) {
            this.supplierContext = supplierContext;
            return getThis();
        }
    }

    /**
     * Checks only the alias and throws a RuntimeException when it is null or empty.
     */
    public void validate(){
        if(getAuthServerAlias() == null || getAuthServerAlias().isEmpty())
            throw new RuntimeException("AuthServerAlias cannot be empty");
    }
    
    @JsonIgnore
    @Override
    public String getAuditLogEntityId() {
        return id;
    }

    @JsonIgnore
    @Override
    public String getAuditLogPayload() {
        // Serializes the whole strategy with a new mapper, including subclass properties and
        // leaving out those marked JsonIgnore. Any failure returns a fixed JSON error object
        // instead of propagating an exception to the audit logger.
        ObjectMapper mapper =new  ObjectMapper();
        try{
            return mapper.writeValueAsString(this);
        } catch (Exception e) {
            return "{\"error\" : \"Json processing error\"}";
        }
    }	

	public GatewayEntity.DistributedValue.Node getPrimaryNode() {
		return primaryNode;
	}

	public void setPrimaryNode(GatewayEntity.DistributedValue.Node primaryNode) {
		this.primaryNode = primaryNode;
	}
    
}
