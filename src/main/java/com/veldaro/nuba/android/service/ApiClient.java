/*
 * Static gateway to the REST backend. One Retrofit instance is built during class initialisation.
 * It has 20-second connect and read timeouts, a header interceptor fed from the session's user
 * prefs, and a Gson converter that reads dates as epoch milliseconds and decodes response codes
 * with a custom deserializer. Service interfaces are created lazily from that instance. The fetch
 * and update calls enqueue asynchronously and pass their results to a TaskListener through
 * CallbackAdapter. parseError uses the same Retrofit setup to turn an error body into a
 * RestResponse.
 */
package com.veldaro.nuba.android.service;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.android.api.CallbackAdapter;
import com.veldaro.nuba.android.api.TaskListener;
import com.veldaro.nuba.android.model.Device;
import com.veldaro.nuba.android.model.ErrorCodeDeserializer;
import com.veldaro.nuba.android.model.Note;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.model.RestResponse;
import com.veldaro.nuba.android.rest.NubaRestClient;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ApiClient {

    /**
     * Null until first use; created by the synchronized getters below.
     */
    private static NoteApi noteApi;
    private static DeviceApi deviceApi;

    /**
     * Built once during class initialisation, so the base URL and the user-prefs object given to
     * the interceptor are captured at that moment.
     */
    private static final Retrofit retrofit = createRetrofit();
    private static Retrofit getRetrofit() { return retrofit; }

    /**
     * Cached converter for error bodies, created on first need by getErrorConverter or parseError.
     */
    private static Converter<ResponseBody, RestResponse> errorConverter;
    private static Converter<ResponseBody, RestResponse> getErrorConverter() {
        if (errorConverter == null) {
            // No qualifier annotations are given, so Retrofit picks the Gson converter registered
            // in createRetrofit for RestResponse.
            errorConverter = getRetrofit().responseBodyConverter(RestResponse.class, new Annotation[0]);
        }
        return errorConverter;
    }

    private static synchronized Retrofit createRetrofit() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // 20000 ms is 20 seconds, applied to connecting and again to reading each response.
        clientBuilder.connectTimeout(20000L, TimeUnit.MILLISECONDS);
        clientBuilder.readTimeout(20000L, TimeUnit.MILLISECONDS);
        // Every request passes through this interceptor, which adds the version and credential
        // headers.
        clientBuilder.addInterceptor(new AuthHeaderInterceptor(ApplicationSession.getUserPrefs()));

        Retrofit.Builder retroFitBuilder = new Retrofit.Builder();
        // The host comes from the server setting of NubaRestClient.serverUrl.
        retroFitBuilder.baseUrl(NubaRestClient.serverUrl("https://api.example/rest/"));
        retroFitBuilder.client(clientBuilder.build());
        retroFitBuilder.addConverterFactory(GsonConverterFactory.create(createGson().create()));
        return retroFitBuilder.build();
    }

    public static void fetchDevice(String uuid, final TaskListener<Device> listener) {
        getDeviceApi().getDevice(uuid).enqueue(new CallbackAdapter<Device>(listener));
    }

    public static void updateDevice(Device device, final TaskListener<Device> listener) {
        getDeviceApi().registerDevice(device).enqueue(new CallbackAdapter<Device>(listener));
    }

    public static void fetchNote(Long locationId, final TaskListener<Note> listener) {
        // A null id is sent as an empty string, while 42 becomes "42".
        String locIdStr = locationId != null ? (locationId + "") : "";
        getNoteApi().getNote(locIdStr).enqueue(new CallbackAdapter<Note>(listener));
    }

    public static void logoutDevice(String uuid) {
        // De-register in background, no need to track it
        getDeviceApi().logoutDevice(ApplicationSession.userPrefs.getLabel(), uuid).enqueue(new Callback<Long>() {
            @Override
            public void onResponse(Call<Long> call, Response<Long> response) {

            }

            @Override
            public void onFailure(Call<Long> call, Throwable t) {

            }
        });
    }

    /**
     * Synchronized so that concurrent first callers share one created DeviceApi.
     */
    private static synchronized DeviceApi getDeviceApi() {
        if (deviceApi == null) {
            deviceApi = retrofit.create(DeviceApi.class);
        }
        return deviceApi;
    }

    private static synchronized NoteApi getNoteApi() {
        if (noteApi == null) {
            noteApi = retrofit.create(NoteApi.class);
        }
        return noteApi;
    }

    /**
     * Returns null for a null body or when conversion throws; a failed conversion is only logged.
     */
    public static RestResponse parseError(ResponseBody responseBody) {
        if (responseBody != null) {
            if (errorConverter == null) {
                errorConverter = getRetrofit().responseBodyConverter(RestResponse.class, new Annotation[0]);
            }

            try {
                return getErrorConverter().convert(responseBody);
            } catch (Exception e) {
                Log.e("LN_RetroFitClient", "Could not convert error response body :" + e.toString());
            }
        }
        return null;
    }

    private static GsonBuilder createGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) ->
                parseDate(json, type, context));
        // ResponseCode values are decoded by ErrorCodeDeserializer instead of Gson's default
        // handling.
        gsonBuilder.registerTypeAdapter(ResponseCode.class, new ErrorCodeDeserializer());
        return gsonBuilder;
    }

    private static Date parseDate(JsonElement json, Type type, JsonDeserializationContext context)
            throws JsonParseException {
        // Dates arrive as JSON numbers of epoch milliseconds; for example, 1500 becomes 1.5
        // seconds after the epoch.
        return new Date(json.getAsJsonPrimitive().getAsLong());
    }

}
