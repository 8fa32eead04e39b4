/*
 * Extends Gson's Retrofit converter on the request side only; replies are parsed by the inherited
 * code unchanged.
 */
package com.selsaren.library.api;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import retrofit.converter.GsonConverter;
import retrofit.mime.TypedOutput;

/**
 * Converter of the Pinch backend calls: request bodies and replies are plain JSON (UTF-8). Every
 * JSON object sent also carries the device's PinchID, by which the backend tells devices apart;
 * the app secret is not used on this wire.
 */
public class PinchApiConverter extends GsonConverter {

    private final String pinchId;
    private final Gson gson;

    public PinchApiConverter(String pinchId, Gson gson, String appSecret) {
        super(gson);
        this.pinchId = pinchId;
        this.gson = gson;
    }

    @Override
    public TypedOutput toBody(Object object) {
        JsonElement body = gson.toJsonTree(object);
        // Arrays and primitives are sent without the id; a PinchID already present in the object
        // is replaced by this one.
        if (body.isJsonObject()) {
            body.getAsJsonObject().addProperty("PinchID", pinchId);
        }
        // The tree is passed on as a JsonElement, so Gson writes it exactly as built here.
        return super.toBody(body);
    }
}
