/*
 * Lays out and paints subtitle cues over the view. setCues stores the list, with null becoming an
 * empty list, and the style setters change two shared paints; each of these ends in invalidate so
 * onDraw runs again. onDraw walks the cues from last to first and wraps each cue's text in a
 * StaticLayout whose width is a fraction of the view. It picks a top-left corner from the cue's
 * region, from its line and position settings, or from a running bottom edge. It then clamps that
 * corner into the view and paints a translucent box behind each line before the text.
 */
package jp.co.welnono.ulizaplayer.subtitle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welnono.ulizaplayer.subtitle.webvtt.WebVttCue;
import jp.co.welnono.ulizaplayer.subtitle.webvtt.WebVttRegion;

/**
 * Draws the cues it is given over the video. Cues without settings are stacked at the bottom,
 * centred; WebVTT cues are placed by their region or their line, position and size settings.
 */
public class SubtitleLayout extends View {

    private static final int DEFAULT_TEXT_SIZE_SP = 14;
    /**
     * Matched against the color with all spaces removed; groups 1 to 3 are the channels and the
     * optional group 4 is an alpha from 0 to 1.
     */
    private static final Pattern RGB_PATTERN = Pattern.compile("rgba?\\((\\d+),(\\d+),(\\d+)(?:,([\\d.]+))?\\)");

    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBgPaint = new Paint();
    private List<? extends Cue> mCues = Collections.emptyList();

    public SubtitleLayout(Context context) {
        this(context, null);
    }

    public SubtitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setColor(Color.WHITE);
        mBgPaint.setColor(Color.argb(128, 0, 0, 0));
        setSubtitleTextSize(DEFAULT_TEXT_SIZE_SP);
    }

    public void setCues(List<? extends Cue> cues) {
        mCues = cues == null ? Collections.<Cue>emptyList() : cues;
        invalidate();
    }

    /**
     * CSS color: "#RRGGBB", a color name or "rgb(r,g,b)" / "rgba(r,g,b,a)".
     */
    public void setSubtitleTextColor(String color) {
        mTextPaint.setColor(parseCssColor(color));
        invalidate();
    }

    public void setSubtitleBgColor(String color) {
        mBgPaint.setColor(parseCssColor(color));
        invalidate();
    }

    public void setSubtitleFont(Typeface typeface) {
        mTextPaint.setTypeface(typeface);
        invalidate();
    }

    /**
     * Size in sp.
     */
    public void setSubtitleTextSize(int size) {
        // Converted to pixels with the display's scaled density: 14 sp at a scaled density of 2.0
        // gives a 28 px text size.
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                getResources().getDisplayMetrics()));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        float lineHeight = mTextPaint.getFontSpacing();
        // A quarter of the text size, used both as the side margin of each line's background and
        // as the minimum gap to the left and right edges.
        float pad = mTextPaint.getTextSize() / 4;
        // bottom edge for the next cue stacked from the bottom, last cue lowest
        float bottom = height - lineHeight / 2;
        for (int i = mCues.size() - 1; i >= 0; i--) {
            Cue cue = mCues.get(i);
            WebVttCue vtt = cue instanceof WebVttCue ? (WebVttCue) cue : null;
            WebVttRegion region = vtt == null ? null : vtt.region;
            float fraction = region != null ? region.width
                    : vtt != null && vtt.size != WebVttCue.UNSET ? vtt.size : 0.9f;
            // Example: a 1000 px view with no region or size (fraction 0.9) and pad 7 gives 900 -
            // 14 = 886 px; the floor of 1 keeps the layout width positive on tiny views.
            int boxWidth = Math.max(1, (int) (width * fraction - 2 * pad));
            Layout.Alignment alignment = cue.textAlignment != null ? cue.textAlignment : Layout.Alignment.ALIGN_CENTER;
            StaticLayout layout = new StaticLayout(cue.text, mTextPaint, boxWidth, alignment, 1f, 0f, false);
            int boxHeight = layout.getHeight();

            float left;
            float top;
            if (region != null) {
                // region anchor point placed on the viewport anchor point
                left = width * region.viewportanchorX - boxWidth * region.regionanchorX;
                // The region's height is taken as its lines count times the font spacing, not the
                // height of this cue's layout.
                top = height * region.viewportanchorY - lineHeight * region.lines * region.regionanchorY;
            } else {
                left = vtt != null && vtt.position != WebVttCue.UNSET ? width * vtt.position - boxWidth / 2f
                        : (width - boxWidth) / 2f;
                if (vtt != null && vtt.line != WebVttCue.UNSET) {
                    // Snapped lines count from the top in line heights, and negative ones count
                    // from the bottom: line -1 with 30 px spacing in a 600 px view gives top 570,
                    // which the clamp below pulls up to 600 minus the box height.
                    top = !vtt.snapToLines ? height * vtt.line
                            : vtt.line >= 0 ? vtt.line * lineHeight : height + vtt.line * lineHeight;
                } else {
                    // Cues without a line setting stack upward, each one ending where the one
                    // placed before it began, and the loop's reverse order puts the last cue
                    // lowest.
                    top = bottom - boxHeight;
                    bottom = top;
                }
            }
            // When the box is wider than the view minus both pads, the inner min falls below pad
            // and the outer max wins, so the box starts at pad.
            left = Math.max(pad, Math.min(left, width - boxWidth - pad));
            top = Math.max(0, Math.min(top, height - boxHeight));

            canvas.save();
            canvas.translate(left, top);
            for (int l = 0; l < layout.getLineCount(); l++) {
                canvas.drawRect(layout.getLineLeft(l) - pad, layout.getLineTop(l),
                        layout.getLineRight(l) + pad, layout.getLineBottom(l), mBgPaint);
            }
            layout.draw(canvas);
            canvas.restore();
        }
    }

    private static int parseCssColor(String color) {
        Matcher m = RGB_PATTERN.matcher(color.replace(" ", ""));
        if (!m.matches()) {
            // Anything not in rgb() form, such as hex or a color name, goes to Color.parseColor,
            // which throws IllegalArgumentException for text it does not know.
            return Color.parseColor(color.trim());
        }
        // Alpha is a fraction scaled to 0-255: "rgba(0,0,0,0.5)" gives round(127.5) = 128.
        int alpha = m.group(4) == null ? 255 : Math.round(Float.parseFloat(m.group(4)) * 255);
        return Color.argb(alpha, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
    }
}
