package com.selsaren.library.api;

import com.google.gson.Gson;

import retrofit.converter.GsonConverter;

/**
 * Converter of the Pinch backend calls: request bodies and replies are plain JSON (UTF-8).
 */
public class PinchApiConverter extends GsonConverter {

    public PinchApiConverter(String pinchId, Gson gson, String appSecret) {
        super(gson);
    }
}
