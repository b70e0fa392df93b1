/*
 * Holds static mapping functions that turn a parsed gateway REST definition into portal catalog
 * objects: services, resources, methods, responses and status codes. Each mapper is a stateless
 * lambda over a fresh builder chain, so callers may apply them in any order, one per API, path,
 * operation or response. Every mapper except serviceMapper takes its key from
 * PGUuidStringGenerator.generate(), so mapping the same input twice yields different keys.
 * serviceMapper instead keys the service by the API's own id and reads security definitions,
 * content types and version data from the GatewayAPI and its RestAPI definition.
 */
package com.zallador.apigateway.acdl.rest.mappers;

import com.google.common.collect.Lists;
import com.zallador.apigateway.acdl.base.BinaryArgFunction;
import com.zallador.apigateway.acdl.base.builder.AbstractBuilder;
import com.zallador.apigateway.acdl.base.mapper.PortalObjectMappers;
import com.zallador.apigateway.acdl.rest.builder.ResourceBuilder;
import com.zallador.apigateway.acdl.rest.builder.ResponseBuilder;
import com.zallador.apigateway.acdl.rest.builder.RestMethodBuilder;
import com.zallador.apigateway.acdl.rest.builder.RestServiceBuilder;
import com.zallador.apigateway.acdl.utils.SecurityDefnReader;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.rest.HeaderParameter;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.Response;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.model.api.PortalResponse;
import com.zallador.apigateway.model.api.Resource;
import com.zallador.apigateway.model.api.RestMethod;
import com.zallador.apigateway.model.api.RestService;
import com.zallador.apigateway.model.api.StatusCode;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * Extends PortalObjectMappers so that serviceMapper can use the inherited getVersionFamily;
 * PortalRESTParameterMapper in turn extends this class.
 */
public class PortalRESTObjectMappers extends PortalObjectMappers{

    /**
     * Carries only the response description, as the long description, plus a newly generated key;
     * the response code is mapped separately by statusCodeMapper.
     */
    public static final Function<Response, PortalResponse> responseMapper =
            response -> new ResponseBuilder().withLongDescription(response.getDescription())
                    .withKey(PGUuidStringGenerator.generate())
                    .createResponse();

    /**
     * Takes a response code and its response; for example ("404", response) yields a status code
     * named "404" with the response description and a new key.
     */
    public static final BinaryArgFunction<String, Response, StatusCode> statusCodeMapper =
            (responseCode, response) -> new AbstractBuilder().withName(responseCode)
                    .withLongDescription(response.getDescription()).withKey(PGUuidStringGenerator.generate())
                    .createStatusCode();

    /**
     * The first argument is the HTTP verb and is always upper-cased as the HTTP method. The name
     * is the operationId when it is non-empty, else that same upper-cased verb: ("get", an
     * operation without operationId) gives name "GET" and method "GET", while operationId
     * "listPets" becomes the name with the method still "GET". The one description fills both the
     * long and short descriptions.
     */
    public static final BinaryArgFunction<String, Operation, RestMethod> operationMapper =
            (opId, operation) -> new RestMethodBuilder().withName(StringUtils.isNotEmpty(operation.getOperationId())
                    ? operation.getOperationId() : opId.toUpperCase()).withLongDescription(operation.getDescription())
                    .withShortDescription(operation.getDescription()).withHttpMethod(opId.toUpperCase())
                    .withKey(PGUuidStringGenerator.generate())
                    .createRestMethod();

