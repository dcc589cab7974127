package jp.co.welnono.ulizaplayer.sidemenu;

/**
 * An entry of the side menu.
 */
public interface SidemenuItemInterface {
    String getDisplayName();

    String getThumbnailAlias();

    String getTitle();

    String getUrl();
}
