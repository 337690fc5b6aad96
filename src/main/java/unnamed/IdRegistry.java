/*
 * Keeps one process-wide list of test device ids and sends the whole list to the ads SDK on each
 * registration.
 */
package unnamed;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.List;

/** Test device ids handed to the ads SDK, so that ad requests from them are marked as tests. */
public final class IdRegistry {
    public static final List<String> testDeviceIds = new ArrayList<>();

    private IdRegistry() {
    }

    /**
     * A duplicate id is not added again, but the configuration is still rebuilt and set.
     */
    public static void register(String id) {
        if (!testDeviceIds.contains(id)) {
            testDeviceIds.add(id);
        }
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build());
    }
}
