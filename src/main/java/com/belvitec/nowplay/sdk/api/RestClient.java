/*
 * Static factories that each pass RestInterface.class to an overload of
 * ServiceGenerator.createService, differing only in which credentials they forward: client id,
 * secret and redirect URL, an app key, or an access token with an app key.
 */
package com.belvitec.nowplay.sdk.api;

public class RestClient {

    public static RestInterface getClient(){
        return ServiceGenerator.createService(RestInterface.class);
    }

    public static RestInterface getClient(String clientId, String secretKey, String redirectURL){
        return ServiceGenerator.createService(RestInterface.class, clientId, secretKey, redirectURL);
    }


    public static RestInterface getClient(String appKey){
        return ServiceGenerator.createService(RestInterface.class, appKey);
    }

    public static RestInterface getClient(String accessToken, String appKey){
        return ServiceGenerator.createService(RestInterface.class, accessToken, appKey);
    }
}
