/*
 * Text row that stores string data in a JSONObject and shows one of three color pairs (normal, on,
 * disabled), built by setColor from one text/background pair.
 */
package extra.chan.audio.extrahz.abstracts;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import extra.chan.audio.extrahz.screen.ScreenHome;
import extra.chan.audio.extrahz.utils.ResolutionHandler;

import org.json.JSONObject;

public class ExLabel extends AppCompatTextView {

    /**
     * Selection flag that is kept while disabled, so re-enabling restores it.
     */
    private boolean isOn = false;
    private boolean isEnable = true;
    private JSONObject dataObj = new JSONObject();
    // text/background pairs: normal, on, disabled
    private int[] color = new int[6];

    /**
     * Until setColor runs, every slot in color holds 0, so setOn(false) here applies 0 to both
     * text and background.
     */
    public ExLabel(Context context, String text) {
        super(context);
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        this.setText(text);
        this.setTypeface(ScreenHome.defaultFont);
        this.setPadding(ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH());
        this.setTextSize(ResolutionHandler.fontsize_default);
        this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        this.setOn(false);
    }

    public void setData(String key, String value) {
        try {
            dataObj.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing key makes getString throw, and the catch turns that into an empty string.
     */
    public String getData(String key) {
        try {
            return dataObj.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public void setColor(int textColor, int bgColor) {
        this.color[0] = textColor;
        this.color[1] = bgColor;
        // on swaps the pair (the background made opaque); disabled dims the text to half alpha
        this.color[2] = bgColor | 0xff000000;
        this.color[3] = textColor;
        this.color[4] = (textColor & 0x00ffffff) | 0x80000000;
        this.color[5] = bgColor;
        this.setTextColor(this.color[0]);
        this.setBackgroundColor(this.color[1]);
    }

    /**
     * Ignored while disabled: neither the colors nor the flag change.
     */
    public void setOn(boolean on) {
        if (this.isEnable) {
            this.isOn = on;
            if (this.isOn) {
                this.setTextColor(this.color[2]);
                this.setBackgroundColor(this.color[3]);
            } else {
                this.setTextColor(this.color[0]);
                this.setBackgroundColor(this.color[1]);
            }
            this.invalidate();
        }
    }

    /**
     * Enabling reapplies the normal or on colors from the kept flag; disabling shows the disabled
     * pair but leaves isOn as it was.
     */
    public void setEnable(boolean enable) {
        this.isEnable = enable;
        if (this.isEnable) {
            this.setOn(this.isOn());
        } else {
            this.setTextColor(this.color[4]);
            this.setBackgroundColor(this.color[5]);
        }
    }

    public boolean isOn() {
        return this.isOn;
    }

    public boolean isEnable() {return this.isEnable;}
}
