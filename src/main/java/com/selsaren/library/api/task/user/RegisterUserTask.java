/*
 * Sends user data as a raw Gson JsonObject to the backend's user registration endpoint. run posts
 * it with the task as Retrofit callback; onSuccess debug-logs the response string of the returned
 * DTO.
 */
package com.selsaren.library.api.task.user;

import com.google.gson.JsonObject;
import com.selsaren.library.api.dto.user.RegisterUserDTO;
import com.selsaren.library.api.request.PinchApi;
import com.selsaren.library.api.task.ApiTask;
import com.selsaren.library.util.Timber;

import retrofit.client.Response;

public class RegisterUserTask extends ApiTask<PinchApi, RegisterUserDTO> {
    private JsonObject request;

    public RegisterUserTask(PinchApi api, JsonObject request) {
        super(api, null);
        this.request = request;
    }

    @Override
    public void onSuccess(RegisterUserDTO userResp, Response response) {
        Timber.d("Register user response ~ " + userResp.getResponse());
    }

    @Override
    public void run() {
        api.registerUser(request, this);
    }
}
