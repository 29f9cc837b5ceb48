/*
 * Tests the marker drawn over the chart and how drags act on it: unlocked, a drag sets one marker
 * point, which is stored in the database's music row and shown again on the next launch; locked, a
 * drag scrolls the chart within its ends. It also tests saving the marker as a named set, loading
 * a set from the list, and deleting a set after confirmation. Private views and fields are read by
 * reflection, and each database helper opens and closes its own DatabaseManager alongside the
 * screen's.
 */
package extra.chan.audio.extrahz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import extra.chan.audio.extrahz.extend.MarkerView;
import extra.chan.audio.extrahz.utils.DatabaseManager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The marker, the chart's scrolling and the marker sets. */
@RunWith(RobolectricTestRunner.class)
public class MarkerTest {
    private Host host;

    @Before
    public void microphone() throws Exception {
        // Each launch then reaches STATE_READY rather than the failure dialog.
        Host.microphone(1000);
    }

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    private MarkerView marker() {
        return ReflectionHelpers.getField(host.chart(), "f_marker");
    }

    /** The chart's scrolling part: bars, grid and marker. */
    private View scrolled() {
        return ReflectionHelpers.getField(host.chart(), "f_middle");
    }

    private int lockIcon() {
        Object markerBox = ReflectionHelpers.getField(host.screen(), "markerBtn");
        ImageView lock = ReflectionHelpers.getField(markerBox, "lockBtn");
        // The drawable's resource id tells checked from unchecked, as the ImageView holds no
        // checked state.
        return shadowOf(lock.getDrawable()).getCreatedFromResId();
    }

    /** Where a point inside the view lies in the target, the view that is touched. */
    private static float[] within(View target, View view, float x, float y) {
        // The difference of the two window locations is the offset; a view at (300, 200), a target
        // at (100, 50) and the point (10, 10) give (210, 160) in the target.
        int[] origin = new int[2];
        int[] at = new int[2];
        target.getLocationInWindow(origin);
        view.getLocationInWindow(at);
        return new float[]{at[0] - origin[0] + x, at[1] - origin[1] + y};
    }

    /** A drag in the marker column of the given point, from 10 px below its top down to y. */
    private void dragPoint(int point, float y) {
        // Child 0 is not a point column, so point n is child n + 1.
        View column = marker().getChildAt(1 + point);
        // Both ends lie in the column's middle, and the drag is sent to the chart, not to the
        // column.
        float[] from = within(host.chart(), column, column.getWidth() / 2f, 10);
        float[] to = within(host.chart(), column, column.getWidth() / 2f, y);
        host.drag(host.chart(), from[0], from[1], to[0], to[1]);
    }

    private String music() throws Exception {
        DatabaseManager db = new DatabaseManager(host.app);
        String music = db.selectMarker("music");
        db.close();
        return music;
    }

    private JSONArray markerSets() throws Exception {
        DatabaseManager db = new DatabaseManager(host.app);
        JSONArray sets = db.selectMarkerSet();
        db.close();
        return sets;
    }

    private void saveSet(String name, String value) throws Exception {
        DatabaseManager db = new DatabaseManager(host.app);
        db.insertMarkerSet(name, value);
        db.close();
    }

    private static String points(float value) {
        StringBuilder set = new StringBuilder();
        // One value per marker point, as in the music row; with three points, 40f gives
        // "40.0,40.0,40.0".
        for (int i = 0; i < MarkerView.barCount; i++) {
            set.append(i > 0 ? "," : "").append(value);
        }
        return set.toString();
    }

    private AlertDialog dialog() {
        // The latest dialog shown in the test, here the one the last tap opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        host.idle();
    }

    private ViewGroup cover() {
        return ReflectionHelpers.getField(host.screen(), "cover");
    }

    @Test
    public void unlockedDragsMoveAPointThatIsSavedAndShownAgain() throws Exception {
        host = Host.launch(true);
        // The Lock box starts checked, so drags start locked.
        assertEquals(R.drawable.ic_check_box, lockIcon());
        host.tap("Lock");
        assertEquals(R.drawable.ic_check_box_outline_blank, lockIcon());

        // A target far below the view clamps the point to the marker view's full height.
        dragPoint(8, 100000);
        assertEquals(marker().getHeight(), marker().hArr[8], 0f);
        // A drag to 120 px sets the point there, while the next point stays at 0.
        dragPoint(3, 120);
        assertEquals(120f, marker().hArr[3], 0.5f);
        assertEquals(0f, marker().hArr[4], 0f);
        // The music row holds the float as String.valueOf writes it, at the same index, one entry
        // per point.
        assertEquals(String.valueOf(marker().hArr[3]), music().split(",")[3]);
        assertEquals(MarkerView.barCount, music().split(",").length);

        host.tap("Lock");
        assertEquals(R.drawable.ic_check_box, lockIcon());
        // Relocked, a diagonal drag starting on point 5's column moves only the scroll position,
        // by its horizontal 60 px, and leaves that point at 0.
        float before = scrolled().getX();
        View column = marker().getChildAt(6);
        float[] from = within(host.chart(), column, column.getWidth() / 2f, 50);
        host.drag(host.chart(), from[0], from[1], from[0] - 60, from[1] + 80);
        assertEquals(before - 60, scrolled().getX(), 0.5f);
        assertEquals(0f, marker().hArr[5], 0f);

        // Closing and relaunching rebuilds the screen, so the same value can only come from the
        // stored music row.
        float saved = marker().hArr[3];
        host.close();
        host = Host.launch(true);
        assertEquals(saved, marker().hArr[3], 0f);
    }

