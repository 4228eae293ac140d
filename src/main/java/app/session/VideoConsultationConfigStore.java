package app.session;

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
        b.d.d.j_2 gson = new b.d.d.j_2();
        this.config = gson.b(json.toString(), OpenTokConfig.class);
        setChanged();
        notifyObservers(config);
    }
}
