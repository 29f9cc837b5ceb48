/*
 * Builds a spectrum-style bar chart: a fixed column of row labels on the left and, to its right, a
 * clipping frame whose content is twice as wide as the visible area. That content stacks the bar
 * graph, a grid of lines and a MarkerView overlay, with a strip of column labels along the bottom.
 * genLayout creates the views once, setWScale must be called before any column labels or vertical
 * grid lines exist, and setBarData pushes each new set of values. A transparent view on top,
 * present only while markers are locked, turns horizontal drags into scrolling of the content and
 * the bottom strip together.
 */
package extra.chan.audio.extrahz.extend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import extra.chan.audio.extrahz.abstracts.ExLabel;
import extra.chan.audio.extrahz.abstracts.ExLine;
import extra.chan.audio.extrahz.utils.ResolutionHandler;

public class BarChartView extends FrameLayout {
    private BarsView bView;
    private FrameLayout scrollFrame;
    private MarkerView f_marker;
    private FrameLayout f_middle;
    private View bottom_touch;
    private LinearLayout ll_bottom;

    /**
     * Column labels start empty and are set by setWScale; row labels come from the constructor and
     * fix the row count.
     */
    private String[] wScaleArr;
    private String[] hScaleArr;
    private int W = 0;
    private int H = 0;
    /**
     * Width of the scrollable content, twice the visible middle width; it is the basis for bar,
     * grid, marker and bottom-label widths.
     */
    private int middleW = 0;
    private int bottomW = 0;
    private int lastbottomW = 0;
    private int leftW = 0;
    private int leftH = 0;
    /**
     * Height of the last row label, which also serves as the height of the bottom label strip.
     */
    private int lastLeftH = 0;
    private DrawView dv = null;

    private Context c;

    public BarChartView(Context c, int W, int H, String[] hScaleArr) {
        super(c);
        this.c = c;
        this.W = W;
        this.H = H;
        this.wScaleArr = new String[]{};
        this.hScaleArr = hScaleArr;
        this.setBackgroundColor(0xff333333);

        this.genLayout();
    }

