/*
 * Makes Retrofit REST clients. Each createService call builds a fresh RestAdapter with a Gson
 * converter, and the overloads differ only in the headers their interceptor adds to every request.
 * The endpoint is read when the builder is made, so setting the property affects clients created
 * afterwards and not ones already built.
 */
package com.belvitec.nowplay.sdk.api;

import com.google.gson.Gson;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * Builds a RestInterface on the API's base address, read from the system property
 * "nowplay.api.url" at each call. The headers carry whichever credentials are given.
 */
public class ServiceGenerator {

    public static final String API_BASE_URL_PROPERTY = "nowplay.api.url";
    /**
     * Used when the property is unset, so requests go to port 8180 on the device itself.
     */
    public static final String API_BASE_URL_DEFAULT = "http://127.0.0.1:8180";

    private static RestAdapter.Builder builder() {
        return new RestAdapter.Builder()
                .setEndpoint(System.getProperty(API_BASE_URL_PROPERTY, API_BASE_URL_DEFAULT))
                .setConverter(new GsonConverter(new Gson()));
    }

    /**
     * This overload sets no interceptor, so requests carry no extra headers.
     */
    public static <S> S createService(Class<S> serviceClass) {
        return builder().build().create(serviceClass);
    }

    public static <S> S createService(Class<S> serviceClass, final String clientId, final String secretKey, final String redirectURL) {
        // The interceptor runs for every request and adds the three client headers from the final
        // parameters captured here.
        return builder().setRequestInterceptor(new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("client_id", clientId);
                request.addHeader("client_secret", secretKey);
                request.addHeader("redirect_uri", redirectURL);
            }
        }).build().create(serviceClass);
    }

    public static <S> S createService(Class<S> serviceClass, final String appKey) {
        return builder().setRequestInterceptor(new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("appKey", appKey);
            }
        }).build().create(serviceClass);
    }

    /**
     * This overload differs from the one-key overload only by its argument count. The token comes
     * first and the appKey second, so swapping the two arguments still compiles but sends the
     * wrong headers.
     */
    public static <S> S createService(Class<S> serviceClass, final String accessToken, final String appKey) {
        return builder().setRequestInterceptor(new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("appKey", appKey);
                // An empty token (none stored yet) is not sent.
                if (accessToken != null && !accessToken.equals(""))
                    request.addHeader("Authorization", "Bearer " + accessToken);
            }
        }).build().create(serviceClass);
    }
}
