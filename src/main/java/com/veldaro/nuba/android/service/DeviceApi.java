package com.veldaro.nuba.android.service;

import c.b.f;
import c.b.i;
import c.b.p;
import c.b.s;

import com.veldaro.nuba.android.model.Device;

/**
 * registerDevice also serves updates; see ApiClient.updateDevice.
 */
interface DeviceApi {

    /**
     * The {uuid} placeholders are filled from the uuid arguments.
     */
    @p(a = "devices")
    c.b_2<Device> registerDevice(@c.b.a_2 Device device);

    @f(a = "devices/{uuid}")
    c.b_2<Device> getDevice(@s(a = "uuid") String uuid);

    @p(a = "devices/logout/{uuid}")
    c.b_2<Long> logoutDevice(@i(a = "authorization") String authToken, @s(a = "uuid") String uuid);
}
