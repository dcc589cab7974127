/*
 * Holds the layout settings of one WebVTT region (id, line count, width, a region anchor, a
 * viewport anchor and a scroll mode) in final fields that are set once by the constructor. The
 * nested Builder gathers the same values through setters and starts from defaults: 3 lines, scroll
 * NONE, zero for each float and a null id. WebVttRegionParser fills one Builder for each call of
 * parseRegions and then calls build to make the region.
 */
package jp.co.welnono.ulizaplayer.subtitle.webvtt;

public class WebVttRegion {
    public final int lines;
    public final float width;
    public final String id;

    /**
     * 字幕表示領域の左上のアンカー位置(X)
     */
    public final float regionanchorX;
    /**
     * 字幕表示領域の左上のアンカー位置(Y)
     */
    public final float regionanchorY;

    /**
     * ビューポートの左上からregionanchorXまでの距離の比率
     */
    public final float viewportanchorX;
    /**
     * ビューポートにおけるregionanchorYのアンカー位置
     */
    public final float viewportanchorY;

    /**
     * 1行の文字列のスクロール方法
     */
    public final Scroll scroll;

    /**
     * {@link WebVttRegion}を新しく作成する
     */
    public WebVttRegion(String id, int lines, float width, float regionanchorX, float regionanchorY, float viewportanchorX, float viewportanchorY, Scroll scroll) {
        // The parameters come in the order id, lines, width, region anchor X/Y, viewport anchor
        // X/Y, scroll, and Builder.build passes them in that same order; swapping two of the float
        // arguments would still compile, so keep both in step.
        this.lines = lines;
        this.width = width;
        this.id = id;
        this.regionanchorX = regionanchorX;
        this.regionanchorY = regionanchorY;
        this.viewportanchorX = viewportanchorX;
        this.viewportanchorY = viewportanchorY;
        this.scroll = scroll;
    }

    /**
     * 1行の文字列のスクロール方法
     */
    public enum Scroll {
        /** スクロールなし */
        NONE,
        /** 下に出現しスクロールアップする */
        UP
    }

    /**
     * A mutable collector with no validation, so a value that is never set keeps its field
     * default; the setters return void and cannot be chained.
     */
    public static class Builder {

        /**
         * Used when no lines setting is read, so a region block without one reports 3 lines.
         */
        private static final int DEFAULT_LINE_NUMBER = 3;

        private String id;
        private int lines = DEFAULT_LINE_NUMBER;
       /**
        * Holds whatever WebVttParserUtil.parsePercentage returned for the width setting, and stays
        * 0 if none was given.
        */
       private float width;

        private float regionanchorX;
        private float regionanchorY;
        public void setRegionanchorX(float anchorX) {
            this.regionanchorX = anchorX;
        }
        public void setRegionanchorY(float anchorY) {
            this.regionanchorY = anchorY;
        }

        private float viewportanchorX;
        private float viewportanchorY;

        public void setViewportanchorX(float anchorX) {
            this.viewportanchorX = anchorX;
        }
        public void setViewportanchorY(float anchorY) {
            this.viewportanchorY = anchorY;
        }


        /**
         * The parser sets this only to UP, so every other scroll value leaves NONE.
         */
        private Scroll scroll = Scroll.NONE;

        public void setId(String id) {
            this.id = id;
        }


        public void setWidth(float width) {
            this.width = width;
        }

        public void setLine(int lines) {
            this.lines = lines;
        }


        public void setScroll(Scroll webVttRegionScroll) {
            this.scroll = webVttRegionScroll;
        }

        /**
         * Reads the current values without clearing them, so a reused builder would carry earlier
         * settings into the next region.
         */
        public WebVttRegion build() {
            return new WebVttRegion(
                    id,
                    lines,
                    width,
                    regionanchorX,
                    regionanchorY,
                    viewportanchorX,
                    viewportanchorY,
                    scroll
            );
        }
    }
}
