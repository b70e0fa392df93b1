/*
 * Turns a gateway API whose definition is OData into a portal ODataService. The private generate
 * maps the basic service and fills in tags, maturity and API groups. The public generate then adds
 * policies, attachments, OData metadata and endpoints. Both paths cast the API definition to
 * ODataAPI, so a non-OData definition fails with a ClassCastException.
 */
package com.zallador.apigateway.acdl.odata;

import com.zallador.apigateway.acdl.base.AbstractModelGenerator;
import com.zallador.apigateway.acdl.odata.mappers.PortalODATAObjectMappers;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.odata.ODataAPI;
import com.zallador.apigateway.model.api.EndPoint;
import com.zallador.apigateway.model.api.ODataService;
import com.zallador.apigateway.model.api.Service;

import java.util.List;
import java.util.stream.Collectors;

public class PortalODataModelGenerator extends AbstractModelGenerator {

    private final GatewayAPI api;

    @Override
    public Service generate(List<String> endPointsToPublish) {
        ODataService service = generate();

        service.setPolicyList(generatePolicyDoc(api));
        // Attachments get the caller's list as passed, before an empty list is replaced by all
        // endpoints on the next lines.
        service.setAttachments(generateAttachments(api, endPointsToPublish));
        service.setOdataMetaData(((ODataAPI) api.getApiDefinition()).getMetaDataDocument());
        // An empty list means "publish every endpoint", so the API's own endpoints are used
        // instead.
        endPointsToPublish = endPointsToPublish.isEmpty() ? getEndpoints(api) : endPointsToPublish;
        List<EndPoint> endPoints = endPointsToPublish.stream().map(PortalODATAObjectMappers.endPointMapper).collect(Collectors.toList());
        service.setEndPointList(endPoints);
        return service;
    }

    private ODataService generate() {
        ODataAPI oDataAPI = (ODataAPI) api.getApiDefinition();
        ODataService service = PortalODATAObjectMappers.serviceMapper.apply(this.api);
        List<String> tags = oDataAPI.getApiTags();
        if (tags != null && !tags.isEmpty()) {
            // Tags are joined into one string. For example, [finance, orders] becomes "finance,
            // orders". A null or empty tag list leaves tags unset.
            service.setTags(tags.stream().collect(Collectors.joining(", ")));
        }
        generateMaturity(service, api);
        generateAPIGroups(service, api);
        return service;
    }

    public PortalODataModelGenerator(GatewayAPI api) {
        this.api = api;
    }

}
