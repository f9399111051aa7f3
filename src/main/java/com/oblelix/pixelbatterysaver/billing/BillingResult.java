/*
 * Pairs a billing response code with a readable message and reports success when the code is 0.
 */
package com.oblelix.pixelbatterysaver.billing;

public class BillingResult {
    String message;
    int responseCode;

    public BillingResult(int response, String message) {
        responseCode = response;
        // A null or blank message falls back to BillingHelper's description of the code; otherwise
        // that description is appended after the message.
        if (message == null || message.trim().length() == 0) {
            this.message = BillingHelper.getResponseCodeDescription(response);
        } else {
            this.message = message + " (response: " + BillingHelper.getResponseCodeDescription(response) + ")";
        }
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return responseCode == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
