/*
 * Robolectric tests that drive the game's screens by clicks, dialog answers and touch events, then
 * check results both in views and in the "idlebrave" database. The screens covered are farm
 * purchase, farm cleaning and level-up, the ruin launched from the main screen, mining and its
 * settlement, the mining view, and the image loader. newPlayer creates a warrior through the title
 * and creation screens, and each ruin or farm test starts from it. sql and query read or rewrite
 * game state between steps. answer and press play the player's input. Gallery is a content
 * provider registered under the "media" authority that serves one picture file to the image-loader
 * tests.
 */
package org.solvotro.idlebrave;

import static org.solvotro.idlebrave.StartGameTest.next;
import static org.solvotro.idlebrave.StartGameTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Farm, farm detail, the ruin started by the main screen with its mining and settlement, the image table. */
@RunWith(RobolectricTestRunner.class)
public class FarmRuinTest {

    @Before
    public void setUp() {
        Media.allow();
    }

    /** A new level-1 warrior made through the title screen; returns the main screen, resumed. */
    static ActivityController<GameMainActivity> newPlayer() {
        // Builds the creation screen directly, picks the warrior job, names the hero and presses
        // create; the main screen is then built from the very intent creation started, so it gets
        // whatever extras creation put there.
        StartGameTest.clickStart();
        CreateCharaActivity create = Robolectric.buildActivity(CreateCharaActivity.class).setup().get();
        StartGameTest.chooseJob(create, R.id.warriorbt);
        ((EditText) create.findViewById(R.id.nameedit)).setText("勇者");
        create.findViewById(R.id.createbt).performClick();
        return Robolectric.buildActivity(GameMainActivity.class, shadowOf(create).getNextStartedActivity()).setup();
    }

    static void sql(String statement) {
        // Each helper call opens its own connection and closes it again, so no handle stays open
        // between test steps and the screens' own queries.
        SQLiteDatabase db = DbUtil.getDb("idlebrave", RuntimeEnvironment.getApplication());
        db.execSQL(statement);
        db.close();
    }

