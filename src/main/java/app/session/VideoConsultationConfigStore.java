/*
 * Observable singleton holding the latest video-consultation configuration, which updateConfig
 * replaces from a JSON object and then announces to observers.
 */
package app.session;

import com.google.gson.Gson;
import com.obvono.nuaandroid.models.OpenTokConfig;

import java.util.Observable;

import org.json.JSONObject;

public class VideoConsultationConfigStore extends Observable {

    public static final int DEFAULT_VALUE = 0;

    public OpenTokConfig config;

    public static class InstanceHolder {
        public static final VideoConsultationConfigStore INSTANCE = new VideoConsultationConfigStore();
    }

    private VideoConsultationConfigStore() {
    }

    public static VideoConsultationConfigStore getInstance() {
        return VideoConsultationConfigStore.InstanceHolder.INSTANCE;
    }

    public void updateConfig(JSONObject json) {
        Gson gson = new Gson();
        // Gson parses the serialized JSONObject, so its keys map onto OpenTokConfig fields by
        // name; observers receive the new config, not the store.
        this.config = gson.fromJson(json.toString(), OpenTokConfig.class);
        setChanged();
        notifyObservers(config);
    }
}
