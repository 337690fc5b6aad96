// Stand-in for the Google Mobile Ads SDK, which is not served: same names as the calls in the app; no ad ever fills.
package com.google.android.gms.ads;

/** Why a load failed; the stand-in always answers ERROR_CODE_NO_FILL. */
public class LoadAdError {
    public static final int ERROR_CODE_NO_FILL = 3;
    private final int code;
    private final String message;

    /**
     * Unlike the SDK's constructor, this one takes no domain, cause or response info.
     */
    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
