/*
 * Device registration data: uuid, push token, OS, device info and platform, plus an alert mode and
 * a filter mode, which are stored as pushType and pushSources. Unknown JSON properties are ignored
 * when reading. The one constructor never sets id, so id stays null until a setter or
 * deserialization fills it.
 */
package com.veldaro.nuba.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class Device {
    private Long id;
    private String uuid;
    private String pushToken;
    private String os;
    private String deviceInfo;
    private String platform;
    private AlertMode pushType;
    private FilterMode pushSources;

    public Device(String uuid, String pushToken, String os, String deviceInfo,
                  String platform, AlertMode alertMode, FilterMode filterMode) {
        this.uuid = uuid;
        this. pushToken = pushToken;
        this.os = os;
        this.deviceInfo = deviceInfo;
        this.platform = platform;
        this.pushType = alertMode;
        this.pushSources = filterMode;
    }
}
