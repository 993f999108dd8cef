/*
 * Retrofit declaration of device endpoints relative to the client's base URL: register a device by
 * PUT, fetch one by uuid, and log one out with an explicit authorization header.
 */
package com.veldaro.nuba.android.service;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import com.veldaro.nuba.android.model.Device;

interface DeviceApi {

    @PUT("devices")
    Call<Device> registerDevice(@Body Device device);

    @GET("devices/{uuid}")
    Call<Device> getDevice(@Path("uuid") String uuid);

    @PUT("devices/logout/{uuid}")
    Call<Long> logoutDevice(@Header("authorization") String authToken, @Path("uuid") String uuid);
}