    /**
     * The first argument becomes the resource path and the path's display name becomes its name;
     * the description fills both the long and short descriptions.
     */
    public static final BinaryArgFunction<String, Path, Resource> resourceMapper =
            (pathId, path) -> new ResourceBuilder().withName(path.getDisplayName()).withPath(pathId)
                    .withLongDescription(path.getDescription()).withShortDescription(path.getDescription())
                    .withKey(PGUuidStringGenerator.generate())
                    .createResource();
    /**
     * Builds the top-level portal service for one API, keyed by api.getId() rather than a
     * generated key, so mapping the same API again keeps the same key.
     */
    public static final Function<GatewayAPI, RestService> serviceMapper =
			api -> {
                // Requires the API definition to be a RestAPI; any other type makes this cast
                // throw ClassCastException.
                RestAPI rest = (RestAPI) api.getApiDefinition();
                // Security definitions are read only for active APIs and joined with commas, so
                // two definitions "a" and "b" give "a,b"; an inactive API gets an empty access
                // token.
                String accestoken = api.getIsActive() ? String.join(",", SecurityDefnReader.read(api)) : "";
                // When the API has no icon, a fixed built-in default string is used, so the
                // service icon is never null.
                String icon = api.getApiIcon()!= null ? api.getApiIcon() : "iVBORw0KGgoAAAANSUhEUgAAADYAAAAoCAYAAAC1mQk2AAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyZpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNi1jMTExIDc5LjE1ODMyNSwgMjAxNS8wOS8xMC0wMToxMDoyMCAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENDIDIwMTUgKFdpbmRvd3MpIiB4bXBNTTpJbnN0YW5jZUlEPSJ4bXAuaWlkOkFDNzVBMDE1MjIzRDExRTY4OUY5QUNERkJCRTREQkM5IiB4bXBNTTpEb2N1bWVudElEPSJ4bXAuZGlkOkFDNzVBMDE2MjIzRDExRTY4OUY5QUNERkJCRTREQkM5Ij4gPHhtcE1NOkRlcml2ZWRGcm9tIHN0UmVmOmluc3RhbmNlSUQ9InhtcC5paWQ6QUM3NUEwMTMyMjNEMTFFNjg5RjlBQ0RGQkJFNERCQzkiIHN0UmVmOmRvY3VtZW50SUQ9InhtcC5kaWQ6QUM3NUEwMTQyMjNEMTFFNjg5RjlBQ0RGQkJFNERCQzkiLz4gPC9yZGY6RGVzY3JpcHRpb24+IDwvcmRmOlJERj4gPC94OnhtcG1ldGE+IDw/eHBhY2tldCBlbmQ9InIiPz7SdVMmAAAFMElEQVR42txZX2hbVRj/3ZukSZomWZrYLq5dIXXWtcMKKYgFHWh0FDaGsBSmID51b74U7NCXCa44fdAH99A+CMJASRWFjclosbiB4GgVWtGmuoy6akv/pWubtMlte/3OvWdt2ibNvU1SUz/4uDc355z7/c73+37nnnsFWZZhuj6GPJmP+yOLcC+oSWdqdlwz5jimizxIHuDHdBYl7yPv4b4vJubQt4P8HnnXLqBSwYd4+7ZiBeYnHyD/gAetl6psInr30LegwPw8KH+O9w3w7PmLAZg/zzPtytMk5QTMVSD6uDg1/zNgXQWsCT+v10w1WTBggSyqlw/rSFkDu3j9ySnHXr0xaFnH9kWeOSB/BmYEuLN18AJfG3MC5tuHbKUGn82CHPjLuVIxgOKzAKduTsB8KE5ryxWYv0iB+bLFJuLgmu//CmzPVGwrYioim+QbM6Q4VOSgInyPpxlYvh90C2XdeqjoOiCgwJ8tQ7uts6nAQgcEVOpTCEtEr+n6mCsTsLYifcrQvGklcP50wDpwsM3FM7exton0I1jEj0573rQatcp6+IXD8DnNW64NTy2hfWAC/QkBMBgRPund0YbZ671/IrRI2yqjCTeecePUUfvGf1+Fp9F9fwGXGivR7C1Lr+3zy6i7RQpvtij32Y2WlKg26UxNt2ZgkGXlUP/pTYyuAq3VbnzyytO49nw1jnzzK2A/tKMNAwKBQJeYIThc+OE5Lxo9Vrz27c8IPZjGu8e9aK72AIvzOPn9AiAlIa/EMRpsgs9tp3Fu0Dii2t9apo5nyLqFZHrRLWqnoRo0kivKzPXEDPhl4iEq7BYErRJAAW1vIzjLVS9zos5mVTISW5EQ+uMvwGRG5/gyTt+5j/7FJBWFAbDaINiJUQIv/URCHYcmBaUEzGDQ9KqB1ZpRd30ZDRBsDsDphp2C3QAiiWnbKBljVF6XMRVLKhPx5YsNOD88p/7Psry+Tn2MKjjWXuRjmYzqOI7yjXG0KqWoZZudzt6psqGxogyRmQWExueyd6DArg5NKqfn/McgvfksvnjKjjqDvEkxfcHvKiQsY4N61rDf3jq7cT40MY/2m3cVCsFsTduGicP5oVmqkxJ0Tqzi62s/4VK9By0NR3HueCVaat149bsR9EvmzZrMg+kGVv9RCMETPrzX0oSlWAz9c3EIHi9gKd3SZlQwq9coWKHMoVLNWIKwxanQUP4xgtstJ9Bc60X7k07036VsUj1qEAfN25ZBXT3oxpfvRRGZXUTzE0fQWlWuZGNLQOzcZleFgxW+uVStG5YNllmqLaGyGlfDKoXtJhHy0kOqUylfVBwUSfN7oOcbFhMGUrnPw7PKz/cDjcAyKeLaanrxYMuAxYo6iwl/v/Q4unwEbDWpSPgbDVVK81sj4yQgayQk63lBRZj6Hk3zFeh51Uyz3/lPAqfGZtBc48GHx5x4e3wpbY0x+2x4EmPxNdx+EMXpGgekhgp14Y3G8fGd33F5ZBLCIY9aY3na0ggpXzQHdl2sl2OQZyaUzAjuwwrVEKdr0SnKgATB9ZgSmBydBmKLJNUlm2JA9aUssHQux2kCpMRWwbSQ+DhYZm1q++33IoboEJVaylgkFZiPg0u/dWFUS6yodGF1woJeW1PXMHY0cclOJlSq8acQNcMGtT07MsqxsVgfFqtoVGip/i9mvpc2u0igrmzP2EHaQaelIIG6kOllDlPIJt1KWWSgMr2linBwF7EPX/zz8FKndTuodFTMtAUPcJr6iwRMH2dVN5f3HY3+FWAAE/ydbGtaUrwAAAAASUVORK5CYII=";
                // Null consumes or produces lists become an empty string instead of failing;
                // otherwise media types are joined with ", ", so application/json and
                // application/xml give "application/json, application/xml". The system version is
                // turned into text with String.valueOf, and the version family comes from the
                // inherited getVersionFamily.
                RestService mService =
                        new RestServiceBuilder().withName(api.getApiName()).withLongDescription(api.getApiDescription())
                                .withKey(api.getId()).withIcon(icon)
                                .withInputContentType(String.join(", ", Optional.ofNullable(rest.getConsumes()).orElse(Lists.newArrayList())))
                                .withOutputContentType(String.join(", ", Optional.ofNullable(rest.getProduces()).orElse(Lists.newArrayList())))
                                .withSystemVersion(String.valueOf(api.getSystemVersion()))
                                .withVersionFamilyRef(getVersionFamily(api)).withVersion(api.getApiVersion())
                                .withAccessToken(accestoken).createRestService();
                return mService;
            };

    /**
     * Shared header parameter instances created once when the class loads; their display names are
     * set in the static block below.
     */
    private static final HeaderParameter Content_Type = new HeaderParameter();
    private static final HeaderParameter Accept = new HeaderParameter();

    static {
        Content_Type.setDisplayName("Content-Type");
        Accept.setDisplayName("Accept");
    }

}
