/*
 * Checks how ApiRepository merges client info from the server and how it turns error responses
 * into text. updateClientInfo returns whether the update counted as a change and sets
 * clientInfoChanged, and the assertions follow both across successive updates that also drive the
 * data-limit and active checks. The error tests build Retrofit error responses with JSON or
 * non-JSON bodies and pass them to errorMessage and unwrapResponse.
 */
package com.valtavo.app.retrofit.api;

import com.valtavo.app.AppHarness;
import com.valtavo.app.retrofit.callback.BaseCallback;
import com.valtavo.app.retrofit.model.ClientInfo;

import org.junit.Test;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ApiRepositoryTest extends AppHarness {

    /**
     * The email is fixed so only usage, limit, premium flag and expiry vary between calls.
     */
    static ClientInfo info(long used, long total, boolean premium, String expiry) {
        ClientInfo info = new ClientInfo();
        info.bytes_used = used;
        info.bytes_total = total;
        info.premium = premium;
        info.expiry_date = expiry;
        info.email = "a@example.com";
        return info;
    }

    static Response<Object> error(int code, String body) {
        return Response.error(code, ResponseBody.create(MediaType.get("application/json"), body));
    }

    @Test
    public void clientInfoChangesAreDetected() {
        assertTrue(ApiRepository.updateClientInfo(info(500, 1000, false, "2030-01-01"), false));
        assertTrue(ApiRepository.clientInfoChanged);
        // For a free client the stored expiry is blanked even though one was sent.
        assertEquals("", ApiRepository.getClientInfo().expiry_date);

        // Only the expiry differs, and a free client's expiry is dropped, so no change is
        // reported.
        assertFalse(ApiRepository.updateClientInfo(info(500, 1000, false, "2031-01-01"), false));
        // Lower usage makes the call return true, yet clientInfoChanged stays false and BYTES_USED
        // keeps 500, so a drop in usage is not written back.
        assertTrue(ApiRepository.updateClientInfo(info(300, 1000, false, ""), false));
        assertFalse(ApiRepository.clientInfoChanged);
        assertEquals(500L, (long) PrefsStore.getLong("BYTES_USED"));

        // Turning premium on raises the flag and keeps the expiry; usage equal to the limit counts
        // as the limit being reached.
        assertTrue(ApiRepository.updateClientInfo(info(1000, 1000, true, "2030-01-01"), false));
        assertTrue(ApiRepository.clientInfoChanged);
        assertEquals("2030-01-01", ApiRepository.getClientInfo().expiry_date);
        assertEquals(1000L, (long) PrefsStore.getLong("BYTES_USED"));
        assertTrue(ApiRepository.isDataLimitReached());
        assertTrue(ApiRepository.isActive());

        // Zero usage, and a zero limit even with usage above it, both count as not reached.
        ApiRepository.updateClientInfo(info(0, 1000, false, ""), false);
        assertFalse(ApiRepository.isDataLimitReached());
        ApiRepository.updateClientInfo(info(2000, 0, false, ""), false);
        assertFalse(ApiRepository.isDataLimitReached());

        // An object with only the limit set still counts as a change and leaves the client
        // inactive.
        ClientInfo partial = new ClientInfo();
        partial.bytes_total = 1000L;
        assertTrue(ApiRepository.updateClientInfo(partial, false));
        assertFalse(ApiRepository.isActive());
    }

    @Test
    public void errorRepliesBecomeMessages() {
        // A JSON body with error set to true yields its message; a non-JSON body, or error set to
        // false, falls back to the status code text.
        assertEquals("Incorrect session token", ApiRepository.errorMessage(error(401, "{\"error\":true,\"message\":\"Incorrect session token\"}")));
        assertEquals("error code = 500", ApiRepository.errorMessage(error(500, "<html>oops</html>")));
        assertEquals("error code = 400", ApiRepository.errorMessage(error(400, "{\"error\":false,\"message\":\"ignored\"}")));

        final Object[] reported = new Object[2];
        BaseCallback callback = (code, message) -> {
            reported[0] = code;
            reported[1] = message;
        };
        // On failure unwrapResponse returns null and hands the status and message to the callback;
        // on success it returns the body.
        assertNull(ApiRepository.unwrapResponse(error(403, "{\"error\":true,\"message\":\"Wrong\"}"), callback));
        assertEquals(403, reported[0]);
        assertEquals("Wrong", reported[1]);
        assertEquals("body", ApiRepository.unwrapResponse(Response.success("body"), callback));
    }
}
