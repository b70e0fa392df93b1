/*
 * Wraps a secret string that, once bound to a maskable parent, is read from and written to a
 * secrets store under the parent's mask handle. Reads go through the reader given at
 * deserialization, else the store held in the deserializer's thread-local, else fall back to the
 * raw value. Jackson uses the nested serializer and deserializer, and SecretsStoreSetter swaps the
 * thread-local store for a scoped block and restores it on close.
 */
package com.zallador.apigateway.api.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.zallador.apigateway.api.model.alias.SecretsStore;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.apache.axiom.om.util.Base64;

/**
 * Secret whose value is read through a secrets store reader once it is bound
 * to a maskable parent.
 */

@JsonSerialize(using = PassmanSecret.PassmanSecretSerializer.class)
@JsonDeserialize(using = PassmanSecret.PassmanSecretDeserializer.class)
public class PassmanSecret implements GatewaySecret, Serializable {

	/**
	 * Null until setMaskable or a parent-taking constructor binds it; while null, every read
	 * returns the raw value.
	 */
	private transient MaskableEntity.Maskable parent;
	private final String secret;
	/**
	 * Set only by the private constructor the deserializer uses; the other constructors leave it
	 * null or copy it.
	 */
	private final transient SecretsStore.Reader reader;

	/**
	 * A null argument yields a secret with no parent, no reader and a null value.
	 */
	public PassmanSecret(PassmanSecret passmanSecret) {
		if (passmanSecret == null) {
			reader = null;
			this.secret = null;
		} else {
			this.parent = passmanSecret.parent;
			this.reader = passmanSecret.reader;

			this.secret = passmanSecret.secret;
		}

	}

	/**
	 * Called by the deserializer, so the instance has a reader but gets its parent later through
	 * setMaskable.
	 */
	private PassmanSecret(String secret, SecretsStore.Reader reader) {
		this.parent = null;
		this.reader = reader;
		this.secret = secret;
	}

	public PassmanSecret(MaskableEntity.Maskable parent, String secret) {
		this.parent = parent;
		this.reader = null;
		this.secret = secret;

	}

	/*
	 * May return null if the secret is not found in the store.
	 */
	@Override
	public String getSecret() {
		/*
		 * Without a parent there is no mask handle to look up, so the raw value is
		 * returned.
		 */

		if (parent == null) {
			return this.secret;

		} else {

			/*
			 * A reader given at deserialization takes precedence; otherwise the
			 * thread's current secrets store is used, falling back to the raw value.
			 */

			if (reader != null) {

				// The mask handle's handle string is the lookup key, so the parent must expose a
				// mask handle here.
				return reader.readSecret(parent.getMaskHandle().handle);

			} else if (PassmanSecretDeserializer.secretsStore == null || PassmanSecretDeserializer.secretsStore.get() == null
					|| PassmanSecretDeserializer.secretsStore.get().getReader() == null) {

				return this.secret;
			} else {
				return PassmanSecretDeserializer.secretsStore.get().getReader()
						.readSecret(parent.getMaskHandle().handle);
			}

		}

	}

	/*
	 * Stores the secret unless it is invalid Base64 or only the mask value.
	 */
	@Override
	public void writeSecret(SecretsStore.Writer writer) {

		if (parent == null || this.secret == null) {
			return;
		}

		String secret = this.secret;

		// A Base64-flagged handle means the held value is encoded, so it is decoded to UTF-8 text
		// before storing.
		if (parent.getMaskHandle().isBase64) {

			// Invalid encoding stores nothing rather than failing.
			if (!Base64.isValidBase64Encoding(secret)) {
				return;
			}

			try {
				secret = new String(java.util.Base64.getDecoder().decode(secret), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		if ("********************************".equals(secret)) {

			return;
		}

		// Failures from the writer are rethrown as unchecked exceptions.
		try {
			// The stored text is the decoded value when the handle is Base64, otherwise the raw
			// value.
			writer.storeSecret(secret, parent.getMaskHandle().handle);
		} catch (Exception e) {
			throw new IllegalStateException("Could not store secret", e);
		}
	}

	@Override
	public String getXRAYView() {
		return this.secret;
	}

	public static class PassmanSecretSerializer extends JsonSerializer<PassmanSecret> {

		@Override
		public void serialize(PassmanSecret value, JsonGenerator gen, SerializerProvider serializers)
				throws IOException, JsonProcessingException {

			if (value == null) {
				gen.writeString((String) null);
			} else if (value.parent == null) {
				gen.writeString(value.secret);
			} else {
				// A null from the store, meaning not found, falls back to the held value.
				SecretsStore secretsStore = PassmanSecretDeserializer.secretsStore.get();
				String secret = secretsStore.getReader().readSecret(value.parent.getMaskHandle().handle);
				if (secret == null) {
					secret = value.secret;
				}
				gen.writeString(secret);
			}
		}

	}

	public static class PassmanSecretDeserializer extends JsonDeserializer<PassmanSecret> {

		/**
		 * One store per thread, shared by getSecret, the serializer, the deserializer and
		 * SecretsStoreSetter.
		 */
		public static ThreadLocal<SecretsStore> secretsStore;

		@Override
		public PassmanSecret deserialize(JsonParser p, DeserializationContext ctxt)
				throws IOException, JsonProcessingException {
			ObjectMapper objectMapper = new ObjectMapper();
			// Reads the current JSON value as a plain string.
			String secret = objectMapper.readValue(p, String.class);
			return new PassmanSecret(secret, secretsStore.get().getReader());
		}

	}

	/**
	 * After binding, getSecret stops returning the raw value and looks up the store instead.
	 */
	@Override
	public void setMaskable(MaskableEntity.Maskable maskable) {
		this.parent = maskable;
	}

	/**
	 * Meant for try-with-resources, so the previous store of this thread comes back when the block
	 * ends.
	 */
	public static class SecretsStoreSetter implements AutoCloseable {

		private SecretsStore oldStore;

		public SecretsStoreSetter(SecretsStore newStore) {
			if (PassmanSecretDeserializer.secretsStore != null) {
				oldStore = PassmanSecretDeserializer.secretsStore.get();
				PassmanSecretDeserializer.secretsStore.set(newStore);
			}
		}

		@Override
		public void close() throws Exception {
			// When the thread-local field is null, neither the constructor nor close changes
			// anything.
			if (PassmanSecretDeserializer.secretsStore != null)
				PassmanSecretDeserializer.secretsStore.set(oldStore);

		}

	}

}
