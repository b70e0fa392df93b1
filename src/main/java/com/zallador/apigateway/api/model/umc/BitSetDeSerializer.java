/*
 * Turns a JSON array of privilege indices into a BitSet, setting one bit per entry; for example
 * [0, "3", 3] yields a set with bits 0 and 3, and an empty array yields an empty set. Anything
 * other than an array, a non-integer entry, input that ends early or an index outside 0 to 63
 * fails with a JsonMappingException instead of giving a partial set.
 */
package com.zallador.apigateway.api.model.umc;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.BitSet;

public class BitSetDeSerializer extends JsonDeserializer<BitSet>{

    private static final int PRIVILEGE_BITS = 64;

    /* (non-Javadoc)
     * @see com.fasterxml.jackson.databind.JsonDeserializer#deserialize(com.fasterxml.jackson.core.JsonParser, com.fasterxml.jackson.databind.DeserializationContext)
     */
    @Override
    public BitSet deserialize(JsonParser p, DeserializationContext ctxt) throws IOException,
            JsonProcessingException {
        BitSet bitSet = new BitSet(PRIVILEGE_BITS);
        // The parser must already sit on the array's opening bracket; a scalar or an object here
        // is rejected.
        if (p.getCurrentToken() != JsonToken.START_ARRAY) {
            throw JsonMappingException.from(p, "Expected an array of privilege indices");
        }
        JsonToken token;
        while((token = p.nextToken()) != JsonToken.END_ARRAY)
        {
            // nextToken returns null only when the input runs out before the closing bracket.
            if (token == null) {
                throw JsonMappingException.from(p, "Unexpected end of input in privilege array");
            }
            // Only numbers, or strings holding a whole number, are read as indices.
            if (!token.isNumeric()
                    && !(token == JsonToken.VALUE_STRING && p.getText().trim().matches("-?\\d+"))) {
                throw JsonMappingException.from(p, "Expected a numeric privilege index but found " + token);
            }
            int index = p.getValueAsInt();
            // Keeps every bit inside the 64 the model uses; -1 and 64 are both rejected.
            if (index < 0 || index >= PRIVILEGE_BITS) {
                throw JsonMappingException.from(p, "Privilege index out of range: " + index);
            }
            bitSet.set(index);
        }
        return bitSet;
    }

}
