package jp.co.welnono.ulizaplayer.subtitle.webvtt;

import android.text.Layout;

import jp.co.welnono.ulizaplayer.subtitle.Cue;

/**
 * A cue of a WebVTT file: its text, its time span in milliseconds and its cue settings.
 */
public class WebVttCue extends Cue {

    /**
     * Value of line, position and size when the cue does not set them.
     */
    public static final float UNSET = -Float.MAX_VALUE;

    public final long startTime;
    public final long endTime;
    /**
     * A line number when snapToLines (negative counts from the bottom), otherwise a fraction of
     * the height.
     */
    public final float line;
    public final boolean snapToLines;
    /**
     * Fraction of the width where the cue box is centred.
     */
    public final float position;
    /**
     * Fraction of the width taken by the cue box.
     */
    public final float size;
    /**
     * Region named by the cue, or null.
     */
    public final WebVttRegion region;

    public WebVttCue(long startTime, long endTime, CharSequence text, Layout.Alignment textAlignment,
                     float line, boolean snapToLines, float position, float size, WebVttRegion region) {
        super(0, text, textAlignment);
        this.startTime = startTime;
        this.endTime = endTime;
        this.line = line;
        this.snapToLines = snapToLines;
        this.position = position;
        this.size = size;
        this.region = region;
    }

    public static class Builder {
        private long startTime;
        private long endTime;
        private CharSequence text;
        private Layout.Alignment textAlignment;
        private float line;
        private boolean snapToLines;
        private float position;
        private float size;
        private WebVttRegion region;

        public Builder() {
            reset();
        }

        public Builder reset() {
            startTime = 0;
            endTime = 0;
            text = "";
            textAlignment = null;
            line = UNSET;
            snapToLines = true;
            position = UNSET;
            size = UNSET;
            region = null;
            return this;
        }

        public WebVttCue build() {
            return new WebVttCue(startTime, endTime, text, textAlignment, line, snapToLines, position, size, region);
        }

        public Builder setStartTime(long time) {
            startTime = time;
            return this;
        }

        public Builder setEndTime(long time) {
            endTime = time;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setTextAlignment(Layout.Alignment alignment) {
            textAlignment = alignment;
            return this;
        }

        public Builder setLine(float line, boolean snapToLines) {
            this.line = line;
            this.snapToLines = snapToLines;
            return this;
        }

        public Builder setPosition(float position) {
            this.position = position;
            return this;
        }

        public Builder setSize(float size) {
            this.size = size;
            return this;
        }

        public Builder setRegion(WebVttRegion region) {
            this.region = region;
            return this;
        }
    }
}
