package jp.co.welnono.ulizaplayer.ads;

/**
 * Opens an ad's click-through URL (implemented by the activity).
 */
public interface ClickThroughHandler {

    void openClickThrough(String url);
}