    /**
     * Flattens every column of every row into one comma-separated string, e.g. two rows with
     * values 0 and 1 give "0,1"; an empty result gives "", and a NULL column is appended as
     * "null".
     */
    static String query(String select) {
        SQLiteDatabase db = DbUtil.getDb("idlebrave", RuntimeEnvironment.getApplication());
        Cursor c = db.rawQuery(select, null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                sb.append(sb.length() == 0 ? "" : ",").append(c.getString(i));
            }
        }
        c.close();
        db.close();
        return sb.toString();
    }



    static void answer(int button) {
        // Idling the main looper after the click runs the work the click posted, such as a
        // follow-up dialog, before the test asserts on it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String latestTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    static void press(Activity a, int id, int action) {
        // A single event at (0,0) with the given action; a DOWN followed later by an UP stands for
        // holding and releasing the pad.
        a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void farmIsBoughtWithEnoughGoldThenAnAnimalOpensASlot() {
        GameMainActivity game = newPlayer().get();
        game.findViewById(R.id.farmbt).performClick();
        FarmActivity poor = next(game, FarmActivity.class);
        // With the seeded gold of 0, accepting the purchase opens a second dialog, whose message
        // is checked next; answering that one finishes the farm screen.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("錢不夠喔！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(poor.isFinishing());
        assertEquals("0,0", query("select gold from ATTRIBUTE") + "," + query("select value from OTHER_ATTRIBUTE where id=2"));

        sql("update ATTRIBUTE set gold=250000");
        game.findViewById(R.id.farmbt).performClick();
        FarmActivity farm = next(game, FarmActivity.class);
        answer(AlertDialog.BUTTON_POSITIVE);
        // 250000 − 50000 shows the farm cost 200000 gold, and OTHER_ATTRIBUTE id 2 turning from 0
        // to 1 records the purchase.
        assertEquals("50000,1", query("select gold from ATTRIBUTE") + "," + query("select value from OTHER_ATTRIBUTE where id=2"));

        farm.findViewById(R.id.open1bt).performClick();
        // The first animal in the list puts a level-1 cow with cleanrate 0 into slot 1, which
        // shows its status button and its alert icon.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("1,cow,1,0", query("select opened,type,level,cleanrate from FARM_STATUS where id=1"));
        assertEquals(View.VISIBLE, farm.findViewById(R.id.status1bt).getVisibility());
        assertEquals(View.VISIBLE, farm.findViewById(R.id.alert1img).getVisibility());
        assertEquals(3, farm.surfaceView.fpainter.animalArray.length);
        // below level 35 only one farm may be kept
        assertFalse(farm.findViewById(R.id.open2bt).isEnabled());
        assertEquals("未開放(LV35)", text(farm, R.id.open2bt));
    }

    /** A bought farm with a horse in slot 1, as the farm screen leaves it. */
    static FarmActivity farmWithHorse(GameMainActivity game) {
        // Writes the bought flag and the slot-1 horse straight into the database, skipping the
        // purchase dialogs, then opens the farm screen on that state.
        sql("update OTHER_ATTRIBUTE set value=1 where id=2");
        sql("update FARM_STATUS set opened=1,type='horse' where id=1");
        game.findViewById(R.id.farmbt).performClick();
        return next(game, FarmActivity.class);
    }

    @Test
    public void cleaningTheFarmRestoresTheRateTheClaimReads() {
        FarmActivity farm = farmWithHorse(newPlayer().get());
        farm.findViewById(R.id.status1bt).performClick();
        // Peeked rather than taken, so this intent can later carry the detail screen's result back
        // into the farm screen through receiveResult.
        Intent detailIntent = shadowOf(farm).peekNextStartedActivity();
        FarmDetailActivity detail = next(farm, FarmDetailActivity.class);
        assertEquals("健康度：0", text(detail, R.id.healthtext));
        assertEquals("效果：戰鬥經驗值x1.05 (0%)", text(detail, R.id.effecttext));

        // With the seeded MINERAL_STATUS id 3 amount, repair only shows the shortage title and
        // cleanrate stays 0.
        detail.findViewById(R.id.repairbt).performClick();
        assertEquals("材料不足喔", latestTitle());
        assertEquals("0", query("select cleanrate from FARM_STATUS where id=1"));

        // Worked case: 1200 of material id 3 allows the repair; it takes 1000, leaving 200, sets
        // cleanrate from 0 to 1 and shows health 100.
        sql("update MINERAL_STATUS set amount=1200 where id=3");
        detail.findViewById(R.id.repairbt).performClick();
        assertEquals("修復牧場?(0%)", latestTitle());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1,200", query("select cleanrate from FARM_STATUS where id=1") + "," + query("select amount from MINERAL_STATUS where id=3"));
        assertEquals("健康度：100", text(detail, R.id.healthtext));
        assertEquals(View.GONE, detail.findViewById(R.id.repairbt).getVisibility());

        // Returning the detail screen's result code to the farm screen makes it reread the slot,
        // hiding the alert icon now that cleanrate is 1.
        shadowOf(farm).receiveResult(detailIntent, shadowOf(detail).getResultCode(), null);
        assertEquals(View.INVISIBLE, farm.findViewById(R.id.alert1img).getVisibility());
    }

    @Test
    public void levelUpNeedsTheRuinOpenAndStopsAtTheMaximum() {
        GameMainActivity game = newPlayer().get();
        FarmActivity farm = farmWithHorse(game);
        farm.findViewById(R.id.status1bt).performClick();
        // The level-up button stays hidden while SHOP_STATUS id 8 is closed, as it is after
        // seeding.
        assertEquals(View.GONE, next(farm, FarmDetailActivity.class).findViewById(R.id.lvupbt).getVisibility());

        sql("update SHOP_STATUS set opened=1 where id=8");
        sql("update MINERAL_STATUS set amount=3000 where id=3");
        farm.findViewById(R.id.status1bt).performClick();
        FarmDetailActivity detail = next(farm, FarmDetailActivity.class);
        detail.findViewById(R.id.lvupbt).performClick();
        assertEquals("升級牧場?", latestTitle());
        answer(AlertDialog.BUTTON_POSITIVE);
        // One level-up from 1 to 2 uses all 3000 of material id 3, and the detail painter then
        // holds 4 animals instead of 3.
        assertEquals("2,0", query("select level from FARM_STATUS where id=1") + "," + query("select amount from MINERAL_STATUS where id=3"));
        assertEquals("區域等級：2 (MAX 5)", text(detail, R.id.leveltext));
        assertEquals(4, detail.surfaceView.fpainter.animalArray.length);

        // At level 5, the "MAX 5" shown in the level text, the button is hidden again even with
        // SHOP_STATUS id 8 open.
        sql("update FARM_STATUS set level=5 where id=1");
        farm.findViewById(R.id.status1bt).performClick();
        assertEquals(View.GONE, next(farm, FarmDetailActivity.class).findViewById(R.id.lvupbt).getVisibility());
    }

    @Test
    public void ruinChosenOnTheMapStartsFromTheMainScreen() {
        ActivityController<GameMainActivity> controller = newPlayer();
        sql("update SHOP_STATUS set opened=1 where id=8");
        GameMainActivity game = controller.get();
        game.findViewById(R.id.mapbt).performClick();
        // Peeked so the map's result can be handed back to the main screen later.
        Intent mapIntent = shadowOf(game).peekNextStartedActivity();
        MapActivity map = next(game, MapActivity.class);
        // The main screen is paused and stopped while the map covers it, so the result arrives
        // while it is stopped; the ruin launch is only checked after restart().resume().
        controller.pause().stop();
        map.findViewById(R.id.ruinbt).performClick();
        assertTrue(map.isFinishing());
        shadowOf(game).receiveResult(mapIntent, shadowOf(map).getResultCode(), null);
        controller.restart().resume();

        Intent ruin = shadowOf(game).getNextStartedActivity();
        assertEquals(RuinActivity.class.getName(), ruin.getComponent().getClassName());
        assertEquals(1, ruin.getIntExtra("ruinId", 0));
        assertEquals(0, ruin.getIntExtra("tool", -1));
    }

    @Test
    public void minedMaterialIsSettledIntoMineralStatusAndTheRuinEnds() throws Exception {
        ActivityController<GameMainActivity> controller = newPlayer();
        // Setting OTHER_ATTRIBUTE_2 id 3 and id 5 before a pause/resume makes the resumed main
        // screen start the ruin without the map; the end of the test shows ids 3 to 5 are cleared
        // once the ruin returns.
        sql("update OTHER_ATTRIBUTE_2 set value=2 where id=3");
        sql("update OTHER_ATTRIBUTE_2 set value=1234 where id=5");
        GameMainActivity game = controller.pause().resume().get();
        Intent ruinIntent = shadowOf(game).peekNextStartedActivity();
        RuinActivity ruin = next(game, RuinActivity.class);

        RuinActivity.MaterialObj deposit = null;
        // The loop does not break, so the last material with life above 20 becomes the target.
        for (RuinActivity.MaterialObj m : ruin.materialObj) {
            if (m.life > 20) {
                deposit = m;
            }
        }
        assertNotNull(deposit);
        Painter_Mining miner = ruin.miningAnime.fpainter;
        // The pad is chosen by which side of the deposit the miner is on, x first and then y.
        walk(ruin, miner.x < deposit.locX ? R.id.righttext : R.id.lefttext, deposit.locX, true);
        walk(ruin, miner.y < deposit.locY ? R.id.downtext : R.id.uptext, deposit.locY, false);
        assertEquals(0, ruin.equipcnt + ruin.itemcnt + ruin.farmcnt);
        // DOWN, one frame, UP, one frame makes a single hit, which adds exactly one unit to the
        // counter of the deposit's type (type 1, 2, 3 index equip, item, farm).
        press(ruin, R.id.hittext, MotionEvent.ACTION_DOWN);
        ruin.miningAnime.update();
        press(ruin, R.id.hittext, MotionEvent.ACTION_UP);
        ruin.miningAnime.update();
        int[] counts = {ruin.equipcnt, ruin.itemcnt, ruin.farmcnt};
        assertEquals(1, counts[deposit.type - 1]);
        assertEquals(1, ruin.equipcnt + ruin.itemcnt + ruin.farmcnt);

        int[] ids = {R.id.equipmattext, R.id.itemmattext, R.id.farmmattext};
        // The material label is updated later on the main thread, so this polls up to 40 × 50 ms,
        // about 2 s, idling the looper each time until it reads "1".
        for (int i = 0; i < 40 && !text(ruin, ids[deposit.type - 1]).equals("1"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ruin.findViewById(R.id.quitbt).performClick();
        Intent calIntent = shadowOf(ruin).peekNextStartedActivity();
        MinerCalActivity cal = next(ruin, MinerCalActivity.class);
        assertEquals("獲得中級素材：", text(cal, R.id.textView2));
        cal.findViewById(R.id.confirmbt).performClick();
        String[] amounts = {"0", "0", "0"};
        amounts[deposit.type - 1] = "1";
        // MINERAL_STATUS rows 4, 5, 6 in id order; only the mined type's row becomes 1, e.g. type
        // 2 gives "0,1,0".
        assertEquals(String.join(",", amounts), query("select amount from MINERAL_STATUS where id in (4,5,6) order by id"));

        // The settlement result finishes the ruin, and the ruin's result makes the main screen
        // clear its stored ruin values.
        shadowOf(ruin).receiveResult(calIntent, shadowOf(cal).getResultCode(), null);
        assertTrue(ruin.isFinishing());
        shadowOf(game).receiveResult(ruinIntent, shadowOf(ruin).getResultCode(), null);
        assertEquals("0,0,0", query("select value from OTHER_ATTRIBUTE_2 where id in (3,4,5) order by id"));
        // Clearing the queue first means a non-null intent after the next resume could only come
        // from a fresh ruin launch; none comes.
        shadowOf(game).clearNextStartedActivities();
        controller.pause().resume();
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    /** Holds a pad, one frame at a time, until the miner's x (or y) is within a step of target. */
    static void walk(RuinActivity ruin, int pad, int target, boolean horizontal) {
        press(ruin, pad, MotionEvent.ACTION_DOWN);
        // Capped at 200 frames; the pad is released even if the target is not reached, leaving the
        // later assertions to fail.
        for (int i = 0; i < 200; i++) {
            int at = horizontal ? ruin.miningAnime.fpainter.x : ruin.miningAnime.fpainter.y;
            // Strict less-than: with a moveUnit of 10 and the miner exactly 10 away, one more
            // frame is taken.
            if (Math.abs(at - target) < ruin.moveUnit) {
                break;
            }
            ruin.miningAnime.update();
        }
        press(ruin, pad, MotionEvent.ACTION_UP);
    }

    @Test
    public void miningScreenOpensWithThePlayersMiner() {
        newPlayer();
        MiningActivity mining = Robolectric.buildActivity(MiningActivity.class).setup().get();
        SurfaceView_Mining view = (SurfaceView_Mining) mining.findViewById(R.id.animesurface);
        assertNotNull(view.fpainter.bitmap);
        int x = view.fpainter.x;
        // With no pad held, a frame leaves the miner's x unchanged.
        view.update();
        assertEquals(x, view.fpainter.x);
    }

    /** The gallery: one picture, the app's own material icon, at content://media/images/1. */
    public static class Gallery extends ContentProvider {
        /**
         * A relative path, resolved against the test run's working directory, to one of the app's
         * own drawable files.
         */
        static final File PICTURE = new File("src/main/res/drawable/mat_steel.png");

        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the uri, projection and selection, and returns one row whose DATA column holds
         * the picture's absolute path, so any image uri resolves to that file.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {PICTURE.getAbsolutePath()});
            return cursor;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Every uri opens the same file read-only.
            return ParcelFileDescriptor.open(PICTURE, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public String getType(Uri uri) {
            return "image/png";
        }

        /** The media store's scan of the camera's output file (arg): it indexes none and hands the file's Uri back. */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // The method name is not checked, so any call returns the file Uri of the path passed
            // in arg.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void loadImageAddsEachPickedImageOnceAndClearEmptiesTheTable() {
        Robolectric.setupContentProvider(Gallery.class, "media");
        LoadImageActivity load = Robolectric.buildActivity(LoadImageActivity.class).setup().get();
        TableLayout table = (TableLayout) load.findViewById(R.id.image_table);
        // The first image through the Select menu's gallery item, the second through the Gallery button.
        load.findViewById(R.id.header_left_btn).performClick();
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        assertEquals("2 Gallery, Take Photo", items.getCount() + " " + items.getItem(0) + ", " + items.getItem(1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Pick 1 goes through the menu item clicked above, pick 2 through the Gallery button; each
        // ACTION_PICK result adds one table row, so the same picture gives 1 and then 2 rows.
        for (int picks = 1; picks <= 2; picks++) {
            if (picks == 2) {
                load.findViewById(R.id.choose_gallery).performClick();
            }
            Intent pick = shadowOf(load).getNextStartedActivity();
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            shadowOf(load).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/1")));
            assertEquals(picks, table.getChildCount());
        }
        // Index 1 holds the second pick, resolved through Gallery's DATA column to the picture's
        // path.
        assertEquals(Gallery.PICTURE.getAbsolutePath(), load.image_list.get(1));
        load.findViewById(R.id.header_right_btn).performClick();
        assertEquals(0, table.getChildCount());
    }

    @Test
    public void cameraPhotoIsAddedAndClearDeletesIt() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "media");
        LoadImageActivity load = Robolectric.buildActivity(LoadImageActivity.class).setup().get();
        load.findViewById(R.id.take_photo).performClick();
        Intent shot = shadowOf(load).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The capture intent names the file where the activity expects the photo. The test writes
        // the picture there itself and returns RESULT_OK with no data, since the activity reads
        // the shot from that file.
        File photo = new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.copy(Gallery.PICTURE.toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING); // the shot
        shadowOf(load).receiveResult(shot, Activity.RESULT_OK, null);
        assertEquals(1, ((TableLayout) load.findViewById(R.id.image_table)).getChildCount());
        load.findViewById(R.id.header_right_btn).performClick();
        // Clearing the table also deletes the photo file from disk.
        assertFalse(photo.exists());
    }
}
