package com.pelranor.android.rest;

import com.google.gson.JsonParser;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Turns a Result into one callback (success, data, msg). On failure data is null and msg is the
 * server's message, else the HTTP message or the exception text. A cancelled call gets no callback,
 * since screens cancel their calls when their views are gone. Written in Java so that Kotlin
 * callers see data as a platform type and may take it as nullable or not.
 */
public class RetrofitCallback<T> implements Callback<Result<T>> {

    private final Function3<Boolean, T, String, Unit> callback;

    public RetrofitCallback(Function3<Boolean, T, String, Unit> callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<Result<T>> call, Response<Result<T>> response) {
        if (call.isCanceled()) return;
        Result<T> body = response.body();
        if (response.isSuccessful() && body != null && body.getCode() == 0) {
            callback.invoke(true, body.getData(), body.getMsg() != null ? body.getMsg() : "");
        } else {
            String msg = body != null ? body.getMsg() : null;
            if (msg == null) {
                try {
                    msg = JsonParser.parseString(response.errorBody().string()).getAsJsonObject().get("msg").getAsString();
                } catch (Exception e) {
                    msg = response.message();
                }
            }
            callback.invoke(false, null, msg);
        }
    }

    @Override
    public void onFailure(Call<Result<T>> call, Throwable t) {
        if (call.isCanceled()) return;
        callback.invoke(false, null, t.getMessage() != null ? t.getMessage() : t.toString());
    }
}
