/*
 * Lists the kinds of links between ACDL assets, each carrying the integer code that getValue
 * returns. Codes are not unique: hasUserExtension and hasAttachment share 810, and hasRestMethod
 * and hasSOAPMethod share 813. A code therefore cannot be mapped back to one constant.
 */
package com.zallador.apigateway.model.api;

public enum ACDLConnectionType {
    hasResource(814),
    hasUserExtension(810),
    hasAttachment(810),
    isDeployedOn(815),
    referencesAPIBusinessTerm(809),
    referencesAPIGroup(808),
    referencesAPIMaturityStatus(823),
    belongsToCategory(826),
    hasRequestResponse(819),
    hasResponse(832),
    hasParameter(811),
    hasStatusCode(812),
    hasSchema(833),
    hasRestMethod(813),
    hasSOAPMethod(813),
    hasMessage(817),
    hasProperty(816),
    hasEndpoint(831),
	hasPolicy(825),
	hasScope(834),
	contains(829),
    hasCallback(923), 
    useMethod(921),
    hasRequestBody(922),
    hasItem(920);


    private int acdlConnectionType;

    ACDLConnectionType(int acdlConnectionType) {
        this.acdlConnectionType = acdlConnectionType;
    }

    public int getValue() {
        return acdlConnectionType;
    }

    /**
     * Every non-null argument matches itself in the loop, so -1 comes back only for null.
     */
    public static int getACDLConnectionType(ACDLConnectionType connectionType) {
        for (ACDLConnectionType acdlConnection : ACDLConnectionType.values()) {
            if (acdlConnection == connectionType) {
                return acdlConnection.getValue();
            }
        }
        return -1;
    }

}
