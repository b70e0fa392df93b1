/*
 * Holds a secret that can be backed by a secrets store. Once it has a parent Maskable, reads go to
 * the store under the parent's mask handle, and writeSecret pushes the held value into a store
 * writer. The store comes either from a reader captured at deserialization or from the per-thread
 * SecretsStore in PassmanSecretDeserializer, which SecretsStoreSetter installs and later restores.
 * Jackson uses the nested serializer and deserializer: with a parent set, JSON carries the value
 * read from the store, and a freshly deserialized secret has no parent, so it returns its raw text
 * until setMaskable attaches one.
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
import com.zallador.apigateway.api.APIExtensionConstants;
import com.zallador.apigateway.api.model.alias.SecretsStore;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.apache.axiom.om.util.Base64;

@JsonSerialize(using = PassmanSecret.PassmanSecretSerializer.class)
@JsonDeserialize(using = PassmanSecret.PassmanSecretDeserializer.class)
public class PassmanSecret implements GatewaySecret, Serializable
{
    /**
     * The value as supplied or read from JSON; being final, store reads never replace it, and
     * getXRAYView returns it directly.
     */
    private final String secret;
    /**
     * Transient like the reader, so Java serialization keeps only the text; a copy restored that
     * way has no parent, and getSecret returns the raw text.
     */
    private transient Maskable parent;
    private final transient SecretsStore.Reader reader;
    /**
     * Used by the deserializer: the reader is captured from the thread's store at parse time, but
     * the parent stays null until setMaskable is called.
     */
    private PassmanSecret(String secret, SecretsStore.Reader reader)
    {
        this.parent = null;
        this.reader = reader;
        this.secret = secret;
    }
    /**
     * Bound to a parent with no captured reader, so getSecret falls back to the current thread's
     * store.
     */
    public PassmanSecret(Maskable maskable, String secret)
    {
        this.parent = maskable;
        this.reader = null;
        this.secret = secret;
    }
    /**
     * Copies parent, reader and text; a null source yields a secret with all three null.
     */
    public PassmanSecret(PassmanSecret secret) {
        if (secret == null) {
            this.reader = null;
            this.secret = null;
        }
        else {
            this.parent = secret.parent;
            this.reader = secret.reader;
            this.secret = secret.secret;
        }
    }

    /**
     * Picks a source in order: with no parent, the held text; else the captured reader; else the
     * current thread's store reader if one is set; else the held text. A store lookup returns
     * whatever the reader gives for the handle, which can differ from the held text.
     */
    @Override
    public String getSecret()
    {
        if (parent == null)
            return secret;
        if (reader != null)
            return reader.readSecret(parent.getMaskHandle().handle);

        if(PassmanSecretDeserializer.secretsStore != null && PassmanSecretDeserializer.secretsStore.get() != null && PassmanSecretDeserializer.secretsStore.get().getReader() != null)
            return PassmanSecretDeserializer.secretsStore.get().getReader().readSecret(parent.getMaskHandle().handle);
        return secret;

    }

    /**
     * Prefers the held text and goes to getSecret only when it is null, e.g. a secret built with
     * null text and a parent reads the store, while one with text never does.
     */
    @Override
    public String getCachedSecret()
    {
        if (secret != null)
            return secret;
        return getSecret();
    }

    /**
     * Nothing is stored without a parent or a value. Store failures are rethrown as unchecked exceptions.
     */
    @Override
    public void writeSecret(SecretsStore.Writer writer)
    {
        if (parent == null || secret == null)
            return;
        String res = secret;
        // For Base64 handles the held value is checked and decoded as UTF-8 before storing, and an
        // invalid encoding stores nothing. Because the mask check comes after decoding, a Base64
        // form of the mask is skipped too.
        if (parent.getMaskHandle().isBase64) {
            if (!Base64.isValidBase64Encoding(res))
                return;
            try {
                res = new String(java.util.Base64.getDecoder().decode(res), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // a masked value is never stored
        if (APIExtensionConstants.MASK_PWD.equals(res))
            return;
        // The text is stored under the parent's handle; any writer failure becomes an unchecked
        // IllegalStateException, so callers need no checked handling.
        try
        {
            writer.storeSecret(res, parent.getMaskHandle().handle);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Could not store secret", e);
        }
    }

    /**
     * Always the held field and never a store lookup, unlike getSecret.
     */
    @Override
    public String getXRAYView()
    {
        return secret;
    }

    /**
     * Attaching a parent switches getSecret and serialization from the held text to store lookups
     * by the parent's handle.
     */
    @Override
    public void setMaskable(Maskable parent)
    {
        this.parent = parent;
    }

    public static class PassmanSecretSerializer extends JsonSerializer<PassmanSecret>
    {
        @Override
        public void serialize(PassmanSecret value, JsonGenerator gen, SerializerProvider serializers) throws IOException,
                JsonProcessingException
        {
            // A null value writes JSON null, and with no parent the held text is written. With a
            // parent, the thread's store is read by handle, falling back to the held text when the
            // read returns null; this branch expects the thread-local to be assigned and a store
            // with a reader set on the current thread.
            if (value == null)
                gen.writeString((String)null);
            else
            {
                if (value.parent == null)
                {
                    gen.writeString(value.secret);
                }
                else
                {
                    SecretsStore secretsStore = PassmanSecretDeserializer.secretsStore.get();
                    String res = secretsStore.getReader().readSecret(value.parent.getMaskHandle().handle);
                    if (res == null)
                        res = value.secret;
                    gen.writeString(res);
                }
            }
        }
    }

    public static class PassmanSecretDeserializer extends JsonDeserializer<PassmanSecret>
    {
        /**
         * One store per thread, shared by getSecret, the serializer, the deserializer and
         * SecretsStoreSetter. It starts null: getSecret and SecretsStoreSetter check for that,
         * while serialize and deserialize call get() on it directly.
         */
        public static ThreadLocal<SecretsStore> secretsStore;

        @Override
        public PassmanSecret deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException,
                JsonProcessingException
        {
            // Parses the token as a String and pairs it with the current thread's store reader;
            // the result has no parent, so getSecret returns this text until setMaskable attaches
            // one.
            ObjectMapper om = new ObjectMapper();
            String value = om.readValue(parser, String.class);
            return new PassmanSecret(value, secretsStore.get().getReader());
        }
    }

    // Sets the thread's secrets store and restores the previous one on close
    public static class SecretsStoreSetter implements AutoCloseable
    {
        /**
         * The store that was current before construction, restored by close; stays null when the
         * thread-local is unassigned.
         */
        private SecretsStore oldStore;
        /**
         * Meant for try-with-resources; nesting works because each setter restores only its own
         * predecessor, e.g. outer sets A, inner sets B, inner close restores A, outer close
         * restores the original.
         */
        public SecretsStoreSetter(SecretsStore newStore)
        {
            if (PassmanSecretDeserializer.secretsStore == null)
                return;
            oldStore = PassmanSecretDeserializer.secretsStore.get();
            PassmanSecretDeserializer.secretsStore.set(newStore);
        }

        /**
         * Does nothing when the thread-local is unassigned, matching the constructor, which then
         * saved nothing.
         */
        @Override
        public void close()
        {
            if (PassmanSecretDeserializer.secretsStore == null)
                return;
            PassmanSecretDeserializer.secretsStore.set(oldStore);
        }
    }
}
