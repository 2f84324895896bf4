/*
 * Declares the backend's user routes as Retrofit calls. ApiController builds the implementation,
 * so each method returns an unstarted Call that the caller enqueues or executes. Routes used after
 * sign-in take the Authorization header value as given, so any scheme prefix is the caller's to
 * add.
 */
package com.milavio.model.remote;

import com.milavio.model.requests.AcceptTermsRequest;
import com.milavio.model.requests.IncreaseScoreRequest;
import com.milavio.model.requests.LoginRequest;
import com.milavio.model.requests.SendFcmTokenRequest;
import com.milavio.model.responds.AcceptTermsResponse;
import com.milavio.model.responds.BaseResponse;
import com.milavio.model.responds.FccRespond;
import com.milavio.model.responds.LoginResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

/**
 * The user routes of the backend (relative to the environment's base URL).
 */
public interface RemoteUserApi {

    /**
     * Headers come per call through the map, so any header this route needs must be in it; no
     * header is fixed here.
     */
    @POST("api/v1/users/login")
    Call<LoginResponse> login(@HeaderMap Map<String, String> headers, @Body LoginRequest request);

    /** Exchanges a token of the older service for a session. */
    @POST("api/v1/users/convert")
    Call<LoginResponse> convertAuthentication(@Header("AuthenticationToken") String oldToken);

    /** Registers the device anonymously. */
    @POST("api/v1/users/anonymous")
    Call<FccRespond> sendFcmToken(@Body SendFcmTokenRequest request);

    @POST("api/v1/users/terms")
    Call<AcceptTermsResponse> acceptTerms(@Header("Authorization") String bearer, @Body AcceptTermsRequest request);

    @POST("api/v1/users/score")
    Call<BaseResponse> increaseScore(@Header("Authorization") String bearer, @Body IncreaseScoreRequest request);

    /**
     * Opt-in and opt-out send no body, so the bearer header alone identifies the user.
     */
    @POST("api/v1/users/opt-in")
    Call<BaseResponse> optIn(@Header("Authorization") String bearer);

    @POST("api/v1/users/opt-out")
    Call<BaseResponse> optOut(@Header("Authorization") String bearer);
}
