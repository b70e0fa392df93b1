/*
 * Selects the processor for an approval mode: "everyone" and "anyone" map to one shared instance
 * each, built once when the class loads, and any other mode is rejected with
 * BadApprovalRequestException.
 */
package com.zallador.apigateway.approval.modeprocessor;

import com.zallador.apigateway.approval.exception.BadApprovalRequestException;

import java.util.HashMap;
import java.util.Map;

public class ModeFactory {
    private static final String EVERYONE_MODE = "everyone";
    private static final String ANYONE_MODE = "anyone";

    /**
     * Written only in the static block and read afterwards, so every caller shares these
     * instances.
     */
    private static final Map<String, ModeProcessor> modeProcessorMap = new HashMap<>();

    static{
        modeProcessorMap.put(EVERYONE_MODE, new EveryoneModeProcessor());
        modeProcessorMap.put(ANYONE_MODE, new AnyoneModeProcessor());
    }

    public static ModeProcessor getModeProcessor(String mode) throws Exception {
        // Lookup is exact and case-sensitive; a null mode also finds nothing and throws.
        ModeProcessor modeProcessor = modeProcessorMap.get(mode);
        if(modeProcessor == null){
            throw new BadApprovalRequestException("The mode processor does not exist for the given mode.");
        }
        return modeProcessor;
    }
}