    private void genLayout() {
        try {
            leftW = 0;
            lastLeftH = 0;
            FrameLayout.LayoutParams lp_f_left = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, H);
            LinearLayout ll_left_container = new LinearLayout(c);
            ll_left_container.setOrientation(LinearLayout.VERTICAL);
            int gap = ResolutionHandler.getPaddingW() / 4;

            // Splits H evenly over the labels and gives the rounding remainder to the last one,
            // e.g. H=500 with 6 labels gives leftH=83 and lastLeftH=500-83*5=85.
            leftH = H / hScaleArr.length;
            lastLeftH = H - leftH * (hScaleArr.length - 1);
            for (int i = 0; i < hScaleArr.length; i++) {
                ExLabel tv_left = new ExLabel(c, hScaleArr[i]);

                tv_left.setPadding(0, gap, gap, gap / 2);
                tv_left.setColor(0xffffffff, 0x00000000);
                // Every label except the last is aligned bottom-right to sit against its grid
                // line; the last one sits beside the bottom strip, so it is centred on a darker
                // background.
                if (i < hScaleArr.length - 1) {
                    tv_left.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                } else {
                    tv_left.setGravity(Gravity.CENTER);
                    tv_left.setBackgroundColor(0xff404040);
                }

                // Width is measured once, from the last label's text plus two gaps, and applied to
                // every label, so the last string should be the widest.
                if (i == 0) {
                    Rect bounds = new Rect();
                    TextPaint textPaint = tv_left.getPaint();
                    textPaint.getTextBounds(hScaleArr[hScaleArr.length - 1], 0, hScaleArr[hScaleArr.length - 1].length(), bounds);

                    leftW = bounds.width() + gap * 2;
                }
                // Upper labels are one pixel shorter than leftH, and each is followed by a
                // separator line.
                ll_left_container.addView(tv_left, new LinearLayout.LayoutParams(leftW, i == hScaleArr.length - 1 ? lastLeftH : leftH - 1));

                ExLine line = new ExLine(c);
                line.setBackgroundColor(0xff666666);
                ll_left_container.addView(line);
            }

            lp_f_left.width = leftW;

            // Example: W=1000 and leftW=100 give a visible width of 900 and content 1800 wide; the
            // plot height excludes the bottom strip.
            int middleVW = W - leftW;
            middleW = middleVW * 2;
            int middleH = H - lastLeftH;

            FrameLayout.LayoutParams lp_scrollFrame = new FrameLayout.LayoutParams(middleVW, H);
            scrollFrame = new FrameLayout(c);
            scrollFrame.setX(leftW);

            FrameLayout.LayoutParams lp_scrollLayout = new FrameLayout.LayoutParams(middleW, middleH);
            f_middle = new FrameLayout(c);
            FrameLayout.LayoutParams lp_bView = new FrameLayout.LayoutParams(middleW, middleH);
            bView = new BarsView(c, middleW, H - lastLeftH);
            f_middle.addView(bView, lp_bView);

            FrameLayout.LayoutParams lp_dv = new FrameLayout.LayoutParams(middleW, middleH);
            // An empty column count means no vertical lines are drawn until setWScale runs;
            // hScaleArr.length-2 horizontal lines split the plot into one band per upper label.
            dv = new DrawView(c, middleW, middleH, wScaleArr.length, hScaleArr.length - 2);
            f_middle.addView(dv, lp_dv);

            // The marker overlay starts one row down, so marker points can't be dragged into the
            // top row.
            FrameLayout.LayoutParams lp_marker = new FrameLayout.LayoutParams(middleW, middleH - leftH);
            lp_marker.topMargin = leftH;
            f_marker = new MarkerView(c, middleW, middleH - leftH);
            f_middle.addView(f_marker, lp_marker);

            scrollFrame.addView(f_middle, lp_scrollLayout);

            FrameLayout.LayoutParams lp_bottom = new FrameLayout.LayoutParams(middleW, lastLeftH);
            ll_bottom = new LinearLayout(c);
            ll_bottom.setBackgroundColor(0xff282828);
            ll_bottom.setOrientation(LinearLayout.HORIZONTAL);
            // The label strip sits below the plot inside the scrolling frame and is moved with the
            // content by the drag handler.
            ll_bottom.setY(H - lastLeftH);
            scrollFrame.addView(ll_bottom, lp_bottom);

            this.addView(ll_left_container, lp_f_left);
            this.addView(scrollFrame, lp_scrollFrame);

            // Added last so it lies above the markers and takes every touch over the chart area
            // while present.
            FrameLayout.LayoutParams lp_bottom_touch = new FrameLayout.LayoutParams(middleW, H);
            lp_bottom_touch.leftMargin = leftW;
            bottom_touch = new View(c);
            bottom_touch.setLongClickable(true);
            bottom_touch.setOnTouchListener(onTouch_bottom);
            bottom_touch.setLayoutParams(lp_bottom_touch);
            this.addView(bottom_touch);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scrolls content horizontally; prevX holds the previous event's x so each MOVE shifts by the
     * finger's delta.
     */
    private OnTouchListener onTouch_bottom = new OnTouchListener() {
        private float prevX = 0;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Scrolling happens while markers are locked, or when the touch is at or below the
            // plot, i.e. on the bottom strip.
            if (f_marker.isMarkerLocked() || event.getY() >= f_middle.getLayoutParams().height) {
                if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() == MotionEvent.ACTION_MOVE) {
                    float nextx = f_middle.getX() + (event.getX() - prevX);

                    if (nextx > 0) {
                        nextx = 0;
                    }
                    // Clamps x to [visible width - content width, 0]; with 900 and 1800 that is
                    // [-900, 0], so neither edge of the content can leave the frame.
                    if (nextx < scrollFrame.getLayoutParams().width - f_middle.getLayoutParams().width) {
                        nextx = scrollFrame.getLayoutParams().width - f_middle.getLayoutParams().width;
                    }

                    f_middle.setX(nextx);
                    ll_bottom.setX(nextx);
                }

                // Updated on DOWN as well, so the first MOVE measures from the touch-down point.
                prevX = event.getX();

                return true;
            }

            return true;
        }
    };

    /**
     * Values are read as fractions of the plot height: 1 reaches the top and 0 draws nothing.
     */
    public void setBarData(float[] barData) {
        bView.setData(barData);
    }

    /**
     * Draws one bar per value with a translucent peak-hold bar behind it; bars take 90% of their
     * slot to leave a gap.
     */
    public class BarsView extends View {
        private Paint paint = new Paint();
        private Paint paint2 = new Paint();
        private float[] dataArr = new float[0];
        private float[] dataMaxArr = new float[0];
        private int[] maxHitArr = new int[0];
        private int W;
        private int H;
        public BarsView(Context c, int W, int H) {
            super(c);
            this.W = W;
            this.H = H;
            paint.setColor(0xff00b4ff);
            paint2.setColor(0x66ffffff);
        }

        @Override
        public void onDraw(Canvas canvas) {
            float bW = (float) W / dataArr.length;
            // Hue runs from 0 for the first bar to just under 0.7 for the last, giving a
            // red-to-blue spread across the bars.
            float hueStep = 0.7f / dataArr.length;

            for (int i = 0; i < dataArr.length; i ++) {
                paint.setColor(HSBtoRGB(hueStep * i, 1.0f, 1.0f));
                canvas.drawRect((bW * i),
                        H * (1 - this.dataMaxArr[i]),
                        (bW * (i + 0.9f)),
                        H,
                        paint2);
                canvas.drawRect((bW * i),
                        H * (1 - this.dataArr[i]),
                        (bW * (i + 0.9f)),
                        H,
                        paint);
            }
        }
        /**
         * Keeps the caller's array by reference; peak and counter arrays only grow, so existing
         * peaks survive when the bar count stays the same.
         */
        public void setData(float[] arr) {
            dataArr = arr;

            if (dataMaxArr.length < dataArr.length) {
                dataMaxArr = new float[dataArr.length];
            }
            if (maxHitArr.length < dataArr.length) {
                maxHitArr = new int[dataArr.length];
            }

            // A new value at or above the peak raises it and restarts the hold count; after 100
            // lower updates the peak moves 5% of the gap toward the value on each call, e.g. peak
            // 0.8 and value 0.4 give 0.78.
            for (int i = 0; i < dataArr.length; i ++) {
                if (dataArr[i] >= dataMaxArr[i]) {
                    dataMaxArr[i] = dataArr[i];
                    maxHitArr[i] = 0;
                } else if (maxHitArr[i] == 100){
                    float nextSpace = dataArr[i] - dataMaxArr[i];
                    dataMaxArr[i] += 0.05f * nextSpace;
                } else {
                    maxHitArr[i] += 1;
                }
            }
            invalidate();
        }
        /**
         * Converts hue, saturation and brightness (each 0..1) to an opaque ARGB int; the whole
         * part of h is discarded, so hue wraps around.
         */
        public int HSBtoRGB(float h, float s, float v) {
            int r = 0, g = 0, b = 0;
            if (s == 0) {
                r = g = b = (int) (v * 255.0f + 0.5f);
            } else {
                // The hue is scaled into six sectors, and the sector picks which channel is full,
                // low, rising or falling; e.g. h=0.35 becomes 2.1, sector 2, giving r=0, g=255,
                // b≈26.
                h = (h - (float) Math.floor(h)) * 6.0f;
                float fraction = h - (float) Math.floor(h);
                float low = v * (1.0f - s);
                float falling = v * (1.0f - s * fraction);
                float rising = v * (1.0f - s * (1.0f - fraction));
                switch ((int) h) {
                    case 0:
                        r = (int) (v * 255.0f + 0.5f);
                        g = (int) (rising * 255.0f + 0.5f);
                        b = (int) (low * 255.0f + 0.5f);
                        break;
                    case 1:
                        r = (int) (falling * 255.0f + 0.5f);
                        g = (int) (v * 255.0f + 0.5f);
                        b = (int) (low * 255.0f + 0.5f);
                        break;
                    case 2:
                        r = (int) (low * 255.0f + 0.5f);
                        g = (int) (v * 255.0f + 0.5f);
                        b = (int) (rising * 255.0f + 0.5f);
                        break;
                    case 3:
                        r = (int) (low * 255.0f + 0.5f);
                        g = (int) (falling * 255.0f + 0.5f);
                        b = (int) (v * 255.0f + 0.5f);
                        break;
                    case 4:
                        r = (int) (rising * 255.0f + 0.5f);
                        g = (int) (low * 255.0f + 0.5f);
                        b = (int) (v * 255.0f + 0.5f);
                        break;
                    case 5:
                        r = (int) (v * 255.0f + 0.5f);
                        g = (int) (low * 255.0f + 0.5f);
                        b = (int) (falling * 255.0f + 0.5f);
                        break;
                }
            }
            return 0xff000000 | (r << 16) | (g << 8) | (b << 0);
        }
    }

    /**
     * Draws the grid: two vertical lines per column, at its centre and its right edge, and hNum
     * horizontal lines at equal spacing.
     */
    public class DrawView extends View {
        private Paint paintH = new Paint();
        private Paint paintV = new Paint();
        private int W;
        private int H;
        private int wNum;
        private int hNum;
        public DrawView(Context c, int W, int H, int wNum, int hNum) {
            super(c);
            this.W = W;
            this.H = H;
            this.wNum = wNum;
            this.hNum = hNum;

            paintH.setColor(0xff666666);
            paintH.setStrokeWidth(1);

            paintV.setColor(0xff666666);
            paintV.setStrokeWidth(1);
        }
        public void setWNum(int wNum) {
            this.wNum = wNum;
        }
        public void setHNum(int hNum) {
            this.hNum = hNum;
        }
        @Override
        public void onDraw(Canvas canvas) {
            // With wNum=0 this division gives infinity, but the column loop then runs no
            // iterations.
            int baseW = (int) ((float) W / wNum);
            int baseH = (int) ((float) H / (hNum + 1));

            for (int i = 0; i < wNum; i ++) {
                int nextPos = baseW * (i + 1);
                canvas.drawLine(nextPos - (int) (baseW * 0.5), 0, nextPos - (int) (baseW * 0.5), H, paintV);
                canvas.drawLine(nextPos, 0, nextPos, H, paintV);
            }

            for (int i = 0; i < hNum; i ++) {
                int nextPos = baseH * (i + 1);
                canvas.drawLine(0, nextPos, W, nextPos, paintH);
            }
        }
    }

    public void noiseReduction() {
    }

    /**
     * Needs at least one label, because the label count divides middleW; the last label takes the
     * rounding remainder, e.g. 1800 over 7 gives 257 each and 258 for the last.
     */
    public void setWScale(String[] wScale) {
        wScaleArr = wScale;

        ll_bottom.removeAllViews();
        int gap = ResolutionHandler.getPaddingW() / 4;
        bottomW = middleW / wScaleArr.length;
        lastbottomW = middleW - (bottomW * (wScaleArr.length - 1));

        for (int i = 0; i < wScaleArr.length; i ++) {
            ExLine line = new ExLine(c);
            line.setBackgroundColor(0xff666666);
            ll_bottom.addView(line);
            // addView without parameters gives the line default LinearLayout parameters, so the
            // cast holds and the line can be set to one pixel wide, full height.
            LinearLayout.LayoutParams lp_line = (LinearLayout.LayoutParams) line.getLayoutParams();
            lp_line.width = 1;
            lp_line.height = LinearLayout.LayoutParams.MATCH_PARENT;

            ExLabel tv_bottom = new ExLabel(c, wScaleArr[i]);

            tv_bottom.setPadding(gap, gap, gap, 0);
            tv_bottom.setColor(0xffffffff, 0x00000000);
            tv_bottom.setGravity(Gravity.LEFT);

            // Each label is one pixel narrower than its slot to make room for the separator line
            // before it.
            LinearLayout.LayoutParams lp_bottom = new LinearLayout.LayoutParams(i == wScaleArr.length - 1 ? lastbottomW : bottomW - 1, lastLeftH);
            ll_bottom.addView(tv_bottom, lp_bottom);
        }

        // Keeps the grid's vertical lines in step with the new column count.
        if (dv != null) {
            dv.setWNum(wScaleArr.length);
            dv.invalidate();
        }
    }

    public int getLeftW() {
        return leftW;
    }

    public int getLeftH() {
        return leftH;
    }

    public int getBottomH() {
        return lastLeftH;
    }

    /**
     * Returns marker heights joined by commas in Float.toString form, or an empty string if
     * anything fails.
     */
    public String getMarkerSet() {
        try {
            if (f_marker != null) {
                String retStr = "";

                for (int i = 0; i < f_marker.hArr.length; i ++) {
                    if (i > 0) {
                        retStr += ",";
                    }
                    retStr += f_marker.hArr[i];
                }

                return retStr;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public void setMarkerSet(String markerStr) {
        try {
            if (f_marker != null) {
                f_marker.setMarkerSet(markerStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Locking attaches the drag overlay so touches scroll the chart; unlocking removes it so
     * touches reach the marker bars.
     */
    public void setLockMarker(boolean p) {
        f_marker.setLockMarker(p);
        if (p) {
            if (bottom_touch.getParent() == null) {
                addView(bottom_touch);
            }
        } else {
            if (bottom_touch.getParent() != null) {
                removeView(bottom_touch);
            }
        }
    }
}
