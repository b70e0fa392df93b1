/*
 * Masks the hashed password of a user before it is returned, whether the user arrives as a JSON
 * string or as a User object. A JSON string is parsed into a map and written back out with the
 * masked value, while a User is rebuilt through User.Builder. Any exception during this returns
 * the asset unchanged, and assetType ties the processor to the USERS search type.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zallador.apigateway.api.model.umc.User;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.pg.utils.CollectionUtils;

import java.util.Map;

/**
 * Masks the hashed password of a User asset before it is sent in an API response.
 */
public class UserResponseProcessor implements IResponseProcessor {

    public static final String BEAN_NAME = "userResponseProcessor";
    public static final String HASHED_PASSWORD = "hashedPassword";

    @Override
    public Object processAsset(Object asset) {
        if (asset == null) {
            return null;
        }
        LOG_RES.logger().debugString(()-> "Processing User asset before sending response");
        try{
            if (asset instanceof String){
                Map<String, Object> userMap = MAPPER.readValue((String)asset, new TypeReference<Map<String,Object>>() {});
                // Only a present key whose value has a non-empty string form is masked; the
                // replacement is a fixed run of asterisks, so the output does not show the hash's
                // length.
                if(userMap.containsKey(HASHED_PASSWORD) && userMap.get(HASHED_PASSWORD).toString().length() > 0){
                    userMap.put(HASHED_PASSWORD, "********************************");
                }
                return  MAPPER.writeValueAsString(userMap);
            }

            // An asset that is neither a String nor a User fails this cast, and the catch block
            // returns it unchanged.
            User user = (User) asset;
            User.Builder userBuilder = new User.Builder(user);
            // When this check on the hashed password fails, the original object is returned
            // without being rebuilt.
            if (!CollectionUtils.neitherNullNorEmpty(user.getHashedPassword())) {
                return user;
            }
            return userBuilder.withHashedPassword("********************************").build();

        }catch(Exception exception){
            LOG_RES.logger().debugString(()-> "Error Occurred in User asset processing before sending response - " + exception.getMessage() + "sending original payload");
            return asset;
        }finally{
            LOG_RES.logger().debugString(()-> "Finished User asset processing before sending response");
        }
    }
    
    @Override
    public SearchFactory.TYPES assetType() {
        return SearchFactory.TYPES.USERS;
    }
}
