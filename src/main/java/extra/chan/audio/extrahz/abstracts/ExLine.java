/*
 * Full-width, 1-pixel-high divider view, colored by Theme.listLineColor unless a color is given.
 */
package extra.chan.audio.extrahz.abstracts;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import extra.chan.audio.extrahz.utils.Theme;

public class ExLine extends View {
    public ExLine(Context context) {
        super(context);
        init(Theme.listLineColor);
    }

    public ExLine(Context context, int color) {
        super(context);
        init(color);
    }

    private void init(int color) {
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        this.setBackgroundColor(color);
    }
}
