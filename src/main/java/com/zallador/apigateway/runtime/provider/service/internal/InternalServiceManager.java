/*
 * Keeps a single static registry of internal services keyed by strings of the form "METHOD:path"
 * and finds the one for an incoming request. registerService fills the map, and getService matches
 * a key against the request's HTTP method and resource path.
 */
package com.zallador.apigateway.runtime.provider.service.internal;

import com.zallador.pg.dispatch.ServiceFinderMatch;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class InternalServiceManager {

    private final static InternalServiceManager instance = new InternalServiceManager();
    /**
     * Static, so it is shared by every caller of getInstance; registering an existing key replaces
     * the earlier service.
     */
    private static final Map<String, InternalService> services = new HashMap<>();

    public static InternalServiceManager getInstance() {
        return instance;
    }

    public static void registerService(String resourcePath, InternalService service){
        services.put(resourcePath,service);
    }

    public InternalService getService(ServiceFinderMatch serviceFinderMatch, String methodType) {
        Optional<String> service = services.keySet().stream()
                .filter(s -> {
                                 // For key "GET:token", parts is ["GET", "token"], so a GET
                                 // request matches when its resource path is "security/token" or
                                 // "/security/token"; any text after a second colon is ignored.
                                 String[] parts = s.split(":");
                                 if(parts.length<2){
                                     return false;
                                 }
                                 // The method comparison ignores case, so "get" matches "GET".
                                 if(!parts[0].equalsIgnoreCase(methodType)){
                                     return false;
                                 }
                                 if(serviceFinderMatch.getResourcePath().equals("security/" + parts[1]) ||
                                     serviceFinderMatch.getResourcePath().equals("/security/" + parts[1])) {
                                     return true;
                                 }else{
                                     return false;
                                 }

                        })
                                            .findFirst();
        if(service.isPresent()){
            return services.get(service.get());
        }else{
            // Null when no key matches, so callers must check the result.
            return null;
        }
    }
}
