/*
 * Robolectric test of the circular strip: eight 80-pixel children in a 320-pixel-wide view, driven
 * by synthetic touch events. It checks that the tap callback reports a child's original position
 * even after a drag has rotated the children within the row.
 */
package com.lorlerex.absoluteradio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.lorlerex.absoluteradio.utils.CustomCircularHorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCircularHorizontalScrollViewTest {

	/**
	 * Each event is dispatched at y 40, inside the 80-pixel-high row, and the looper is drained so
	 * posted work finishes before the next event.
	 */
	private static void touch(CustomCircularHorizontalScrollView view, int action, float x) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, 40, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aTapReportsTheOriginalIndexAfterADragRotatedTheChildren() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<Integer> tapped = new ArrayList<>();
		// Every tap is appended in order, so the list shows both which index was reported and how
		// many taps there were.
		CustomCircularHorizontalScrollView strip = new CustomCircularHorizontalScrollView(activity, 80, 320, tapped::add);
		LinearLayout row = new LinearLayout(activity);
		for (int i = 0; i < 8; i++) {
			LinearLayout child = new LinearLayout(activity);
			child.setLayoutParams(new LinearLayout.LayoutParams(80, 80));
			row.addView(child);
		}
		strip.addView(row);
		activity.setContentView(strip, new LinearLayout.LayoutParams(320, 80));
		shadowOf(Looper.getMainLooper()).idle();

		// x 130 falls inside the second child's span, from 80 to 160.
		touch(strip, MotionEvent.ACTION_DOWN, 130);
		touch(strip, MotionEvent.ACTION_UP, 130);
		// Unscrolled, x 130 lies on the second child
		assertEquals(List.of(1), tapped);

		// Dragging right at the start brings the last child to the front, and the release centres the
		// child under x 130: it now stands third in the row
		touch(strip, MotionEvent.ACTION_DOWN, 100);
		touch(strip, MotionEvent.ACTION_MOVE, 150);
		touch(strip, MotionEvent.ACTION_UP, 150);
		// The child ids hold their original positions, so after the rotation getId shows where
		// each child came from.
		assertEquals(7, row.getChildAt(0).getId());
		assertEquals(1, row.getChildAt(2).getId());
		touch(strip, MotionEvent.ACTION_DOWN, 130);
		touch(strip, MotionEvent.ACTION_UP, 130);
		// The second tap at x 130 hits a different slot in the row but must still report 1.
		assertEquals(List.of(1, 1), tapped);
	}
}
