/*
 * Retrofit interface with two calls: a form-encoded POST to "login" that sends one data field, and
 * a GET to "balance" that takes username and opcode query parameters.
 */
package com.lanmero.telecomksa.api;

import com.lanmero.telecomksa.model.BalanceResponse;
import com.lanmero.telecomksa.models.LoginResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The provisioning web service (base URL ".../ahs/webservices/").
 */
public interface LoginApi {

    /** data is the Base64 text of {"opcode":..,"platform":..}. */
    @FormUrlEncoded
    @POST("login")
    Call<LoginResponse> login(@Field("data") String data);

    /**
     * Both values are added to the query string, and Retrofit URL-encodes them.
     */
    @GET("balance")
    Call<BalanceResponse> getBalance(@Query("username") String username, @Query("opcode") String opcode);
}
