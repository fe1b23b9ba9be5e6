/*
 * Drives the Lab and Palace screens of a freshly created player through Robolectric. Each test
 * seeds database rows with TownTest's sql, opens the screen from the map, and presses its buttons
 * or swipes its surfaces. It then checks flipper pages, texts, images, dialogs and the stored
 * values. The pat surfaces draw nothing here, so swipe feeds them a touch and ticks calls the
 * view's update directly before idling the main looper. Every test starts from the player that
 * setUp builds.
 */
package org.solvotro.idlebrave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.solvotro.idlebrave.TownTest.answer;
import static org.solvotro.idlebrave.TownTest.dialog;
import static org.solvotro.idlebrave.TownTest.number;
import static org.solvotro.idlebrave.TownTest.open;
import static org.solvotro.idlebrave.TownTest.openMap;
import static org.solvotro.idlebrave.TownTest.sql;
import static org.solvotro.idlebrave.TownTest.text;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LabPalaceTest {

    /**
     * The new player's main screen, rebuilt before each test; openMap starts from it to reach the
     * Lab or the Palace.
     */
    GameMainActivity game;

    @Before
    public void setUp() {
        // Set before any screen is built, since the screens created below may open sound
        // resources.
        Media.allow();
        game = TownTest.newPlayer();
    }

    /**
     * Index of the page a ViewFlipper shows; in moveflipper child 0 is the Lab's home, and the
     * other indexes tell which panel is up.
     */
    static int shownChild(LabActivity lab, int flipper) {
        return ((ViewFlipper) lab.findViewById(flipper)).getDisplayedChild();
    }

    static int imageOf(LabActivity lab, int id) {
        // Resource id the ImageView's drawable was loaded from, read through Robolectric's shadow
        // so it can be compared with R.drawable ids.
        return shadowOf(((ImageView) lab.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A finger pressed on the head and swiped sideways, as the pat screens read it. */
    static void swipe(View surface) {
        // Positions are fractions of the screen: the press lands at 40 % across and 30 % down, and
        // the move goes to 60 % at the same height, e.g. 144 to 216 px on a 360 px wide screen.
        float w = surface.getResources().getDisplayMetrics().widthPixels;
        float h = surface.getResources().getDisplayMetrics().heightPixels;
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0.4f * w, 0.3f * h, 0));
        // The move comes 10 ms after the down, and no up follows, so the finger is still on the
        // surface while the ticks run.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0.6f * w, 0.3f * h, 0));
    }

    /** Ticks of the Thread_* loop: Robolectric's surface gives no canvas, so the test runs the view's update. */
    static void ticks(Runnable update, int n) {
        // Each run stands for one pass of the view's drawing loop; n sets how far satisfaction or
        // the pat count can move.
        for (int i = 0; i < n; i++) {
            update.run();
        }
        // Idling afterwards runs whatever update queued on the main thread before the assertions
        // read texts, images and flippers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pattingRaisesSatisfactionAsTheCodeCountsIt() {
        // Friend chosen earlier; ten friend pats so far make each sister tick worth 20 points.
        sql("update SHOP_STATUS set opened=1 where id=3", "update OTHER_ATTRIBUTE set value=2 where id=1",
                "update FRIEND_STATUS set pattime=10");
        LabActivity lab = open(openMap(game), R.id.labbt, LabActivity.class);
        assertEquals(0, shownChild(lab, R.id.moveflipper));
        // The pat-head button moves the Lab to moveflipper child 3 and shows the sister surface.
        lab.findViewById(R.id.patheadbt).performClick();
        assertEquals(3, shownChild(lab, R.id.moveflipper));
        SurfaceView_Sister sister = lab.findViewById(R.id.surfaceViewSister1);
        assertEquals(View.VISIBLE, sister.getVisibility());

        swipe(sister);
        // Ten ticks at the 20 points each that the seeded pat count gives add 200 points, which
        // the label shows as 20.0 %; meanwhile the head image is sister_04_l and dialogvf stays on
        // child 0.
        ticks(sister::update, 10);
        assertEquals("滿足度:20.0%", text(lab, R.id.headpointtext));
        assertEquals(R.drawable.sister_04_l, imageOf(lab, R.id.pathead_01));
        assertEquals(0, shownChild(lab, R.id.dialogvf));

        // The 45 further ticks, 55 in all, take the gauge to 100.0 %. The head changes to
        // sister_03_l, dialogvf and msgvf move to child 1, and both the sister level and the row
        // with id 16 become 1.
        ticks(sister::update, 45);
        assertEquals("滿足度:100.0%", text(lab, R.id.headpointtext));
        assertEquals(R.drawable.sister_03_l, imageOf(lab, R.id.pathead_01));
        assertEquals(1, shownChild(lab, R.id.dialogvf));
        assertEquals(1, shownChild(lab, R.id.msgvf));
        assertEquals(1, number("select nowlv from SISTER_STATUS"));
        assertEquals(1, number("select value from OTHER_ATTRIBUTE where id=16"));

        // Back leaves the pat screen for the Lab's home, and only the next back leaves the Lab.
        lab.onBackPressed();
        assertEquals(0, shownChild(lab, R.id.moveflipper));
        assertFalse(lab.isFinishing());
        lab.onBackPressed();
        assertTrue(lab.isFinishing());
    }

    @Test
    public void robotUpgradeSpendsMetal() {
        // Two completed maps and 1000 of mineral 13 are seeded; the row with id 1 is left as a new
        // player has it, so opening the Lab raises a question dialog.
        sql("update SHOP_STATUS set opened=1 where id=3", "insert into MAP_STATUS(mapid,complete,rareitem) values(3002,30,0)",
                "insert into MAP_STATUS(mapid,complete,rareitem) values(3903,30,0)",
                "update MINERAL_STATUS set amount=1000 where id=13");
        LabActivity lab = open(openMap(game), R.id.labbt, LabActivity.class);
        // Answering negative leads to a confirming dialog. Its positive answer stores 1 under id
        // 1, greets the player by name and puts the Lab on moveflipper child 2.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("確定選擇男性嗎?\n決定之後即無法更改", shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, number("select value from OTHER_ATTRIBUTE where id=1"));
        assertTrue(text(lab, R.id.msgtext).startsWith("啊，是 勇者 耶！哥哥"));
        assertEquals(2, shownChild(lab, R.id.moveflipper));

        // Upgrade opens child 4; the head dialog lists the level change 1->2, the cap of 3, the
        // cost of 300 and the 1000 held.
        lab.findViewById(R.id.upgradebt).performClick();
        assertEquals(4, shownChild(lab, R.id.moveflipper));
        lab.findViewById(R.id.upheadbt).performClick();
        assertEquals("頭部等級：1->2\n　　　　　(MAX：3)\n需求特殊金屬：300\n　　　　　(持有：1000)",
                shadowOf(dialog()).getMessage().toString());
        // Here the negative button is the one that upgrades: 1000 - 300 leaves 700, and the row
        // with id 12 rises to 2.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, number("select value from OTHER_ATTRIBUTE where id=12"));
        assertEquals(700, number("select amount from MINERAL_STATUS where id=13"));

        // A second press, at level 2 with 700 held, gives a dialog whose negative button reads as
        // a refusal; answering it changes neither the level nor the metal.
        lab.findViewById(R.id.upheadbt).performClick();
        assertEquals("材料不足", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, number("select value from OTHER_ATTRIBUTE where id=12"));
        assertEquals(700, number("select amount from MINERAL_STATUS where id=13"));
    }

    @Test
    public void friendPatIsCountedOncePerAdventure() {
        sql("update SHOP_STATUS set opened=1 where id=3", "update OTHER_ATTRIBUTE set value=2 where id=1",
                "insert into MAP_STATUS(mapid,complete,rareitem) values(3002,30,0)",
                "insert into MAP_STATUS(mapid,complete,rareitem) values(4302,30,0)");
        LabActivity lab = open(openMap(game), R.id.labbt, LabActivity.class);
        // With these rows the Lab shows the labfriend2 image, and patfriendbt opens moveflipper
        // child 5.
        assertEquals(R.drawable.labfriend2, imageOf(lab, R.id.friendimg));
        lab.findViewById(R.id.patfriendbt).performClick();
        assertEquals(5, shownChild(lab, R.id.moveflipper));
        SurfaceView_Friend friend = lab.findViewById(R.id.surfaceViewFriend1);
        swipe(friend);
        // 100 ticks after one swipe still add only 1 to pattime and set flag to 1, as a pat counts
        // once per adventure.
        ticks(friend::update, 100);
        assertEquals(1, number("select pattime from FRIEND_STATUS"));
        assertEquals(1, number("select flag from FRIEND_STATUS"));
        // The friend's surface draws the level the pat drives.
        StringBuilder drawn = new StringBuilder();
        // A Canvas subclass that records each drawText call lets the test read what render draws
        // without a real bitmap; the pieces are joined with ';'.
        friend.render(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.append(text).append(';');
            }
        });
        assertEquals("Lv1;下次升級: 1/10;", drawn.toString());
        // Back from the friend page lands on moveflipper child 2.
        lab.onBackPressed();
        assertEquals(2, shownChild(lab, R.id.moveflipper));
    }

    @Test
    public void jobChangeNeedsLevelGoldAndCoins() {
        // Level and gold from adventures, three coins from cross-mission damage.
        sql("update SHOP_STATUS set opened=1 where id=17", "update ATTRIBUTE set lv=80,gold=999999",
                "update CROSS_RECORD set damage=30000 where id=1");
        // The change screen reads gold when it is built, so after the gold update it is opened
        // again from the same Palace.
        PalaceActivity palace = open(openMap(game), R.id.palacebt, PalaceActivity.class);
        ChangeJobActivity change = open(palace, R.id.askbt, ChangeJobActivity.class);
        // 999999 gold shows as not enough and keeps confirm disabled; 1000000 enables it, and
        // confirming takes gold from 1000000 to 0.
        assertEquals("$999999 (不足)", text(change, R.id.moneytext));
        assertEquals("x3", text(change, R.id.cointext));
        assertFalse(change.findViewById(R.id.confirmbt).isEnabled());

        sql("update ATTRIBUTE set gold=1000000");
        change = open(palace, R.id.askbt, ChangeJobActivity.class);
        // The job text stacks the current job, an arrow and the next job; confirming stores job 11
        // and opens a dialog whose view carries the new job's picture.
        assertEquals("劍士\n▼\n聖騎士", text(change, R.id.jobtext));
        assertEquals("Lv80", text(change, R.id.leveltext));
        change.findViewById(R.id.confirmbt).performClick();
        assertEquals(11, number("select job from ATTRIBUTE"));
        assertEquals(0, number("select gold from ATTRIBUTE"));
        assertEquals("轉職成為「聖騎士」了！", shadowOf(dialog()).getTitle().toString());
        ImageView picture = shadowOf(dialog()).getView().findViewById(R.id.charaimg);
        assertEquals(R.drawable.actor004_2, shadowOf(picture.getDrawable()).getCreatedFromResId());
        answer(AlertDialog.BUTTON_POSITIVE);
        // The positive answer closes the change screen.
        assertTrue(change.isFinishing());

        // Once the job is advanced, the ask button only shows a dialog and starts no screen.
        palace.findViewById(R.id.askbt).performClick();
        assertEquals("已經是進階職業了！", shadowOf(dialog()).getTitle().toString());
        assertNull(shadowOf(palace).getNextStartedActivity());
    }

    @Test
    public void palaceMissionCompletes() {
        // Page 2 under appraisal (chosen at the antique shop), three of six phases done.
        sql("update SHOP_STATUS set opened=1 where id=17", "update OTHER_ATTRIBUTE set value=2 where id=3",
                "update OTHER_ATTRIBUTE set value=3 where id=4");
        // The Palace picks its button page from the stored phase count: with 3 of 6 done it shows
        // child 2 with the time left; with 6 it shows child 3 with the end button.
        PalaceActivity palace = open(openMap(game), R.id.palacebt, PalaceActivity.class);
        assertEquals(2, ((ViewFlipper) palace.findViewById(R.id.buttonflipper)).getDisplayedChild());
        assertEquals("再探險15分後完成", text(palace, R.id.timelefttext));

        sql("update OTHER_ATTRIBUTE set value=6 where id=4");
        palace = open(openMap(game), R.id.palacebt, PalaceActivity.class);
        ViewFlipper flipper = palace.findViewById(R.id.buttonflipper);
        assertEquals(3, flipper.getDisplayedChild());
        // Ending shows the weapon-shop message, opens book 2, zeroes the row with id 4, and
        // returns the flipper to child 0 with the progress row hidden.
        palace.findViewById(R.id.endbt).performClick();
        assertEquals("武器屋已可製作新物品", shadowOf(dialog()).getMessage().toString());
        assertEquals(1, number("select opened from BOOK_STATUS where id=2"));
        assertEquals(0, number("select value from OTHER_ATTRIBUTE where id=4"));
        assertEquals(0, flipper.getDisplayedChild());
        assertEquals(View.GONE, palace.findViewById(R.id.progressll).getVisibility());
    }
}
