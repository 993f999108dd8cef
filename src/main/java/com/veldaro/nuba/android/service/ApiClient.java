package com.veldaro.nuba.android.service;

import a.ae;
import a.y;

import android.util.Log;

import c.d;
import c.e;
import c.l;
import c.m;

import com.google.a.g;
import com.google.a.j;
import com.google.a.k;
import com.google.a.p;
import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.android.api.CallbackAdapter;
import com.veldaro.nuba.android.api.TaskListener;
import com.veldaro.nuba.android.model.Device;
import com.veldaro.nuba.android.model.ErrorCodeDeserializer;
import com.veldaro.nuba.android.model.Note;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.model.RestResponse;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Static entry point for the device and note endpoints. All of them share one client built when
 * the class loads.
 */
public class ApiClient {

    private static NoteApi noteApi;
    private static DeviceApi deviceApi;

    /**
     * Built once at class load, so the credentials object from ApplicationSession is captured
     * then. Its values are read again on each request.
     */
    private static final m retrofit = createRetrofit();
    private static m getRetrofit() { return retrofit; }

    private static e<ae, RestResponse> errorConverter;
    private static e<ae, RestResponse> getErrorConverter() {
        // Lazily created, without synchronization.
        if (errorConverter == null) {
            errorConverter = getRetrofit().b(RestResponse.class, new Annotation[0]);
        }
        return errorConverter;
    }

    private static synchronized m createRetrofit() {
        y.a_2 clientBuilder = new y.a_2();
        // Both timeouts are 20,000 ms, that is 20 s.
        clientBuilder.a(20000L, TimeUnit.MILLISECONDS);
        clientBuilder.b(20000L, TimeUnit.MILLISECONDS);
        clientBuilder.a(new AuthHeaderInterceptor(ApplicationSession.getUserPrefs()));

        m.a_2 retroFitBuilder = new m.a_2();
        retroFitBuilder.a("https://api.example/rest/");
        retroFitBuilder.a(clientBuilder.a());
        retroFitBuilder.a(c.a.a.a_2.a(createGson().a()));
        return retroFitBuilder.a();
    }

    public static void fetchDevice(String uuid, final TaskListener<Device> listener) {
        getDeviceApi().getDevice(uuid).a(new CallbackAdapter<Device>(listener));
    }

    /**
     * Updates go through the same registration endpoint as a new device.
     */
    public static void updateDevice(Device device, final TaskListener<Device> listener) {
        getDeviceApi().registerDevice(device).a(new CallbackAdapter<Device>(listener));
    }

    public static void fetchNote(Long locationId, final TaskListener<Note> listener) {
        // A null id becomes an empty path segment: 42L gives "42", null gives "".
        String locIdStr = locationId != null ? (locationId + "") : "";
        getNoteApi().getNote(locIdStr).a(new CallbackAdapter<Note>(listener));
    }

    public static void logoutDevice(String uuid) {
        // De-register in background, no need to track it
        getDeviceApi().logoutDevice(ApplicationSession.userPrefs.getLabel(), uuid).a(new d<Long>() {
            @Override
            public void a(c.b_2<Long> call, l<Long> response) {

            }

            @Override
            public void a(c.b_2<Long> call, Throwable t) {

            }
        });
    }

    /**
     * Synchronized so that each API proxy is created only once.
     */
    private static synchronized DeviceApi getDeviceApi() {
        if (deviceApi == null) {
            deviceApi = retrofit.a(DeviceApi.class);
        }
        return deviceApi;
    }

    private static synchronized NoteApi getNoteApi() {
        if (noteApi == null) {
            noteApi = retrofit.a(NoteApi.class);
        }
        return noteApi;
    }

    /**
     * Returns null for a null body or a body that cannot be converted. Conversion errors are
     * logged and never thrown.
     */
    public static RestResponse parseError(ae responseBody) {
        if (responseBody != null) {
            if (errorConverter == null) {
                errorConverter = getRetrofit().b(RestResponse.class, new Annotation[0]);
            }

            try {
                return getErrorConverter().a(responseBody);
            } catch (Exception e) {
                Log.e("LN_RetroFitClient", "Could not convert error response body :" + e.toString());
            }
        }
        return null;
    }

    private static g createGson() {
        g gsonBuilder = new g();
        gsonBuilder.a(Date.class, (k<Date>) (json, type, context) ->
                parseDate(json, type, context));
        gsonBuilder.a(ResponseCode.class, new ErrorCodeDeserializer());
        return gsonBuilder;
    }

    /**
     * The value is passed to Date(long), which reads it as milliseconds since the epoch.
     */
    private static Date parseDate(com.google.a.l json, Type type, j context)
            throws p {
        return new Date(json.m().d());
    }

}
