package extra.chan.audio.extrahz.abstracts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import extra.chan.audio.extrahz.utils.ResolutionHandler;
import extra.chan.audio.extrahz.utils.Theme;

/**
 * Title bar built as a one-row table: a stretching ExLabel, then up to two ExIconButtons on the
 * right; setShowBtn and setMaxWidth work on these parts after construction.
 */
public class ExTitle extends TableLayout {

    private Context context;

    /**
     * Slot 0 holds the first button and slot 1 the second; a slot stays null when its icon is 0 or
     * its listener is null.
     */
    private TextView[] tvArr;

    private ExLabel el;
    private ExIconButton btn = null;
    private ExIconButton btn2 = null;

    public static int BTN_CROSS = ExIconButton.BTN_CROSS;
    public static int BTN_ADD = ExIconButton.BTN_ADD;
    public static int BTN_SEARCH = ExIconButton.BTN_SEARCH;
    public static int BTN_PLAY = ExIconButton.BTN_PLAY;
    public static int BTN_POWER = ExIconButton.BTN_POWER;
    public static int BTN_CLOCK = ExIconButton.BTN_CLOCK;

    public ExTitle(Context context, String labelText) {
        super(context);
        this.context = context;
        this.genLayout(labelText, 0, null, 0, null);
    }

    public ExTitle(Context context, String labelText, int btnIcon, View.OnClickListener btnClick, int btn2Icon, View.OnClickListener btn2Click) {
        super(context);
        this.context = context;
        this.genLayout(labelText, btnIcon, btnClick, btn2Icon, btn2Click);
    }

    private void genLayout(String labelText, int btnIcon, View.OnClickListener btnClick, int btn2Icon, View.OnClickListener btn2Click) {
        this.tvArr = new TextView[2];
        LinearLayout.LayoutParams tlLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        this.setBackgroundColor(Theme.titleBgColor);
        // Column 0 (the label) takes all the width the buttons leave, which pushes the buttons to
        // the right edge.
        this.setColumnStretchable(0, true);

        TableRow tr = new TableRow(this.context);
        TableRow.LayoutParams trLP = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT
        );



        el = new ExLabel(this.context, labelText);
        // A background of 0 keeps the label transparent so the table's title color shows through.
        el.setColor(Color.WHITE, 0);
        tr.addView(el, trLP);

        if (btnIcon != 0 && btnClick != null) {
            btn = new ExIconButton(context, btnIcon, btnClick);
            btn.setColor(Color.WHITE, 0);
            btn.setPadding(ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH());
            tr.addView(btn);

            this.tvArr[0] = btn;
        }


        if (btn2Icon != 0 && btn2Click != null) {
            btn2 = new ExIconButton(context, btn2Icon, btn2Click);
            if (this.tvArr[0] != null) {
                // With two buttons, the inner sides get half padding each, so the gap between them
                // equals one full padding.
                this.tvArr[0].setPadding(ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingW()/2, ResolutionHandler.getPaddingH());
            }
            btn2.setPadding(ResolutionHandler.getPaddingW()/2, ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH());
            btn2.setColor(Color.WHITE, 0);
            tr.addView(btn2);

            this.tvArr[1] = btn2;
        }

        this.addView(tr);
        // LinearLayout params, so this bar sizes correctly only inside a LinearLayout parent.
        this.setLayoutParams(tlLP);
    }

    /**
     * The label background stays 0 so the new bar color shows behind it.
     */
    public void setColor(int textColor, int bgColor) {
        el.setColor(textColor, 0);
        this.setBackgroundColor(bgColor);
    }

    public void setShowBtn(int index, boolean show) {
        try {
            TextView btn = this.tvArr[index];
            if (btn != null) {
                // INVISIBLE keeps the button's space, so the label does not widen; an index
                // outside 0..1 throws and is only logged.
                btn.setVisibility(show ? TextView.VISIBLE : TextView.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Label width = width - 2*padW - for each button (glyph width + 2*padW); e.g. 1000 with padW
     * 20 and one 30-px glyph gives 1000-40-70 = 890.
     */
    public void setMaxWidth(int width) {
        width = width - ResolutionHandler.getPaddingW() * 2;
        Rect bounds = new Rect();
        if (btn != null) {
            btn.getPaint().getTextBounds(btn.getText().toString(), 0, btn.getText().toString().length(), bounds);
            width -= bounds.width() + ResolutionHandler.getPaddingW() * 2;
        }
        if (btn2 != null) {
            btn2.getPaint().getTextBounds(btn2.getText().toString(), 0, btn2.getText().toString().length(), bounds);
            width -= bounds.width() + ResolutionHandler.getPaddingW() * 2;
        }
        // A result of zero or less leaves the label's previous max width in place.
        if (width > 0) {
            el.setMaxWidth(width);
        }
    }

    /**
     * Keeps the title to one line and ends overflow with an ellipsis, which works with the width
     * from setMaxWidth.
     */
    public void setSingleLine() {
        el.setSingleLine();
        el.setEllipsize(TextUtils.TruncateAt.END);
    }

}
