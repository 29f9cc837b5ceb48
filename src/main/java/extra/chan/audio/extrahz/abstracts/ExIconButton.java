/*
 * Square text button whose label is a glyph from ScreenHome's icon font, selected by one of the
 * BTN_* codes, with padding and size from ResolutionHandler.
 */
package extra.chan.audio.extrahz.abstracts;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import extra.chan.audio.extrahz.screen.ScreenHome;
import extra.chan.audio.extrahz.utils.ResolutionHandler;

public class ExIconButton extends TextView {
    private Context context;
    /**
     * Icon codes accepted by setIcon; ExTitle reuses the first six, and treats 0 as no button.
     */
    public static int BTN_CROSS = 1;
    public static int BTN_ADD = 2;
    public static int BTN_SEARCH = 3;
    public static int BTN_PLAY = 4;
    public static int BTN_POWER = 5;
    public static int BTN_CLOCK = 6;
    public static int BTN_CONFIG = 7;
    public static int BTN_CUBES = 8;
    public static int BTN_COPY = 9;
    public static int BTN_TICK = 10;
    public static int BTN_PAUSE = 11;
    public static int BTN_DOWNLOAD = 12;
    public static int BTN_CHECKBOX_CHECKED = 13;
    public static int BTN_CHECKBOX = 14;
    public static int BTN_REFRESH = 15;

    public ExIconButton(Context context, int icon, View.OnClickListener l) {
        super(context);
        this.context = context;
        // The glyph texts are only meaningful in this font, so ScreenHome.iconFont must be loaded
        // before any button is built.
        this.setTypeface(ScreenHome.iconFont);
        this.setIcon(icon);
        this.setGravity(Gravity.CENTER);
        this.setTextSize(ResolutionHandler.fontsize_mid);
        this.setPadding(ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingH());

        this.setOnClickListener(l);
    }

    /**
     * Maps the code to its glyph text; a code matching no BTN_* value leaves the current text as
     * it is.
     */
    public void setIcon(int icon) {
        if (icon == BTN_CROSS) {
            this.setText(new String(new char[]{}));
        } else if (icon == BTN_ADD) {
            this.setText(new String(new char[]{}));
        } else if (icon == BTN_SEARCH) {
            this.setText(new String(new char[]{}));
        } else if (icon == BTN_PLAY) {
            this.setText(new String(new char[]{}));
        } else if (icon == BTN_POWER) {
            this.setText(new String(new char[]{}));
        } else if (icon == BTN_CLOCK) {
            this.setText(new String(new char[]{}));
        } else if (icon == BTN_CONFIG) {
            this.setText(new String(new char[]{}));
        } else if (icon == BTN_CUBES) {
            this.setText(new String(new char[]{}));
        } else if (icon == BTN_COPY) {
            this.setText(new String(new char[]{}));
        } else if (icon == BTN_TICK) {
            this.setText(new String(new char[]{}));
        } else if (icon == BTN_PAUSE) {
            this.setText(new String(new char[]{}));
        } else if (icon == BTN_DOWNLOAD) {
            this.setText(new String(new char[]{}));
        } else if (icon == BTN_CHECKBOX_CHECKED) {
            this.setText(new String(new char[]{}));
        } else if (icon == BTN_CHECKBOX) {
            this.setText(new String(new char[]{}));
        } else if (icon == BTN_REFRESH) {
            this.setText(new String(new char[]{}));
        }
    }

    public void setColor(int textColor, int bgColor) {
        this.setTextColor(textColor);
        this.setBackgroundColor(bgColor);
    }
}
