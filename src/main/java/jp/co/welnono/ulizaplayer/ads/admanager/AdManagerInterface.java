/*
 * Operations a host calls on an ad manager: lifecycle hooks, the player listener to attach, ad
 * queries, typed seeks, and ad count and URL lookups.
 */
package jp.co.welnono.ulizaplayer.ads.admanager;

import jp.co.welnono.ulizaplayer.media.IPlayerControlListener;

public interface AdManagerInterface {
	public abstract void stopContent();
    public abstract void pause();
    public abstract void resume();
    public abstract IPlayerControlListener getPlayerEventListener();
    public abstract void queryAd();
    public abstract int getAdCount();
    public abstract void seekContent(int position, int type);
    public abstract String getAdUrl();
}
