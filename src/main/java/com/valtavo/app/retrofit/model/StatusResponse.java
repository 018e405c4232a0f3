package com.valtavo.app.retrofit.model;

/**
 * Plain reply of calls that only report a status, "ok" on success.
 */
public class StatusResponse {
    public String status;
}
