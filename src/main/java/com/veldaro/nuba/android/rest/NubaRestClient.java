/*
 * REST client for the app's server. Each request method builds headers with Basic credentials, a
 * "v" header and an optional space id, then runs a GET or POST through one shared RestTemplate.
 * Credentials come from the stored AppPreferences unless executeForEntity receives them directly.
 * The template sends every URL through serverUrl, decodes JSON with Jackson and its Joda module,
 * and lets ErrorResponseHandler turn error statuses into the unchecked RestException.
 */
package com.veldaro.nuba.android.rest;

import com.veldaro.nuba.android.model.CheckinStatus;
import com.veldaro.nuba.android.model.Event;
import com.veldaro.nuba.android.model.LocationsResponse;
import com.veldaro.nuba.android.model.Place;
import com.veldaro.nuba.android.model.ReportResponse;
import com.veldaro.nuba.android.model.ScheduleResponse;
import com.veldaro.nuba.android.model.StatusReport;
import com.veldaro.nuba.android.model.UserStatusList;
import com.veldaro.nuba.android.model.WorkStatsResponse;
import com.veldaro.nuba.util.AppPreferences;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class NubaRestClient {

    /**
     * The server setting: the system property "nuba.server" (scheme and host, for example
     * http://localhost:8080) takes the place of https://app.example, service.example,
     * reports.example and api.example in every URL of both clients; unset keeps the given hosts.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("nuba.server");
        return server == null ? url : url.replaceFirst("^https://(app|service|reports|api)\\.example", server);
    }

    /**
     * Built once in the constructor and reused for every request this instance makes.
     */
    private final RestTemplate httpClient;
    /**
     * Its getters are called again for each request, so headers reflect whatever they return at
     * that moment.
     */
    private final AppPreferences credentials;

    public NubaRestClient(AppPreferences credentials) {
        this.credentials = credentials;
        this.httpClient = createHttpClient();
    }

    public ScheduleResponse fetchSchedule() {
        return requestWithCredentials("https://app.example/rest/schedule", ScheduleResponse.class);
    }

    public LocationsResponse fetchLocations() {
        return requestWithCredentials("https://app.example/rest/l/f", LocationsResponse.class);
    }

    public WorkStatsResponse fetchReports() {
        // Error statuses end the call with RestException before this line; otherwise the report
        // list is wrapped in a WorkStatsResponse.
        ReportResponse report = requestWithCredentials("https://app.example/rest/i/r", ReportResponse.class);
        return new WorkStatsResponse(report.getReportList());
    }

    public UserStatusList fetchStatus(boolean isForAll) {
        // isForAll selects the gs path and false selects the s path; both answer with a
        // StatusReport whose list becomes a UserStatusList.
        final String url = isForAll ? "https://app.example/rest/i/gs" : "https://app.example/rest/i/s";
        StatusReport status = requestWithCredentials(url, StatusReport.class);
        return new UserStatusList(status.getReportList());
    }

    private <T> T requestWithCredentials(String url, Class<T> responseType) throws RestClientException {
        // Takes phone, password and space id from the stored preferences on each call.
        return executeForBody(url, responseType, credentials.getPhone(), credentials.getPassword(), credentials.getSpaceId());
    }

    /**
     * Same request as executeForBody, but the value from the client is returned as is, without the
     * getBody() call.
     */
    public <T> ResponseEntity<T> executeForEntity(String url, Class<T> responseType, String phone, String password, Long spaceId)
            throws RestClientException {

        HttpEntity<String> params = wrapParams(MediaType.APPLICATION_JSON, phone, password, spaceId);
        // An error status makes the template's handler throw RestException instead of returning an
        // entity.
        return getHttpClient().exchange(url, HttpMethod.GET, params, responseType);
    }

    /**
     * Differs from executeForEntity only in calling getBody() on the returned value and returning its
     * result.
     */
    private <T> T executeForBody(String url, Class<T> responseType, String phone, String password, Long spaceId)
            throws RestClientException {

        HttpEntity<String> params = wrapParams(MediaType.APPLICATION_JSON, phone, password, spaceId);
        return getHttpClient().exchange(url, HttpMethod.GET, params, responseType).getBody();
    }

    public Place createLocation(Place location) {
        // Sends the Place as the JSON body with the default headers, using a raw HttpEntity.
        return getHttpClient().postForEntity("https://app.example/rest/l/cu", new HttpEntity(location, defaultParams()), Place.class).getBody();
    }

    public Place deleteLocation(Place location) {
        // The id goes in an "id" request header on a GET, not in the URL or the body.
        return getHttpClient().exchange("https://app.example/rest/location/delete", HttpMethod.GET, idRequestParams(location.getId()), Place.class).getBody();
    }

    public Place reenableLocation(long locationId) {
        return getHttpClient().exchange("https://app.example/rest/location/reenable", HttpMethod.GET, idRequestParams(locationId), Place.class).getBody();
    }

    /**
     * Unlike the location calls, this returns the client's value without calling getBody() on it.
     */
    public ResponseEntity<CheckinStatus> postStatus(Event checkin) {
        return getHttpClient().postForEntity("https://app.example/rest/status", new HttpEntity(checkin, defaultParams()), CheckinStatus.class);
    }

    public RestTemplate getHttpClient() {
        return httpClient;
    }

    /**
     * The ErrorResponseHandler set here turns error statuses into RestException for every call
     * made through this client. Every request of this client goes to the host of serverUrl.
     */
    private RestTemplate createHttpClient() {
        // Anonymous factory that passes each URI through serverUrl before opening the connection,
        // so redirection also covers URLs that callers pass to getHttpClient directly.
        SimpleClientHttpRequestFactory config = new SimpleClientHttpRequestFactory() {
            @Override
            public ClientHttpRequest createRequest(URI uri, HttpMethod method) throws IOException {
                return super.createRequest(URI.create(serverUrl(uri.toString())), method);
            }
        };
        // Values are in milliseconds: 20 s to read and 4 s to connect.
        config.setReadTimeout(20000);
        config.setConnectTimeout(4000);
        RestTemplate client = new RestTemplate(config);
        MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
        // The Joda DateTime fields of ScheduleItem are read through Jackson's Joda module.
        converter.setObjectMapper(new ObjectMapper().registerModule(new JodaModule()));
        // Added after the template's existing converters, which are consulted first.
        client.getMessageConverters().add(converter);
        client.setErrorHandler(new ErrorResponseHandler());
        return client;
    }


    private HttpEntity<String> idRequestParams(long locationId) {
        HttpHeaders params = defaultParams();
        // The header value is the id's decimal text, so 42 becomes "42".
        params.add("id", ""+locationId);
        return new HttpEntity<String>(params);
    }

    /**
     * Builds headers only, with no body, from the stored credentials.
     */
    public HttpEntity<String> baseParams() {
        return new HttpEntity<String>(defaultParams());
    }

    /**
     * Uses the credentials the caller passes instead of the stored ones, with no body.
     */
    public HttpEntity<String> wrapParams(MediaType contentType, String phone, String password, Long spaceId) {
        return new HttpEntity<String>(buildParams(contentType, phone, password, spaceId));
    }

    private HttpHeaders defaultParams() {
        return buildParams(MediaType.APPLICATION_JSON, credentials.getPhone(), credentials.getPassword(), credentials.getSpaceId());
    }

    private HttpHeaders buildParams(MediaType contentType, String phone, String password, Long spaceId) {
        // The phone serves as the Basic username.
        BasicAuthHeader authHeader = new BasicAuthHeader(phone, password);
        HttpHeaders params = new HttpHeaders();
        params.setAuthorization(authHeader);
        Charset utf8 = Charset.forName("UTF-8");
        params.set("v", "5");
        // The spaceid header is left out entirely when spaceId is null.
        if (spaceId != null) {
            params.set("spaceid", "" + spaceId);
        }
        // Keeps the given type and subtype but always sets charset UTF-8, giving for example
        // application/json;charset=UTF-8.
        params.setContentType(new MediaType(contentType.getType(), contentType.getSubtype(), utf8));
        return params;
    }
}
