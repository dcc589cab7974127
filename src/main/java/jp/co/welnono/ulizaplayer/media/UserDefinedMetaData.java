/*
 * Carries one of two kinds of metadata, chosen by constructor: a list of URLs with a play position
 * for LIVEMIDROLL, or a single cue-tone string for CUETONE. Fields belonging to the other kind
 * stay null, or 0 for the position.
 */
package jp.co.welnono.ulizaplayer.media;

import java.util.List;

public class UserDefinedMetaData {
    private List<String> urls;
    private int playPosition = 0;
    private String cuetoneStr;
    private MetaDataType metaDataType;

    public enum MetaDataType{
        LIVEMIDROLL,
        CUETONE;
    }

    public UserDefinedMetaData(List<String> urls, int playPosition) {
        this.urls = urls;
        this.playPosition = playPosition;
        metaDataType = MetaDataType.LIVEMIDROLL;
    }

    public UserDefinedMetaData(String cuetoneStr) {
        this.cuetoneStr = cuetoneStr;
        metaDataType = MetaDataType.CUETONE;
    }

    public List<String> getUrls(){
        return urls;
    }

    public int getPlayPosition(){
        return playPosition;
    }

    public String getCuetoneStr() {
        return cuetoneStr;
    }

    public MetaDataType getMetaDataType() {
        return metaDataType;
    }

}
