package com.valtavo.app.billing.util;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String).
 */
public class IabResult
{
    int response;
    String message;

    /**
     * A null or blank message is replaced by the code's description. Otherwise the description is
     * appended as " (response: ...)".
     */
    public IabResult(int response, String message)
    {
        this.response = response;
        if (message == null || message.trim().length() == 0)
            this.message = IabHelper.getResponseDescription(response);
        else
            this.message = message + " (response: " + IabHelper.getResponseDescription(response) + ")";
    }

    public String getMessage()
    {
        return message;
    }

    /**
     * Only code 0 counts as success, and every other code is a failure.
     */
    public boolean isSuccess()
    {
        // 0 is the OK response code
        return response == 0;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    @Override
    public String toString()
    {
        return "IabResult: " + getMessage();
    }
}
