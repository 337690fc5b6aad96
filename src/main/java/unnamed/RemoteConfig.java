/*
 * A lazily made singleton whose constructor blocks until the in-app defaults are set, so
 * getShortUrl returns the default "short_url" until other values are active.
 */
package unnamed;

import com.belnenor.wallpapers.R;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/** Firebase Remote Config with the in-app defaults of res/xml/remote_config_defaults */
public final class RemoteConfig {
    private static RemoteConfig instance;
    public final FirebaseRemoteConfig config;

    private RemoteConfig() {
        config = FirebaseRemoteConfig.getInstance();
        Task<Void> defaults = config.setDefaultsAsync(R.xml.remote_config_defaults);
        // written on a background thread: waited for, so that the first read already sees them
        while (!defaults.isComplete()) {
            // Yields instead of sleeping; the loop ends when the task completes, whether it
            // succeeded or failed.
            Thread.yield();
        }
    }

    /**
     * synchronized, so concurrent first calls build only one instance.
     */
    public static synchronized RemoteConfig getInstance() {
        if (instance == null) {
            instance = new RemoteConfig();
        }
        return instance;
    }

    public String getShortUrl() {
        return config.getString("short_url");
    }
}
