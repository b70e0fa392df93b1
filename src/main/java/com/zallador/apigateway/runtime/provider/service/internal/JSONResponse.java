/*
 * Serialises any object with Jackson into a JSON byte body wrapped in a ByteContent with content
 * type application/json.
 */
package com.zallador.apigateway.runtime.provider.service.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.runtime.provider.content.type.ByteContent;

import java.io.IOException;

public class JSONResponse {

    public <T>IContent convetToJson(T object) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        ByteContent byteContent = new ByteContent("application/json",
             objectMapper.writeValueAsBytes(object));
        return byteContent;
    }
}
