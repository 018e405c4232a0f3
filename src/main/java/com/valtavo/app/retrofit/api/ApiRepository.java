/*
 * Wraps the backend calls: each method takes the stored session token, enqueues a Retrofit
 * request, and on a 200 reply updates in-memory caches and their ObjectStore disk copies before
 * notifying the caller's callback. unwrapResponse and reportError turn non-200 replies and
 * transport failures into onError calls, so a callback hears at most one of a result or an error.
 * Client info, plans and credentials live in static fields shared by the whole process, while
 * network data is handed to ServerCache. Read helpers such as isPremium and isDataLimitReached
 * work only from the cached client info and issue no requests.
 */
package com.valtavo.app.retrofit.api;

import android.text.TextUtils;

import timber.log.Timber;

import com.google.gson.JsonObject;
import com.valtavo.app.VpnApplication;
import com.valtavo.app.billing.util.PurchaseInfo;
import com.valtavo.app.config.CryptoUtils;
import com.valtavo.app.config.ObjectStore;
import com.valtavo.app.retrofit.RetrofitClient;
import com.valtavo.app.retrofit.callback.BaseCallback;
import com.valtavo.app.retrofit.callback.BooleanCallback;
import com.valtavo.app.retrofit.callback.CompletionCallback;
import com.valtavo.app.retrofit.callback.CredentialsCallback;
import com.valtavo.app.retrofit.callback.PlansCallback;
import com.valtavo.app.retrofit.callback.PurchaseCallback;
import com.valtavo.app.retrofit.callback.StateCallback;
import com.valtavo.app.retrofit.callback.TokenCallback;
import com.valtavo.app.retrofit.model.AuthTokenResponse;
import com.valtavo.app.retrofit.model.ClientInfo;
import com.valtavo.app.retrofit.model.Credentials;
import com.valtavo.app.retrofit.model.Network;
import com.valtavo.app.retrofit.model.Plans;
import com.valtavo.app.retrofit.model.StatusResponse;

