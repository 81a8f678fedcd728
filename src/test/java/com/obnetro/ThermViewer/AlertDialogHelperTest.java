/*
 * Robolectric tests of AlertDialogHelper, which places its dialog as a child view of the
 * AlertDialog_div host in the main layout. Each test opens a dialog through Builder, finds views
 * by their text with find, clicks or touches them, and then checks two things: which listener ran
 * with which index, through the clicks list, and whether the host was emptied. Together the tests
 * fix the button indices (0 for positive, -1 for negative), single-choice selection, cancelling by
 * an outside touch, Cancelable, and rotation.
 */
package com.obnetro.ThermViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogHelperTest {
    /**
     * Each listener call is recorded as its name plus the which index, so a test can check both
     * the button that ran and the value it was given.
     */
    private final List<String> clicks = new CopyOnWriteArrayList<String>();
    private RelativeLayout host;
    private AlertDialogHelper helper;

    @Before
    public void setUp() {
        // A plain Activity with the main layout inflated supplies a real AlertDialog_div host.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_main);
        host = (RelativeLayout) activity.findViewById(R.id.AlertDialog_div);
        helper = new AlertDialogHelper(activity, host);
    }

    private AlertDialogHelper.OnClickListener record(final String name) {
        return (dialog, which) -> clicks.add(name + " " + which);
    }

    /** The view showing text, or null. */
    static View find(View view, String text) {
        // Depth-first search in which the first exact match wins, so "Continue" and "Continue?"
        // are found as different views.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void touchOutside() {
        long now = SystemClock.uptimeMillis();
        // A down event at (1,1) on the dialog's root child stands for a touch outside the dialog
        // box.
        host.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void showsAMessageWithTwoButtonsInTheHost() {
        helper.Builder().setTitle("Buy licence").setMessage("Continue?")
                .setPositiveButton("Continue", record("positive")).setNegativeButton("Cancel", record("negative")).show();
        assertEquals(View.VISIBLE, host.getChildAt(0).getVisibility());
        assertNotNull(find(host, "Buy licence"));
        assertNotNull(find(host, "Continue?"));
        ((View) find(host, "Continue").getParent()).performClick();
        // The positive button reports which = 0, and closing removes the dialog view from the
        // host.
        assertEquals(List.of("positive 0"), clicks);
        assertEquals(0, host.getChildCount());

        // A null positive listener is accepted; the negative button reports which = -1.
        helper.Builder().setMessage("Again?").setPositiveButton("Yes", null).setNegativeButton("No", record("negative")).show();
        ((View) find(host, "No").getParent()).performClick();
        assertEquals("negative -1", clicks.get(1));
        assertEquals(0, host.getChildCount());
    }

    @Test
    public void aTapOnAnItemChoosesItAndATapOnItsRadioOnlySelectsIt() {
        // ChoiceOnClickListener is an inner class, so it is created through the helper instance;
        // getWhich holds the current selection.
        AlertDialogHelper.ChoiceOnClickListener choice = helper.new ChoiceOnClickListener();
        CharSequence[] items = {"Iron", "Rainbow", "Grey"};
        helper.Builder().setTitle("Palette").setSingleChoiceItems(items, 1, choice, record("item"))
                .setPositiveButton("OK", record("positive")).show();
        // The checked index passed to setSingleChoiceItems becomes the initial selection.
        assertEquals(1, choice.getWhich());
        View greyRow = (View) find(host, "Grey").getParent();
        // A row's radio is reached from the row's container: the container's second child holds
        // the RadioButton.
        RadioButton greyRadio = (RadioButton) ((ViewGroup) ((ViewGroup) greyRow.getParent()).getChildAt(1)).getChildAt(0);
        greyRadio.performClick();
        assertEquals(2, choice.getWhich());
        assertTrue(greyRadio.isChecked());
        // A radio tap only moves the selection: no listener runs and the dialog stays open.
        assertTrue(clicks.isEmpty());
        assertEquals(1, host.getChildCount());

        ((View) find(host, "Iron").getParent()).performClick();
        // A tap on an item's text chooses it: the item listener gets 0, then the positive listener
        // runs with 0 and the dialog closes.
        assertEquals(0, choice.getWhich());
        assertEquals(List.of("item 0", "positive 0"), clicks);
        assertEquals(0, host.getChildCount());

        helper.Builder().setSingleChoiceItems(items, -1, choice, record("item")).show();
        ((View) find(host, "Grey").getParent()).performClick();
        // With -1 nothing is checked at first, yet a tap on Grey still reports index 2.
        assertEquals("with none checked at first", List.of("item 0", "positive 0", "item 2"), clicks);
    }

    @Test
    public void aTouchOutsideCancelsOnlyACancelableDialog() {
        helper.Builder().setMessage("Busy").setPositiveButton("OK", null).setNegativeButton("Cancel", record("negative"))
                .setCancelable(false).show();
        touchOutside();
        // Cancelable returns false while a dialog is open, and leaves a non-cancelable one in the
        // host.
        assertFalse(helper.Cancelable());
        assertEquals(1, host.getChildCount());

        // The first dialog is removed by hand because neither the touch nor Cancelable closed it.
        host.removeAllViews();
        helper.Builder().setMessage("Idle").setNegativeButton("Cancel", record("negative")).show();
        touchOutside();
        // On a cancelable dialog an outside touch acts as the negative button, with which = -1.
        assertEquals(List.of("negative -1"), clicks);
        assertEquals(0, host.getChildCount());
        assertTrue("no dialog is open", helper.Cancelable());
    }

    @Test
    public void cancelableClosesTheOpenDialog() {
        helper.Builder().setMessage("Saving").setNegativeButton("Cancel", record("negative")).show();
        // On an open cancelable dialog, Cancelable runs the negative listener, returns false and
        // drops the dialog view.
        assertFalse(helper.Cancelable());
        assertEquals(List.of("negative -1"), clicks);
        assertNull(helper.getDialogDiv());
    }

    @Test
    public void showAtAnAngleShowsTheDialogRotated() {
        helper.Builder().setMessage("Turned").show(90);
        // show(90) keeps the dialog invisible until a delayed step, within 20 ms of main-looper
        // time, shows it rotated.
        assertEquals(View.INVISIBLE, host.getChildAt(0).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(View.VISIBLE, host.getChildAt(0).getVisibility());
        assertEquals(90f, helper.getDialogDiv().getRotation(), 0f);
        // setRotation also turns a dialog that is already shown.
        helper.setRotation(180);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(180f, helper.getDialogDiv().getRotation(), 0f);

        // Closes the first dialog so the second part starts with an empty host.
        helper.Cancelable();
        AlertDialogHelper.Builder builder = helper.Builder().setMessage("Turned first");
        // A rotation set after Builder but before show is still applied once the dialog is shown.
        helper.setRotation(90);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        builder.show();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        View div = helper.getDialogDiv();
        assertEquals(90f, div.getRotation(), 0f);
        // The dialog must be laid out before its pivot can be checked against half its width.
        assertTrue(div.getWidth() > 0);
        assertEquals("turned about its centre", div.getWidth() / 2f, div.getPivotX(), 1f);
    }
}
