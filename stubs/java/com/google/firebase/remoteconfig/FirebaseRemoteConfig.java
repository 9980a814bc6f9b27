/*
 * Stand-in for Firebase Remote Config, which no registry here serves. The defaults come from the
 * app's defaults-map XML; fetch reads the values published in remote_config.properties in the
 * backend folder (system property firebase.backend.dir, as for the storage stand-in), and
 * activateFetched makes them the ones that getBoolean and getString give.
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private static final Executor network = Executors.newCachedThreadPool();
    private final Map<String, String> defaults = new HashMap<>();
    private volatile Properties fetched;
    private Properties active = new Properties();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public void setDefaults(int resourceId) {
        try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String tag = null, key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) tag = parser.getName();
                else if (event == XmlPullParser.END_TAG) tag = null;
                else if (event == XmlPullParser.TEXT && "key".equals(tag)) key = parser.getText();
                else if (event == XmlPullParser.TEXT && "value".equals(tag)) defaults.put(key, parser.getText());
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable defaults " + resourceId, e);
        }
    }

    /** The settings change nothing here (see FirebaseRemoteConfigSettings). */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    /**
     * The cache age is ignored and every call rereads the file, whereas the library reuses fetched
     * values younger than that age.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.call(network, () -> {
            Properties values = new Properties();
            File published = new File(System.getProperty("firebase.backend.dir",
                    new File(System.getProperty("java.io.tmpdir"), "melviza-backend").getPath()), "remote_config.properties");
            if (published.isFile()) {
                try (InputStream in = new FileInputStream(published)) {
                    values.load(in);
                }
            }
            fetched = values;
            return null;
        });
    }

    public boolean activateFetched() {
        if (fetched == null) return false;
        active = fetched;
        fetched = null;
        return true;
    }

    public boolean getBoolean(String key) {
        // Only "true", in any case, counts as true here; the library also accepts values such as
        // 1, yes and on.
        return Boolean.parseBoolean(getString(key));
    }

    public String getString(String key) {
        return active.getProperty(key, defaults.getOrDefault(key, ""));
    }
}
