/*
 * Checks how the GL view hands touches to the engine. Dispatching only queues a touch, and the
 * next onDrawFrame delivers the queue in order, before AppUpdate and AppRender. The queue holds 64
 * events between frames. A further dispatch returns false and its event is lost, until a frame
 * drains the queue.
 */
package com.nordanix.blammo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlammoOpenGLES20SurfaceViewTest {
    private final EngineLog engine = new EngineLog();

    /** A touch at the time (ms after the first down) with one pointer per x, y pair, ids 0, 1, ... */
    private static MotionEvent touch(int action, long time, float... xy) {
        // An odd trailing value has no partner and is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The down time is always 0, so each event's time counts from the first down.
        return MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesOfTwoFingersReachTheEngineOnTheNextFrame() throws Exception {
        Game game = Game.start("5e1f00d", null);
        game.createSurface();
        engine.mark();
        // The pointer index 1 in the action's index bits marks the second pointer as the one going
        // down or up.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        assertTrue(game.view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 100, 200)));
        assertTrue(game.view.dispatchTouchEvent(touch(secondDown, 50, 100, 200, 300, 400)));
        assertTrue(game.view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 110, 210, 310, 410)));
        assertTrue(game.view.dispatchTouchEvent(touch(secondUp, 150, 110, 210, 310, 410)));
        assertTrue(game.view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200, 110, 210)));
        assertTrue(game.view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 900, 110, 210)));
        // Dispatch returned true for all six events, yet the engine has seen none of them: they
        // wait in the queue.
        assertEquals(Collections.emptyList(), engine.calls());

        game.renderer.onDrawFrame(Game.GL);
        // A worked tap: the first finger went down at 0 ms at (100, 200) and up at 200 ms at (110,
        // 210), 10 px off on each axis, so its up carries 1. The cancel at 900 ms is past 300 ms
        // and carries 0.
        assertEquals(Arrays.asList(
                "BlammoRenderer.AppTouchDown(100.0, 200.0, 0, 0)",
                "BlammoRenderer.AppTouchDown(300.0, 400.0, 1, 1)",
                "BlammoRenderer.AppTouchMove(2, [110.0, 210.0, 0], [310.0, 410.0, 1])",
                "BlammoRenderer.AppTouchUp(310.0, 410.0, 1, 1, 1)",
                "BlammoRenderer.AppTouchUp(110.0, 210.0, 0, 0, 1)", // a tap: within 300 ms and 15 px
                "BlammoRenderer.AppTouchUp(110.0, 210.0, 0, 0, 0)", // a cancel ends the touch, too late for a tap
                "BlammoRenderer.AppUpdate()",
                "BlammoRenderer.AppRender()"), engine.calls());
    }

    @Test
    public void touchesBeyondSixtyFourQueuedBeforeAFrameAreDropped() throws Exception {
        Game game = Game.start("5e1f00d", null);
        game.createSurface();
        for (int i = 0; i < 64; i++) {
            assertTrue(game.view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, i, i, 1)));
        }
        assertFalse(game.view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 64, 64, 1)));
        engine.mark();
        game.renderer.onDrawFrame(Game.GL);
        List<String> calls = engine.calls();
        // These are the 64 queued moves plus AppUpdate and AppRender; the refused 65th move never
        // arrives.
        assertEquals(66, calls.size());
        // Index 63 is the last accepted move, dispatched at x 63.
        assertEquals("BlammoRenderer.AppTouchMove(1, [63.0, 1.0, 0])", calls.get(63));
        // Once the frame has emptied the queue, dispatch accepts touches again.
        assertTrue(game.view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 65, 65, 1)));
    }
}
