package unnamed;

import com.belnenor.wallpapers.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/** Firebase Remote Config with the in-app defaults of res/xml/remote_config_defaults (also reached as RConfig). */
public final class RemoteConfig {
    private static RemoteConfig instance;
    public final FirebaseRemoteConfig config;
    public final FirebaseRemoteConfig remoteConfig;

    private RemoteConfig() {
        config = FirebaseRemoteConfig.getInstance();
        remoteConfig = config;
        config.setDefaultsAsync(R.xml.remote_config_defaults);
    }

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
