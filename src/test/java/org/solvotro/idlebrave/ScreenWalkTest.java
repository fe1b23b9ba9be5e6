/*
 * Walks the app by real touches. Each step touches a control at its centre through the window's
 * decor view, builds the started screen with StartGameTest.next and passes it to check. check
 * idles a second, draws one frame and walks the view tree. For every clickable control with a
 * click listener, and for every adapter view, it asserts a non-zero size and a place fully on the
 * screen; for the controls other than adapter views it also asserts that a centre touch sets the
 * pressed state. Controls inside scroll views are checked only when they are fully visible.
 */
package org.solvotro.idlebrave;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * Walks from the title by touch on a 360 x 740 dp phone, and on each screen checks that every
 * control shown has a size, lies on the screen and takes a touch at its centre.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest {

    @Before
    public void setUp() {
        Media.allow();
    }

    /** Touches the view at its centre, as a finger does. */
    static void touch(Activity activity, int id) {
        // Down and up at the centre go through the decor view, so the touch reaches whichever view
        // lies on top there; a covered or off-screen control does not get the click.
        View view = activity.findViewById(id);
        send(activity, view, MotionEvent.ACTION_DOWN);
        send(activity, view, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void send(Activity activity, View view, int action) {
        Rect rect = new Rect();
        // The centre comes from the view's visible rectangle in window coordinates, the same space
        // the decor view dispatches in.
        view.getGlobalVisibleRect(rect);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, rect.exactCenterX(), rect.exactCenterY(), 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        // The event is recycled once dispatched, since MotionEvent.obtain takes it from a shared
        // pool.
        event.recycle();
    }

    static <T extends Activity> T open(Activity from, int id, Class<T> type) {
        touch(from, id);
        // The started screen must be of the given type, and it is checked before it is returned.
        return check(StartGameTest.next(from, type));
    }

    /** Every control shown: not 0 px, on the screen, and pressed by a touch at its centre. */
    static <T extends Activity> T check(T activity) {
        // A second of looper time lets posted layout work and delayed tasks run before the tree is
        // examined.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView();
        // Robolectric draws no frames; one frame, as a device draws, lets a started scroll finish.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        // The screen rectangle is the decor view's size, and the walk starts outside any scroll
        // view.
        check(activity, root, new Rect(0, 0, root.getWidth(), root.getHeight()), false);
        return activity;
    }

    static void check(Activity activity, View view, Rect screen, boolean scrolled) {
        Rect rect = new Rect();
        // whole means the view shows, its visible part lies on the screen, and none of it is
        // clipped, since the visible size must equal the full size.
        boolean whole = view.getGlobalVisibleRect(rect) && screen.contains(rect)
                && rect.width() == view.getWidth() && rect.height() == view.getHeight();
        // Hidden views and their children are skipped, and so is a view inside a scroll view that
        // is not fully shown, since it can be scrolled to.
        if (view.getVisibility() != View.VISIBLE || scrolled && !whole) {
            return;
        }
        // Only controls that react are asserted on: clickable views with a click listener, and
        // adapter views such as lists.
        if (view.isClickable() && (view.hasOnClickListeners() || view instanceof AdapterView)) {
            // Ids above 0x7f000000 belong to the app's own resources and have entry names; other
            // views are named by toString.
            String name = activity.getClass().getSimpleName() + "." + (view.getId() > 0x7f000000
                    ? activity.getResources().getResourceEntryName(view.getId()) : view.toString());
            assertTrue(name + " is 0 px", view.getWidth() > 0 && view.getHeight() > 0);
            assertTrue(name + " is off the screen", whole);
            if (!(view instanceof AdapterView)) {
                send(activity, view, MotionEvent.ACTION_DOWN);
                // Inside a scrolling parent the pressed state is set only after the tap timeout,
                // so the wait runs 10 ms past it; the cancel then ends the press without firing a
                // click.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + 10));
                boolean pressed = view.isPressed();
                send(activity, view, MotionEvent.ACTION_CANCEL);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                assertTrue(name + " is not reached by a touch", pressed);
            }
        }
        // The children of an adapter view are not walked; once a view or any parent is a
        // ScrollView or HorizontalScrollView, scrolled stays true for everything below it.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            boolean scrolls = scrolled || view instanceof ScrollView || view instanceof HorizontalScrollView;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                check(activity, ((ViewGroup) view).getChildAt(i), screen, scrolls);
            }
        }
    }

    @Test
    public void everyControlWithinThreeTouchesOfTheTitleIsShownAndTakesATouch() {
        // Every opened screen is checked. The job screen is checked again after warrior is
        // touched, then confirmed and returned to creation before the name is typed.
        TitleActivity title = check(Robolectric.buildActivity(TitleActivity.class).setup().get());
        open(title, R.id.loadbt, SaveDataActivity.class);
        CreateCharaActivity create = open(title, R.id.startgamebt, CreateCharaActivity.class);
        SelectJobActivity select = open(create, R.id.selectjobbt, SelectJobActivity.class);
        touch(select, R.id.warriorbt);
        check(select);
        touch(select, R.id.confirmjobbt);
        AdventurePrepareTest.back(create, select);
        ((EditText) create.findViewById(R.id.nameedit)).setText("勇者");
        GameMainActivity game = open(create, R.id.createbt, GameMainActivity.class);
        MapActivity map = open(game, R.id.mapbt, MapActivity.class);
        // Map, log and main-screen buttons are pressed on screens kept from earlier steps, so each
        // open reads the next start made by that screen.
        open(map, R.id.adventurebt, SelectStageActivity.class);
        LogActivity log = open(game, R.id.logbt, LogActivity.class);
        open(log, R.id.adventurelogbt, AdventureLogActivity.class);
        open(log, R.id.lifelogbt, MonsterCountActivity.class);
        open(log, R.id.rareitemlogbt, RareDescriptionActivity.class);
        open(game, R.id.warehousebt, WarehouseActivity.class);
        open(game, R.id.farmbt, FarmActivity.class);
    }
}
