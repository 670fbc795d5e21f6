package com.torrovex.money.util;

/**
 * The outcome of an in-app billing operation: response 0 is success.
 */
public class IabResult {
    public int response;
    public String message;
    /** the billing error code reported with a failed purchase, 0 when there is none */
    public int errorId;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
