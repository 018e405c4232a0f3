/*
 * Wraps a failed billing result in a checked exception, with an optional cause; every constructor
 * funnels into the (IabResult, Exception) one, so the exception message always equals the result's
 * message.
 */
package com.valtavo.app.billing.util;

/**
 * Thrown when an in-app billing operation fails;
 * carries the result of that operation.
 */
@SuppressWarnings("unused")
public class IabException extends Exception
{
    IabResult mResult;

    public IabException(IabResult result)
    {
        // The cast picks the two-argument constructor taking an Exception, so this means no cause.
        this(result,(Exception)null);
    }

    @SuppressWarnings("SameParameterValue")
    public IabException(int response, String message)
    {
        this(new IabResult(response, message));
    }

    public IabException(int response, String message, Exception cause)
    {
        this(new IabResult(response, message), cause);
    }

    public IabException(IabResult result, Exception cause)
    {
        super(result.getMessage(), cause);
        mResult = result;
    }

    /**
     * Callers use this to read the response code and message of the operation that failed.
     */
    public IabResult getResult()
    {
        return mResult;
    }
}
