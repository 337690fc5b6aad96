// Stand-in for the Google Mobile Ads SDK, which is not served: same names as the calls in the app; no ad ever fills.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Request settings: the test device ids. */
public final class RequestConfiguration {
    private final List<String> testDeviceIds;

    private RequestConfiguration(List<String> ids) {
        testDeviceIds = Collections.unmodifiableList(new ArrayList<>(ids));
    }

    public List<String> getTestDeviceIds() {
        return testDeviceIds;
    }

    public static final class Builder {
        private List<String> ids = new ArrayList<>();

        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            ids = testDeviceIds == null ? new ArrayList<>() : testDeviceIds;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(ids);
        }
    }
}
