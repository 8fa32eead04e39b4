/*
 * Base for backend calls that Retrofit answers asynchronously: subclasses supply the request in
 * run() and the result handling in onSuccess.
 */
package com.selsaren.library.api.task;

import com.selsaren.library.util.Timber;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * One backend call: run() issues the request on the executor's thread, Retrofit answers through
 * this Callback. A success goes to onSuccess, then to the optional extra callback.
 */
public abstract class ApiTask<API, T> implements Runnable, Callback<T> {

    protected API api;

    private Callback<T> callback;

    public ApiTask(API api) {
        this(api, null);
    }

    public ApiTask(API api, Callback<T> callback) {
        this.api = api;
        this.callback = callback;
    }

    @Override
    public abstract void run();

    public abstract void onSuccess(T t, Response response);

    @Override
    public void success(T t, Response response) {
        // The task's own handling runs first; if it throws, the extra callback is never told.
        onSuccess(t, response);
        if (callback != null) {
            callback.success(t, response);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        // Failures are logged with the request URL and never reach onSuccess; only the extra
        // callback hears of them.
        Timber.e("Api call failed " + error.getUrl(), error);
        if (callback != null) {
            callback.failure(error);
        }
    }
}