    @Test
    public void lockedDragsScrollTheChartWithinItsEnds() {
        host = Host.launch(true);
        View bottomRow = ReflectionHelpers.getField(host.chart(), "ll_bottom");
        // A point at the chart's mid height, near its right edge.
        float y = host.chart().getHeight() / 2f;
        float x = host.chart().getWidth() - 10;

        host.drag(host.chart(), x, y, x - 50, y);
        assertEquals(-50f, scrolled().getX(), 0.5f);
        // The bottom row of frequency labels moves with the scrolled part.
        assertEquals(scrolled().getX(), bottomRow.getX(), 0f);

        // A 100 px drag right from -50 would reach +50, but the scroll stops at 0.
        host.drag(host.chart(), x - 100, y, x, y);
        assertEquals(0f, scrolled().getX(), 0f);

        // Twenty 100 px drags left, 2000 px in all, pass the far end; the scroll then rests at the
        // visible width less the content width, a negative x.
        for (int i = 0; i < 20; i++) {
            host.drag(host.chart(), x, y, x - 100, y);
        }
        View visible = ReflectionHelpers.getField(host.chart(), "scrollFrame");
        assertEquals(visible.getLayoutParams().width - scrolled().getLayoutParams().width, scrolled().getX(), 0f);
        assertEquals(scrolled().getX(), bottomRow.getX(), 0f);
    }

    @Test
    public void saveStoresTheMarkerUnderItsNameAndRefusesAnEmptyName() throws Exception {
        host = Host.launch(true);
        host.tap("Save");
        assertEquals("Name", shadowOf(dialog()).getTitle().toString());
        // Positive with an empty name shows a toast and stores nothing.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Please input a name", ShadowToast.getTextOfLatestToast());
        assertEquals(0, markerSets().length());

        host.tap("Save");
        // The first EditText found in the dialog is its name field.
        EditText name = find(dialog().getWindow().getDecorView());
        name.setText("Bass");
        press(DialogInterface.BUTTON_POSITIVE);
        JSONArray sets = markerSets();
        assertEquals(1, sets.length());
        assertEquals("Bass", sets.getJSONObject(0).getString("name"));
        // The stored value is the chart's getMarkerSet string.
        assertEquals(host.chart().getMarkerSet(), sets.getJSONObject(0).getString("value"));
    }

    private static EditText find(View view) {
        // Depth first, in child order; returns null when the tree holds no EditText.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void loadListsTheSetsAndAppliesTheOneTapped() throws Exception {
        host = Host.launch(true);
        host.tap("Load");
        // With no sets the list shows "Nothing..." in white.
        assertEquals(0xffffffff, host.label("Nothing...").getCurrentTextColor());
        TextView title = host.label("My Marker(s)");
        // A tap inside the title, moved into the cover's coordinates, keeps the list open.
        float[] inside = within(cover(), title, 5, 5);
        host.drag(cover(), inside[0], inside[1], inside[0], inside[1]);
        assertEquals(1, cover().getChildCount());
        // A tap at (2, 2) of the cover closes the list.
        host.drag(cover(), 2, 2, 2, 2);
        assertEquals(0, cover().getChildCount());

        // Sets are written straight into the database; the next Load lists them.
        saveSet("Flat", points(40f));
        saveSet("Deep", points(90f));
        host.tap("Load");
        // The last three labels in drawing order are the title and then the sets in the order
        // saved.
        assertEquals("My Marker(s)", host.labels().get(host.labels().size() - 3).getText().toString());
        assertEquals("Flat", host.labels().get(host.labels().size() - 2).getText().toString());
        assertEquals(0xffffffff, host.label("Deep").getCurrentTextColor());

        // Tapping a set closes the list, sets every marker point to its values and stores them as
        // the music row.
        host.tap("Deep");
        assertEquals(0, cover().getChildCount());
        assertEquals(90f, marker().hArr[0], 0f);
        assertEquals(points(90f), music());
    }

    @Test
    public void theCrossDeletesASetOnlyAfterYes() throws Exception {
        host = Host.launch(true);
        saveSet("Flat", points(40f));
        saveSet("Deep", points(90f));
        host.tap("Load");
        View cross = host.label("Flat");
        // The label's row holds the cross as its second child.
        ViewGroup row = (ViewGroup) cross.getParent();
        row.getChildAt(1).performClick();
        host.idle();
        assertEquals("Delete Marker", shadowOf(dialog()).getTitle().toString());
        assertEquals("Are you sure?", shadowOf(dialog()).getMessage().toString());
        // No keeps both sets.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, markerSets().length());

        ((ViewGroup) host.label("Flat").getParent()).getChildAt(1).performClick();
        host.idle();
        // Yes deletes Flat, and the list stays open showing Deep only.
        press(DialogInterface.BUTTON_POSITIVE);
        JSONArray sets = markerSets();
        assertEquals(1, sets.length());
        assertEquals("Deep", sets.getJSONObject(0).getString("name"));
        assertEquals(1, cover().getChildCount());
        host.label("Deep");
        assertTrue(host.labels().stream().noneMatch(label -> label.getText().toString().equals("Flat")));
    }
}
