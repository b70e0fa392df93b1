package com.zallador.apigateway.migration;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Results of the migration handlers by handler name, in the order they ran.
 */
public class ReportData {

    private Map<String, Result> data = new LinkedHashMap<>();

    public Map<String, Result> getData() {
        return data;
    }

    public void setData(Map<String, Result> data) {
        this.data = data;
    }
}