import de.blinkt.openvpn.core.ICSOpenVPNApplication;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.mobilytics.Analytics;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiRepository {
    /**
     * Built when this class loads and shared by every request, so the logging choice made in
     * RetrofitClient is fixed at that point.
     */
    static RetrofitClient apiClient = new RetrofitClient();
    /**
     * Written by updateClientInfo: true when the first client info enters memory or the premium
     * flag flips, false when new info differs but keeps the same premium flag, and untouched when
     * the info is unchanged.
     */
    public static boolean clientInfoChanged = false;
    public static boolean hasPendingChange = false;
    /**
     * Passed to onError for transport failures, which carry no HTTP status.
     */
    static int unknownErrorCode = -1;
    static boolean subscriptionChecked;
    /**
     * Process-wide plans copy; getCachedPlans fills it from disk and fetchPlans replaces it.
     */
    static Plans cachedPlans;
    /**
     * Starts true, so refreshSession skips its disconnect request until other code sets this to
     * false.
     */
    public static boolean initialized = true;

    /**
     * Last accepted client info; loaded lazily by getClientInfo, replaced by updateClientInfo and
     * dropped by clearClientCache.
     */
    private static ClientInfo cachedClientInfo;

    /**
     * Forgets the in-memory client info and deletes the stored client info and network records, so
     * getClientInfo returns null until client info is fetched again.
     */
    public static void clearClientCache() {
        cachedClientInfo = null;
        ObjectStore.deleteObject(VpnApplication.getInstance(), "client_info");
        ObjectStore.deleteObject(VpnApplication.getInstance(), "network");
    }

    /**
     * Loads the stored plans once while memory is empty; a record whose plans list is null is
     * discarded, so a non-null result always has a plans list.
     */
    public static Plans getCachedPlans() {
        if (cachedPlans == null) {
            cachedPlans = (Plans) ObjectStore.loadObject("plans");
        }
        if (cachedPlans != null && cachedPlans.plans == null) {
            cachedPlans = null;
        }
        return cachedPlans;
    }

    /**
     * Same lazy load as getCachedPlans, but a record missing bytes_used, bytes_total or premium is
     * discarded; isDataLimitReached relies on those fields being non-null.
     */
    public static ClientInfo getClientInfo() {
        if (cachedClientInfo == null) {
            cachedClientInfo = (ClientInfo) ObjectStore.loadObject("client_info");
        }
        if (cachedClientInfo != null && (cachedClientInfo.bytes_used == null || cachedClientInfo.bytes_total == null || cachedClientInfo.premium == null)) {
            cachedClientInfo = null;
        }
        return cachedClientInfo;
    }

    /**
     * On a non-200 reply only onError runs; onStateChanged follows a received body.
     */
    public static synchronized void fetchClientInfo(final StateCallback completionCallback) {
        // The method lock covers only building and enqueuing the call; the reply is handled later,
        // outside the lock.
        apiClient.getApi().getClientInfo(TokenStore.getToken())
                .enqueue(new Callback<ClientInfo>() {
                    @Override
                    public void onResponse(Call<ClientInfo> call, Response<ClientInfo> response) {
                        ClientInfo clientInfo = unwrapResponse(response, completionCallback);
                        if (clientInfo != null) {
                            // Passing true makes updateClientInfo save asynchronously; the
                            // callback learns whether the cached info changed.
                            boolean isChanged = updateClientInfo(clientInfo, true);
                            if (completionCallback != null) {
                                completionCallback.onStateChanged(isChanged);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ClientInfo> call, Throwable t) {
                        reportError(completionCallback, unknownErrorCode, t);
                    }
                });
    }

    public static void fetchPlans(final PlansCallback completionCallback)
    {
        Timber.d("getPlans()");

        apiClient.getApi().getPlans(TokenStore.getToken())
                .enqueue(new Callback<Plans>() {
                    @Override
                    public void onResponse(Call<Plans> call, Response<Plans> response) {
                        Plans plans = unwrapResponse(response, completionCallback);
                        if (plans != null) {
                            // When the fetched plans equal the cached ones nothing is saved and
                            // onPlans is not called, so the caller gets no callback at all in that
                            // case.
                            if (cachedPlans == null || !cachedPlans.equals(plans)) {
                                cachedPlans = plans;
                                ObjectStore.saveObjectAsync(cachedPlans, "plans");
                                if (completionCallback != null) {
                                    completionCallback.onPlans(cachedPlans.plans);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Plans> call, Throwable t) {
                        reportError(completionCallback, unknownErrorCode, t);
                    }
                });
    }

    /**
     * Exchanges the device uuid for a token, stores the token, then passes it to onToken.
     */
    public static void authenticate(final TokenCallback completionCallback) {
        apiClient.getApi()
                .authenticate(PrefsStore.getUuid())
                .enqueue(new Callback<AuthTokenResponse>() {

                    @Override
                    public void onResponse(Call<AuthTokenResponse> call, Response<AuthTokenResponse> response) {
                        AuthTokenResponse authResponse = unwrapResponse(response, completionCallback);
                        if (authResponse != null) {
                            // The token is stored before onToken runs, so any request the callback
                            // makes already sends the new token.
                            TokenStore.setToken(authResponse.authToken);
                            if (completionCallback != null) {
                                completionCallback.onToken(authResponse.authToken);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<AuthTokenResponse> call, Throwable t) {
                        reportError(completionCallback, unknownErrorCode, t);
                    }

                });
    }

    /**
     * Reads the JSON error body and uses its "message" only when its "error" flag is true;
     * otherwise, or when the body cannot be read or parsed, it falls back to the status, e.g. a
     * 404 with an HTML body gives "error code = 404".
     */
    public static String errorMessage(Response response) {
        String errorMessage = "";
        try {
            JSONObject jObjError = new JSONObject(response.errorBody().string());
            if (jObjError.getBoolean("error")) {
                errorMessage = jObjError.getString("message");
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        return TextUtils.isEmpty(errorMessage) ? "error code = " + response.code() : errorMessage;
    }

    /**
     * Unlike the other fetchers this calls the callback without a null check, so callers must pass
     * one.
     */
    public static void fetchCredentials(final CredentialsCallback completionCallback) {
        apiClient.getApi().getAccess(TokenStore.getToken())
                .enqueue(new Callback<Credentials>() {

                    @Override
                    public void onResponse(Call<Credentials> call, Response<Credentials> response) {
                        Credentials access = unwrapResponse(response, completionCallback);
                        if (access != null) {
                            // Credentials are stored before the callback runs, so it can also read
                            // them from CredentialsHolder.
                            CredentialsHolder.setCredentials(access);
                            completionCallback.onCredentials(access);
                        }
                    }

                    @Override
                    public void onFailure(Call<Credentials> call, Throwable t) {
                        // A transport failure clears the held credentials, making
                        // CredentialsHolder.isMissing true, and reports code 0 with the
                        // exception's text rather than unknownErrorCode.
                        CredentialsHolder.setCredentials(null);
                        completionCallback.onError(0, t.toString());
                    }
                });
    }

    /**
     * Returns true only when the new info differs from the in-memory copy. In that case it
     * replaces that copy, saves it under "client_info" (asynchronously when isNeedStoreResponse is
     * true, as both callers pass) and updates BYTES_USED and clientInfoChanged. Equal info leaves
     * every cache and flag as it was.
     */
    static boolean updateClientInfo(ClientInfo clientInfoNew, boolean isNeedStoreResponse) {
        boolean isUpdated = false;
        if (clientInfoNew != null) {
            boolean isChanged = true;
            boolean isCacheRemoved = false;
            // The expiry date is blanked before the equality check, so for non-premium clients
            // both the check and the saved copy see the blanked value.
            if (!clientInfoNew.isPremium()) {
                clientInfoNew.expiry_date = "";
            }
            if (cachedClientInfo == null || !cachedClientInfo.equals(clientInfoNew)) {
                isCacheRemoved = true;
            } else {
                Timber.i("updateUserClientInfo -  was not updated");
                isChanged = false;
            }
            if (isCacheRemoved) {
                if (isNeedStoreResponse) {
                    ObjectStore.saveObjectAsync(clientInfoNew, "client_info");
                } else {
                    ObjectStore.saveObject(clientInfoNew, "client_info");
                }


                // BYTES_USED only grows: with 500 saved, a reply of 300 leaves it at 500, while
                // 800 replaces it.
                long savedBytesUsed = PrefsStore.getLong("BYTES_USED");
                if (clientInfoNew.bytes_used != null && clientInfoNew.bytes_used > savedBytesUsed) {
                    PrefsStore.putLong("BYTES_USED", clientInfoNew.bytes_used);
                }
                // The premium flags are compared before the old copy is replaced; with no old copy
                // any new info counts as a change.
                if (cachedClientInfo != null) {
                    clientInfoChanged = cachedClientInfo.isPremium() != clientInfoNew.isPremium() ? isChanged : false;
                    cachedClientInfo = clientInfoNew;
                    isUpdated = isChanged;
                } else {
                    cachedClientInfo = clientInfoNew;
                    clientInfoChanged = true;
                    isUpdated = isChanged;
                }

            } else {
                isUpdated = false;
            }
        } else {
            Timber.e("it is almost not possible! clientInfoNew = null");
        }
        return isUpdated;
    }

    /**
     * Only status 200 counts as success; any other code, even another 2xx, goes to onError with
     * errorMessage's text and yields null. A 200 with no body also yields null, without calling
     * onError.
     */
    public static <T> T unwrapResponse(Response<T> response, BaseCallback completionCallback) {
        if (response.code() == 200) {
            return response.body();
        }
        if (completionCallback != null) {
            completionCallback.onError(response.code(), errorMessage(response));
        }
        return null;
    }

    /**
     * The throwable's message may be null, and is passed on as is.
     */
    public static void reportError(BaseCallback completionCallback, int errorCode, Throwable t) {
        if (completionCallback != null) {
            completionCallback.onError(errorCode, t.getMessage());
        }
    }

    /**
     * Hands a received network to ServerCache and reports whether it replaced the cached one.
     */
    public static void fetchNetwork(final BooleanCallback booleanCallback) {
        apiClient.getApi().getNetwork(TokenStore.getToken()).enqueue(new Callback<Network>() {
            @Override
            public void onResponse(Call<Network> call, Response<Network> response) {
                Network network = unwrapResponse(response, booleanCallback);
                if (network != null) {
                    boolean isUpdated = ServerCache.updateNetworkCache(network);
                    if (booleanCallback != null) {
                        booleanCallback.onResult(isUpdated);
                    }
                }
            }

            @Override
            public void onFailure(Call<Network> call, Throwable t) {
                reportError(booleanCallback, unknownErrorCode, t);
            }
        });
    }

    /**
     * The listener fires once on every path: when the disconnect request succeeds, when it fails,
     * or when it is skipped because initialized is already true.
     */
    public static void refreshSession(final ApiRepository.RefreshListener listener) {
        if (!initialized) {
            initialized = true;
            // Runs before the request, so analytics are turned off for non-premium clients even if
            // the disconnect fails.
            initAnalytics();
            apiClient.getApi().disconnect(TokenStore.getToken()).enqueue(new Callback<StatusResponse>() {
                @Override
                public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                    if (listener != null) {
                        listener.onRefreshed();
                    }
                }

                @Override
                public void onFailure(Call<StatusResponse> call, Throwable t) {
                    if (listener != null) {
                        listener.onRefreshed();
                    }
                }

            });
        } else {
            if (listener != null) {
                listener.onRefreshed();
            }
        }
    }

    public static void associateEmailAsync(final String email, final CompletionCallback completionCallback) {
        apiClient.getApi().associateEmail(TokenStore.getToken(), PrefsStore.getUuid(), email)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // Success means only that a 200 body arrived; its contents are not read.
                        if (unwrapResponse(response, completionCallback) != null) {
                            if (completionCallback != null) {
                                completionCallback.onComplete();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        reportError(completionCallback, unknownErrorCode, t);
                    }
                });

    }

    public static void buyPlanAsync(final PurchaseInfo purchaseInfo, final Integer plan,
                                    final PurchaseCallback purchaseCallback) {
        // The secret field is a hash of the device uuid, and the email comes from the cached
        // client info, or is empty when none is cached.
        apiClient.getApi().buyPlan(TokenStore.getToken(),
                PrefsStore.getUuid(),
                CryptoUtils.hash(PrefsStore.getUuid()),
                plan,
                ApiRepository.getCurrentEmail(),
                purchaseInfo.getOrderId(),
                purchaseInfo.getItemType(),
                purchaseInfo.getPackageName(),
                purchaseInfo.getToken(),
                purchaseInfo.getSku(),
                purchaseInfo.getSignature())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        JsonObject res = unwrapResponse(response, purchaseCallback);
                        if (res != null) {
                            if (purchaseCallback != null) {
                                purchaseCallback.onPurchaseRegistered();
                            }
                        }
                    }
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        reportError(purchaseCallback, unknownErrorCode, t);
                    }
                });
    }

    /**
     * Runs the request on the calling thread and throws IOException on transport failure; any HTTP
     * status comes back in the Response for the caller to check. Android forbids network calls on
     * the main thread, so call this from a background thread.
     */
    public static Response<StatusResponse> verifySubscriptionNow(final String purchaseToken, final String productId) throws IOException {
        return apiClient.getApi().verifySubscription(TokenStore.getToken(), purchaseToken, productId).execute();
    }

    /**
     * Zero used or zero total both mean the limit is not reached; otherwise used at or above total
     * counts, e.g. 5000 of 5000 gives true and 4999 of 5000 gives false.
     */
    public static boolean isDataLimitReached()
    {
        ClientInfo clientInfo = getClientInfo();
        if (clientInfo != null) {
            long used = clientInfo.bytes_used;
            if (used == 0 || clientInfo.bytes_total == 0) {
                return false;
            }
            return used >= clientInfo.bytes_total;
        }
        return false;
    }

    public static boolean isRealUser()
    {
        ClientInfo clientInfo = getClientInfo();
        // Emails ending with the backend's own domain do not count.
        return clientInfo != null && clientInfo.email != null && !clientInfo.email.endsWith("vpn-backend.example");
    }

    public static boolean isPremium() {
        // Reads the raw premium field, whereas isActive relies on ClientInfo.isPremium().
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null
                && clientInfo.premium != null
                && clientInfo.premium;
    }


    public static void setSubscriptionChecked(boolean checked)
    {
        subscriptionChecked = checked;
    }

    public static boolean isSubscriptionChecked()
    {
        return subscriptionChecked;
    }

    /**
     * Sends the entered email and password and handles the reply like fetchClientInfo, replacing
     * the cached client info when it differs.
     */
    public static void validateClientAsync(String email, String password, final StateCallback completionCallback) {

        apiClient.getApi().validateClient(TokenStore.getToken(), email, password).enqueue(new Callback<ClientInfo>() {

            @Override
            public void onResponse(Call<ClientInfo> call, Response<ClientInfo> response) {
                ClientInfo clientInfo = unwrapResponse(response, completionCallback);
                if (clientInfo != null) {
                    boolean isUpdated = updateClientInfo(clientInfo, true);
                    if (completionCallback != null) {
                        completionCallback.onStateChanged(isUpdated);
                    }

                }
            }

            @Override
            public void onFailure(Call<ClientInfo> call, Throwable t) {
                reportError(completionCallback, unknownErrorCode, t);
            }
        });
    }

    public static boolean isActive() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null && clientInfo.isPremium();
    }

    public static String getCurrentEmail() {
        // Empty when no client info is cached; the cached email itself may still be null.
        return ApiRepository.getClientInfo() != null ? ApiRepository.getClientInfo().email : "";
    }

    private static void initAnalytics() {
        // Only ever disables analytics; for a premium client the current setting is left alone.
        if (!isActive()) {
            Analytics.setEnabled(ICSOpenVPNApplication.getInstance(), false);
        }
    }

    /**
     * Called once refreshSession has finished, whatever the outcome.
     */
    public interface RefreshListener {
        void onRefreshed();
    }

}
