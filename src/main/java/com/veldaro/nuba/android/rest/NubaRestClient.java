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

import java.nio.charset.Charset;

import org.a.c.a.n;
import org.a.c.c_2;
import org.a.c.d;
import org.a.c.g;
import org.a.c.l;
import org.a.c.m;
import org.a.e.a.j;
import org.a.e.a.k;

/**
 * Every request built here carries the Basic credentials, the "v" value and, when set, the space
 * id. The stored preferences are read again on each call, so changed credentials apply from the
 * next request.
 */
public class NubaRestClient {

    private final k httpClient;
    private final AppPreferences credentials;

    public NubaRestClient(AppPreferences credentials) {
        this.credentials = credentials;
        this.httpClient = createHttpClient();
    }

    /**
     * Signs in with the phone, password and space id currently stored in the preferences.
     */
    public ScheduleResponse fetchSchedule() {
        return requestWithCredentials("https://app.example/rest/schedule", ScheduleResponse.class);
    }

    public LocationsResponse fetchLocations() {
        return requestWithCredentials("https://app.example/rest/l/f", LocationsResponse.class);
    }

    public WorkStatsResponse fetchReports() {
        ReportResponse report = requestWithCredentials("https://app.example/rest/i/r", ReportResponse.class);
        return new WorkStatsResponse(report.getReportList());
    }

    /**
     * isForAll picks the "gs" endpoint; otherwise the "s" endpoint is used. Both are decoded as
     * StatusReport.
     */
    public UserStatusList fetchStatus(boolean isForAll) {
        final String url = isForAll ? "https://app.example/rest/i/gs" : "https://app.example/rest/i/s";
        StatusReport status = requestWithCredentials(url, StatusReport.class);
        return new UserStatusList(status.getReportList());
    }

    private <T> T requestWithCredentials(String url, Class<T> responseType) throws j {
        return executeSync(url, responseType, credentials.getPhone(), credentials.getPassword(), credentials.getSpaceId());
    }

    /**
     * Same request as executeSync, but the value from the client is returned as is, without the
     * b() call.
     */
    public <T> m<T> executeAsync(String url, Class<T> responseType, String phone, String password, Long spaceId)
            throws j {

        c_2<String> params = wrapParams(l.e, phone, password, spaceId);
        return getHttpClient().a(url, g.GET, params, responseType);
    }

    /**
     * Differs from executeAsync only in calling b() on the returned value and returning its
     * result.
     */
    private <T> T executeSync(String url, Class<T> responseType, String phone, String password, Long spaceId)
            throws j {

        c_2<String> params = wrapParams(l.e, phone, password, spaceId);
        return getHttpClient().a(url, g.GET, params, responseType).b();
    }

    /**
     * The location goes out as the body, together with the default parameters built from the
     * stored credentials.
     */
    public Place createLocation(Place location) {
        return (Place) getHttpClient().a("https://app.example/rest/l/cu", new c_2(location, defaultParams()), Place.class).b();
    }

    /**
     * Only the id of the given location is sent, added as the "id" parameter on top of the
     * defaults.
     */
    public Place deleteLocation(Place location) {
        return (Place) getHttpClient().a("https://app.example/rest/location/delete", g.GET, idRequestParams(location.getId()), Place.class).b();
    }

    public Place reenableLocation(long locationId) {
        return (Place) getHttpClient().a("https://app.example/rest/location/reenable", g.GET, idRequestParams(locationId), Place.class).b();
    }

    /**
     * Unlike the location calls, this returns the client's value without calling b() on it.
     */
    public m<CheckinStatus> postStatus(Event checkin) {
        return getHttpClient().a("https://app.example/rest/status", new c_2(checkin, defaultParams()), CheckinStatus.class);
    }

    public k getHttpClient() {
        return httpClient;
    }

    /**
     * The ErrorResponseHandler set here turns error statuses into RestException for every call
     * made through this client.
     */
    private k createHttpClient() {
        n config = new n();
        config.b(20000);
        config.a(4000);
        k client = new k(config);
        client.c().add(new org.a.c.b.a.b_2());
        client.a(new ErrorResponseHandler());
        return client;
    }


    /**
     * The id is sent in decimal text; for example 42 becomes "42".
     */
    private c_2<String> idRequestParams(long locationId) {
        d params = defaultParams();
        params.b("id", ""+locationId);
        return new c_2<String>(params);
    }

    public c_2<String> baseParams() {
        return new c_2<String>(defaultParams());
    }

    /**
     * Uses the given credentials rather than the stored ones, so callers can sign in with values
     * not yet saved.
     */
    public c_2<String> wrapParams(l contentType, String phone, String password, Long spaceId) {
        return new c_2<String>(buildParams(contentType, phone, password, spaceId));
    }

    private d defaultParams() {
        return buildParams(l.e, credentials.getPhone(), credentials.getPassword(), credentials.getSpaceId());
    }

    /**
     * "v" is always "5". "spaceid" is added only when spaceId is non-null; for example 7 becomes
     * "7". The content type keeps the type parts of contentType but always carries UTF-8 as its
     * charset.
     */
    private d buildParams(l contentType, String phone, String password, Long spaceId) {
        BasicAuthHeader authHeader = new BasicAuthHeader(phone, password);
        d params = new d();
        params.a(authHeader);
        Charset utf8 = Charset.forName("UTF-8");
        params.c("v", "5");
        if (spaceId != null) {
            params.c("spaceid", "" + spaceId);
        }
        params.a(new l(contentType.a(), contentType.c(), utf8));
        return params;
    }
}
