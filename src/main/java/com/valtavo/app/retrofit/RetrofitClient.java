/*
 * Builds the Retrofit instance behind ApiService: one OkHttp client that stamps identification
 * headers on each request, optionally logs full bodies, and decodes JSON with a lenient Gson.
 * ApiRepository keeps a single static instance and calls getApi for each request.
 */
package com.valtavo.app.retrofit;

import com.blinkvpn.free.app.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valtavo.app.VpnApplication;
import com.valtavo.app.config.BuildInfo;
import com.valtavo.app.retrofit.api.PrefsStore;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    Retrofit retrofit;

    public RetrofitClient() {
        // Retrofit requires the base URL to end in "/" so the relative paths in ApiService resolve
        // beneath it. The "api.url" system property points the app at another backend.
        retrofit = createRetrofit(System.getProperty("api.url", "https://vpn-backend.example/api/v2.0/"));
    }

    Retrofit createRetrofit(String apiUrl) {

        // Adds the client identification headers to every request
        Interceptor headersInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The app label is read from the application instance on every request, so
                // VpnApplication must be set up before the first call.
                Request request = chain.request().newBuilder()
                        .header("platform", "android")
                        .header("appname", VpnApplication.getInstance().getString(R.string.app_label))
                        .header("version", BuildInfo.getVersion() + "")
                        .header("buildnumber", BuildInfo.getBuildNumber() + "")
                        .header("custom", "")
                        .build();
                return chain.proceed(request);
            }
        };

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // Lenient mode lets Gson accept replies that are not strictly well-formed JSON rather than
        // failing the call.
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        // Added before the logger, so logged requests already show these headers.
        httpClient.addInterceptor(headersInterceptor);

        // Body logging is attached only when CHECK_USER_SUBSCRIPTIONS is false, and that
        // preference defaults to true; it is read once here, so a change affects only a newly
        // built client.
        if (!PrefsStore.isCheckUserSubscriptions()) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            httpClient.addInterceptor(logging);
        }

        return new Retrofit.Builder()
                .baseUrl(apiUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(httpClient.build())
                .build();
    }

    /**
     * Each call yields a new proxy, all sharing this client and base URL.
     */
    public ApiService getApi() {
        return retrofit.create(ApiService.class);
    }
}
