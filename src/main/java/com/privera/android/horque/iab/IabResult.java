package com.privera.android.horque.iab;

/**
 * The outcome of an in-app billing operation: a billing response code (0 is success, positive
 * codes come from Google Play, negative ones from IabHelper itself) and a message.
 */
public class IabResult {
    public int mResponseCode;
    private String mMessage;

    /**
     * A null or blank message is replaced by the code's description. Any other message is kept,
     * with the description appended in parentheses after it.
     */
    public IabResult(int response, String message) {
        mResponseCode = response;
        if (message == null || message.trim().length() == 0)
            mMessage = IabHelper.getResponseDesc(response);
        else
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }

    public int getResponse() {
        return mResponseCode;
    }

    public boolean isSuccess() {
        return mResponseCode == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
