/*
 * Builds a centered, vertically scrolling popup whose body is one table row holding a left and a
 * right vertical column, and reports short taps on the area around that body as a shadow click.
 * The views nest as this layout, a ScrollView, an inner frame sized by screen orientation, a
 * TableLayout with its first column stretched, and the row with the two columns. Callers fill the
 * columns through the add and get methods, and must call setListener before taps are reported.
 */
package extra.chan.audio.extrahz.extend;

import android.content.Context;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import extra.chan.audio.extrahz.utils.ResolutionHandler;

public class PopupView extends FrameLayout {
    /**
     * Fired for a short tap on any of the three views that setListener watches.
     */
    public interface Listener {
        public void onClick_shadow();
    }

    private Context context;
    private ScrollView scrollView;
    private TableLayout outerContent;
    private LinearLayout content;
    private LinearLayout content_right;
    private int paddingH, paddingW;
    private Listener listener;

    private FrameLayout frame;

    private int framePadding;
    /**
     * In portrait the parentWidth argument is ignored: the frame takes getWByPercentage(0.9f) as
     * its width and getWByPercentage(0.05f) as its top and bottom margin. In landscape the margin
     * is getHByPercentage(0.1f), and a positive parentWidth is capped at the viewport width minus
     * two margins. With a viewport of 2000 and a margin of 100, a request of 1900 becomes 1800
     * while 1500 is kept. A parentWidth of zero or less lets the frame wrap its content.
     */
    public PopupView(Context context, int parentWidth) {
        super(context);
        this.context = context;

        paddingH = ResolutionHandler.getPaddingH();
        paddingW = ResolutionHandler.getPaddingW();
        framePadding = 0;
        if(!ResolutionHandler.islandscape()) {
            framePadding = ResolutionHandler.getWByPercentage(0.05f);
            parentWidth = ResolutionHandler.getWByPercentage(0.9f);
        }
        else {
            framePadding = ResolutionHandler.getHByPercentage(0.1f);
            if(parentWidth > 0 && ResolutionHandler.getViewPortW()-(framePadding*2) <= parentWidth)
                parentWidth = ResolutionHandler.getViewPortW()-(framePadding*2);
        }

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        scrollView = new ScrollView(this.context);
        LayoutParams params_scrollView = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params_scrollView.gravity = Gravity.CENTER_HORIZONTAL;

        frame = new FrameLayout(this.context);
        LayoutParams params_frame = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params_frame.gravity = Gravity.CENTER_HORIZONTAL;
        if(parentWidth > 0) {
            params_frame.width = parentWidth;
        }
        params_frame.topMargin = framePadding;
        params_frame.bottomMargin = framePadding;

        outerContent = new TableLayout(this.context);
        outerContent.setColumnStretchable(0, true);
        // The empty listener makes the table clickable, so taps on the content are consumed there
        // and do not reach the shadow listener on the frame and scroll view.
        outerContent.setOnClickListener(new OnClickListener() { public void onClick(View view) {} });


        TableRow row = new TableRow(this.context);

        content = new LinearLayout(this.context);
        content.setOrientation(LinearLayout.VERTICAL);
        row.addView(content);


        content_right = new LinearLayout(this.context);
        content_right.setOrientation(LinearLayout.VERTICAL);
        // The listeners make the right column consume its own touches. The touch listener returns
        // false, so the column's normal click and long-press handling still runs.
        content_right.setOnClickListener(new OnClickListener() { public void onClick(View view) {} });
        content_right.setLongClickable(true);
        content_right.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) { return false; } });
        row.addView(content_right);

        outerContent.addView(row);
        frame.addView(outerContent, params_frame);

        scrollView.addView(frame, params_scrollView);

        this.addView(scrollView,params);
    }
    /**
     * Installs one shared touch listener on the scroll view, the frame and this layout. Each is
     * marked long-clickable, so it keeps receiving the gesture from ACTION_DOWN through ACTION_UP.
     * With a null listener the touch listeners stay installed but ignore every event.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
        this.scrollView.setLongClickable(true);
        this.scrollView.setOnTouchListener(this.onTouch_shadow);
        this.frame.setLongClickable(true);
        this.frame.setOnTouchListener(this.onTouch_shadow);
        this.setLongClickable(true);
        this.setOnTouchListener(this.onTouch_shadow);
    }
    // Treats a touch that ends near where it started as a click on the shadow area
    private OnTouchListener onTouch_shadow = new OnTouchListener() {
        // Shared by all three views and replaced on every ACTION_DOWN. Coordinates are relative to
        // whichever view received the event.
        PointF prev_pt;
        public boolean onTouch(View view, MotionEvent event) {
            if(listener != null) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    prev_pt = new PointF(event.getX(), event.getY());
                }
                else if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(prev_pt != null) {
                        // Both axes must move less than 20 pixels. A touch down at (100,200) and
                        // up at (115,190) counts as a tap, while an up at (130,200) moves 30 in x
                        // and does not.
                        if(Math.abs(event.getX() - prev_pt.x) < 20
                                && Math.abs(event.getY() - prev_pt.y) < 20) {
                            PopupView.this.listener.onClick_shadow();
                        }
                    }
                }
            }
            // Returning false leaves the event to the view's own handling, so scrolling and long
            // presses keep working.
            return false;
        }
    };
    private OnClickListener onClick_shadow = new OnClickListener() { public void onClick(View v) {
        if(listener != null) listener.onClick_shadow();
    }};

    public int getFramePadding(){ return framePadding; }
    public int getPaddingH() { return paddingH; }
    public int getPaddingW() { return paddingW; }

    /**
     * The getters return the live child views, so anything added to them directly appears in the
     * popup.
     */
    public LinearLayout getContent() {
        return this.content;
    }
    public LinearLayout getRightContent() {
        return this.content_right;
    }
    public TableLayout getOuterContent() { return this.outerContent; }
    public FrameLayout getFrame() {
        return this.frame;
    }
    public int getScrollTop() {
        return this.scrollView.getScrollY();
    }
    public void addLinearLayout(LinearLayout linearLayout) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        content.addView(linearLayout, params);
    }
    /**
     * Items fill the left column's width and stack top to bottom in call order.
     */
    public void addItem(View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        content.addView(view, params);
    }
    public void removeAllItem() {
        content.removeAllViews();
        content_right.removeAllViews();
    }
    public void removeRightItem() {
        content_right.removeAllViews();
    }

    public void addItemToRight(View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        content_right.addView(view, params);
    }
    /**
     * Unlike addItemToRight, this keeps the view's own layout params if it has any.
     */
    public void addViewToRight(View view) {
        content_right.addView(view);
    }
    public void scrollTo(int y) {
        this.scrollView.setScrollY(y);
    }
}
