/*
 * Holds 22 marker heights, in pixels from the top of the view, that the user sets by dragging
 * within invisible vertical touch columns. A child DrawView draws them as a line with circles at
 * each column centre. The heights are loaded from DatabaseManager under the key "music" when the
 * view is built, and saved as a comma-separated string on each finger lift and on setMarkerSet.
 */
package extra.chan.audio.extrahz.extend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import extra.chan.audio.extrahz.utils.DatabaseManager;

public class MarkerView extends FrameLayout {
    private Context c;
    public static int barCount = 22;
    public float[] hArr = new float[barCount];

    private DrawView dv;
    private int layoutW = 0;
    private int layoutH = 0;
    private boolean isLockMarker;

    public MarkerView(Context c, int W, int H) {
        super(c);
        isLockMarker = true;
        this.c = c;
        this.layoutW = W;
        this.layoutH = H;

        DatabaseManager db = new DatabaseManager(this.c);

        try {
            // Stored values fill hArr from index 0; missing entries stay 0, and a longer list
            // throws at index 22, leaving the entries already read.
            String[] sp = db.selectMarker("music").split(",");
            for (int i = 0; i < sp.length; i ++) {
                hArr[i] = Float.parseFloat(sp[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();

        FrameLayout.LayoutParams lp_marker = new FrameLayout.LayoutParams(W, H);
        dv = new DrawView(this.c, W, H);
        this.addView(dv, lp_marker);

        int baseW = W / barCount;
        int trackW = 0;
        for (int i = 0; i < barCount; i ++) {
            // Columns are W/22 wide and the last absorbs the remainder, e.g. W=1800 gives 81 each
            // and 99 for the last; each column's tag is its marker index.
            FrameLayout.LayoutParams lp_bar = new FrameLayout.LayoutParams(i == barCount - 1 ? W - trackW : baseW, H);
            View bar = new View(this.c);
            bar.setX(trackW);
            bar.setTag(i);
            bar.setLongClickable(true);
            bar.setOnTouchListener(onTouch_bar);
            this.addView(bar, lp_bar);

            trackW += baseW;
        }
    }

    public void saveMarker() {
        DatabaseManager db = new DatabaseManager(c);
        try {
            String vStr = "";
            for (int i = 0; i < hArr.length; i ++) {
                if (i > 0) {
                    vStr += ",";
                }
                vStr += hArr[i];
            }
            db.updateMarker("music", vStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();
    }

    public void setLockMarker(boolean p) {
        isLockMarker = p;
    }

    public boolean isMarkerLocked() {
        return isLockMarker;
    }

    /**
     * The string must hold at least hArr.length numbers; otherwise parsing stops partway, leaving
     * earlier entries changed, and nothing is saved or redrawn.
     */
    public void setMarkerSet(String set) {
        try {
            if (dv != null) {
                String[] sp = set.split(",");
                for (int i = 0; i < hArr.length; i ++) {
                    hArr[i] = Float.parseFloat(sp[i]);
                }
                saveMarker();
                dv.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class DrawView extends View {
        private Paint paint = new Paint();
        private Paint paintCircle = new Paint();
        private Paint paintCircleEdge = new Paint();
        private int W;
        private int H;
        public DrawView(Context c, int W, int H) {
            super(c);
            this.W = W;
            this.H = H;

            paintCircle.setColor(0xffff8000);
            paintCircle.setStyle(Paint.Style.FILL);

            paintCircleEdge.setColor(0xffffffff);
            paintCircleEdge.setStrokeWidth(5);
            paintCircleEdge.setStyle(Paint.Style.STROKE);
            paintCircleEdge.setAntiAlias(true);

            paint.setColor(0xffeeeeff);
            paint.setStrokeWidth(4);
        }
        @Override
        public void onDraw(Canvas canvas) {
            float baseW = (float) W / hArr.length;
            int prevPos = 0;

            for (int i = 0; i < hArr.length; i ++) {
                if (i == 0) {
                    // The line runs flat from x=0 to the first centre, joins each pair of centres
                    // at baseW*(i+0.5), and runs flat from the last centre to W.
                    canvas.drawLine(prevPos, hArr[i], (int) (baseW * 0.5), hArr[i], paint);
                    prevPos = (int) (baseW * 0.5);
                } else {
                    canvas.drawLine(prevPos, hArr[i - 1], (int) (baseW * (i + 0.5)), hArr[i], paint);
                    prevPos = (int) (baseW * (i + 0.5));
                }
            }

            canvas.drawLine(prevPos, hArr[hArr.length - 1], W, hArr[hArr.length - 1], paint);

            for (int i = 0; i < hArr.length; i ++) {
                int nextPos = (int) (i == 0 ? baseW * 0.5 : baseW * (i + 0.5));

                // A filled dot of radius 5 with a stroked white ring of radius 6 marks each point.
                canvas.drawCircle(nextPos, hArr[i], 5, paintCircle);
                canvas.drawCircle(nextPos, hArr[i], 6, paintCircleEdge);
            }
        }
    }

    private OnTouchListener onTouch_bar = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    int cnt = (Integer) v.getTag();

                    float moveY = event.getY();
                    if (moveY < 0) {
                        moveY = 0;
                    }
                    // The touch y is local to the column, so clamping to [0, layoutH] keeps the
                    // point inside the overlay.
                    if (moveY > layoutH) {
                        moveY = layoutH;
                    }
                    hArr[cnt] = moveY;

                    dv.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                saveMarker();
            }
            // Returning false lets the view's own touch handling run; because the column is
            // long-clickable, that handling takes the gesture, so MOVE and UP events keep
            // arriving.
            return false;
        }
    };
}
