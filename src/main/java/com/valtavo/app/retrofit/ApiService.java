/*
 * Declares the backend endpoints as a Retrofit interface; RetrofitClient builds its implementation
 * against the base URL and ApiRepository calls the methods. GET endpoints carry only the session
 * token in the "token" header. POST endpoints send form-encoded fields, with the token header on
 * all but authenticate. Replies are turned into the model classes by the Gson converter, or left
 * as a raw JsonObject where the caller only checks that a body arrived.
 */
package com.valtavo.app.retrofit;

import com.google.gson.JsonObject;
import com.valtavo.app.retrofit.model.AuthTokenResponse;
import com.valtavo.app.retrofit.model.ClientInfo;
import com.valtavo.app.retrofit.model.Credentials;
import com.valtavo.app.retrofit.model.Network;
import com.valtavo.app.retrofit.model.Plans;
import com.valtavo.app.retrofit.model.StatusResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface ApiService {
    @GET("network")
    Call<Network> getNetwork(@Header("token") String key);

    @GET("client/access")
    Call<Credentials> getAccess(@Header("token") String key);

    @GET("plans")
    Call<Plans> getPlans(@Header("token") String key);

    @GET("client/info")
    Call<ClientInfo> getClientInfo(@Header("token") String key);

    @GET("client/disconnect")
    Call<StatusResponse> disconnect(@Header("token") String key);

    /**
     * Sends the device uuid without a token; the token in its reply is what the other methods pass
     * as their header.
     */
    @FormUrlEncoded
    @POST("auth")
    Call<AuthTokenResponse> authenticate(@Field("uuid") String uuid);

    @FormUrlEncoded
    @POST("client/validate")
    Call<ClientInfo> validateClient(@Header("token") String token, @Field("email") String email, @Field("password") String password);

    @FormUrlEncoded
    @POST("client/assoc_mail")
    Call<JsonObject> associateEmail(@Header("token") String token, @Field("uuid") String uuid, @Field("email") String email);

    /**
     * Retrofit leaves a field out of the form when its argument is null, so a null plan or
     * purchase detail is simply not sent.
     */
    @FormUrlEncoded
    @POST("client/buy")
    Call<JsonObject> buyPlan(@Header("token") String token,
                                      @Field("uuid") String uuid,
                                      @Field("secret") String code,
                                      @Field("package") Integer plan,
                                      @Field("email") String email,
                                      @Field("order_id") String orderId,
                                      @Field("item_type") String itemType,
                                      @Field("package_name") String packageName,
                                      @Field("purchase_token") String purchaseToken,
                                      @Field("sku") String sku,
                                      @Field("signature") String signature);

    @FormUrlEncoded
    @POST("client/verify_subscription")
    Call<StatusResponse> verifySubscription(
            @Header("token") String token,
            @Field("purchase_token") String purchaseToken,
            @Field("product_id") String productId);


}
