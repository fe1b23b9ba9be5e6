/*
 * Robolectric tests that drive the world map flow end to end: choosing a continent, viewing
 * continent and soldier statistics, running and claiming a dungeon mission, and opening a boss's
 * soldier log. Each test starts a local game server on a fresh port and points CommonUtil.SERVERIP
 * at it, then restores the old address afterwards. Screens are reached by clicking real buttons
 * and following each started intent. Network replies land asynchronously, so assertions on them go
 * through waitFor. The local SQLite database is read or seeded through query and raw SQL.
 */
package org.solvotro.idlebrave;

import static org.solvotro.idlebrave.StartGameTest.next;
import static org.solvotro.idlebrave.StartGameTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.solvotro.idlebrave.server.GameServerStandIn;

/**
 * Robolectric supplies the Android framework, the main looper and the shadows used to read started
 * intents, dialogs and alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class WorldTest {

    /**
     * Each test gets a new server, and tests fill its public collections before any screen asks
     * for them.
     */
    GameServerStandIn server;
    /**
     * The static server address as it was before the test, kept so tearDown can put it back for
     * later tests.
     */
    String serverIp;

    @Before
    public void setUp() throws Exception {
        // Media.allow() runs before any activity is built.
        Media.allow();
        // The port is read back after start, so the client address always matches whichever port
        // this server ended on.
        server = new GameServerStandIn();
        server.start(0);
        serverIp = CommonUtil.SERVERIP;
        CommonUtil.SERVERIP = "127.0.0.1:" + server.port();
    }

    @After
    public void tearDown() {
        // The static address is restored even when a test already stopped the server itself.
        server.stop();
        CommonUtil.SERVERIP = serverIp;
    }

    /** A new hunter on the main screen, with the world unlocked and player id 1 registered. */
    GameMainActivity newPlayer() {
        // The start screen, character creation, and the main screen are opened in the same order
        // as the app does.
        StartGameTest.clickStart();
        CreateCharaActivity create = Robolectric.buildActivity(CreateCharaActivity.class).setup().get();
        StartGameTest.chooseJob(create, R.id.hunterbt);
        ((EditText) create.findViewById(R.id.nameedit)).setText("小明");
        create.findViewById(R.id.createbt).performClick();
        // The shop and attribute flags are written straight to the database after creation, so the
        // main screen reads them when it is built below.
        SQLiteDatabase db = DbUtil.getDb("idlebrave", create);
        db.execSQL("update SHOP_STATUS set opened=1 where id=18");
        db.execSQL("update OTHER_ATTRIBUTE_2 set value=1 where id=2");
        db.close();
        // The main screen is built from the intent that character creation started, so it receives
        // the same extras.
        return Robolectric.buildActivity(GameMainActivity.class, shadowOf(create).getNextStartedActivity()).setup().get();
    }

    /**
     * The world screen is reached through the map screen, as a player would.
     */
    WorldActivity openWorld(GameMainActivity game) {
        game.findViewById(R.id.mapbt).performClick();
        MapActivity map = next(game, MapActivity.class);
        map.findViewById(R.id.worldbt).performClick();
        return next(map, WorldActivity.class);
    }


    /**
     * Polls up to 100 times, idling the main looper and sleeping 50 ms each round, so a condition
     * gets about five seconds. It is checked once more at the end so a timeout fails the test.
     */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test instead of silently cutting the wait short.
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }


    /**
     * A fresh row view is bound with a null convertView, so the text can be read without laying
     * out the ListView.
     */
    static String rowText(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void choosingAContinentIsSentAndUsedByStatsAndSoldierLists() {
        // Two soldiers belong to continent 2: one alive and one killed with an empty name. A third
        // is on continent 1 and must appear in neither list.
        server.soldiers.add(GameServerStandIn.row("id", "1", "country", "2", "trainer", "勇者", "name", "小兵",
                "job", "1", "level", "35", "killed", "0"));
        server.soldiers.add(GameServerStandIn.row("id", "2", "country", "2", "trainer", "勇者", "name", "",
                "job", "13", "level", "80", "killed", "1"));
        server.soldiers.add(GameServerStandIn.row("id", "3", "country", "1", "trainer", "別人", "name", "雪兵",
                "job", "1", "level", "50", "killed", "0"));
        WorldActivity world = openWorld(newPlayer());
        ViewFlipper content = world.findViewById(R.id.contentflipper);
        // Child 0 is the continent picker, which a player without a continent sees first.
        waitFor(() -> content.getDisplayedChild() == 0);

        world.findViewById(R.id.map4bt).performClick();
        // Continent 4 can't be chosen, so the confirm button is relabelled and disabled.
        assertEquals("無法選取", text(world, R.id.confirmbt));
        assertFalse(world.findViewById(R.id.confirmbt).isEnabled());

        world.findViewById(R.id.map2bt).performClick();
        world.findViewById(R.id.confirmbt).performClick();
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("選擇風之大陸 塔南多?", shadowOf(choose).getTitle().toString());
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Child 2 is the continent data view. The server's player 1 now carries continent 2.
        waitFor(() -> content.getDisplayedChild() == 2);
        assertEquals(2, server.players.get(1).country);
        assertEquals("玩家數：1", text(world, R.id.populationtext));
        // The first visit of the day adds 3 activity points to the chosen continent.
        assertEquals("活躍度：3", text(world, R.id.activetext));

        world.findViewById(R.id.statbt).performClick();
        AlertDialog stat = ShadowAlertDialog.getLatestAlertDialog();
        // The stat dialog fills after a server reply. Its first counter shows 35, the level of the
        // live soldier, padded to six digits.
        waitFor(() -> ((TextView) stat.findViewById(R.id.stat01text)).getText().toString().equals("000035"));

        stat.findViewById(R.id.list1bt).performClick();
        SoldierListActivity soldiers = next(world, SoldierListActivity.class);
        ListView list = soldiers.findViewById(R.id.soldierlist);
        waitFor(() -> list.getAdapter() != null);
        // Only the live continent-2 soldier is listed. The killed one and the continent-1 soldier
        // are left out.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("小兵", rowText(list, 0, R.id.nametext));
        assertEquals("LV35 劍士", rowText(list, 0, R.id.leveltext));
        assertEquals("訓練者: 勇者", rowText(list, 0, R.id.trainertext));

        stat.findViewById(R.id.killedll).performClick();
        KilledSoldierListActivity killed = next(world, KilledSoldierListActivity.class);
        ListView killedList = killed.findViewById(R.id.soldierlist);
        waitFor(() -> killedList.getAdapter() != null);
        assertEquals(1, killedList.getAdapter().getCount());
        // The killed soldier has an empty name and is shown as 無名. Job 13 appears as 死靈法師.
        assertEquals("無名", rowText(killedList, 0, R.id.nametext));
        assertEquals("LV80 死靈法師", rowText(killedList, 0, R.id.leveltext));
    }

    @Test
    public void returningPlayerSeesTheirContinentAndAllContinentsData() {
        // Player 1 already has continent 3, so the world screen skips the picker. Player 2 on
        // continent 1 gives that continent a population of 1.
        server.players.put(1, new GameServerStandIn.Player());
        server.players.get(1).country = 3;
        server.players.put(2, new GameServerStandIn.Player());
        server.players.get(2).country = 1;
        // activePoint index 1 holds continent 1's activity, which shows as 7 in its summary below.
        server.activePoint[1] = 7;
        GameMainActivity game = newPlayer();
        WorldActivity world = openWorld(game);
        waitFor(() -> ((ViewFlipper) world.findViewById(R.id.contentflipper)).getDisplayedChild() == 2);
        assertEquals("火之大陸 芙拉姆", text(world, R.id.countrytext));
        assertEquals("活躍度：3", text(world, R.id.activetext));
        // The dialog reports the 3 points added by this first daily visit.
        assertEquals("今日首次進入地圖\n貢獻活躍度3點", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        world.findViewById(R.id.allmapbt).performClick();
        // The all-continents summaries arrive asynchronously, so the test waits until the first
        // one has text.
        waitFor(() -> text(world, R.id.map1datatext).length() > 0);
        assertEquals("雪之大陸普利札\n玩家數：1\n活躍度：7", text(world, R.id.map1datatext));
        assertEquals("火之大陸芙拉姆\n玩家數：1\n活躍度：3", text(world, R.id.map3datatext));
        world.findViewById(R.id.backtodatabt).performClick();
        // The back button returns the flipper to the data view at child 2.
        assertEquals(2, ((ViewFlipper) world.findViewById(R.id.contentflipper)).getDisplayedChild());

        WorldActivity again = openWorld(game);
        waitFor(() -> ((ViewFlipper) again.findViewById(R.id.contentflipper)).getDisplayedChild() == 2);
        assertEquals("活躍度：3", text(again, R.id.activetext)); // the day's visit counted once
    }

    @Test
    public void dungeonStartWaitsForTheMission() {
        // With the server down, the dungeon screen gets no mission, so pressing start must not
        // open the preparation screen.
        server.stop();
        DungeonActivity dungeon = Robolectric.buildActivity(DungeonActivity.class).setup().get();
        dungeon.findViewById(R.id.startbt).performClick();
        assertNull(shadowOf(dungeon).getNextStartedActivity());
    }

    @Test
    public void dungeonRunIsPreparedStartedPlayedAndClaimed() {
        GameMainActivity game = newPlayer();
        SQLiteDatabase db = DbUtil.getDb("idlebrave", game);
        // A completed map 6003 row is what makes the first dungeon button show up. needexp is set
        // to 1000 so the exp payout can be measured.
        db.execSQL("insert into MAP_STATUS (mapid,complete) values (6003,31)");
        db.execSQL("update ATTRIBUTE set needexp=1000");
        db.close();
        WorldActivity world = openWorld(game);
        waitFor(() -> world.findViewById(R.id.dungeonbt1).getVisibility() == View.VISIBLE);
        world.findViewById(R.id.dungeonbt1).performClick();
        DungeonActivity dungeon = next(world, DungeonActivity.class);
        waitFor(() -> text(dungeon, R.id.dungeonnametext).equals("迷霧洞窟(雪之大陸)"));
        assertEquals("探索需時:24時 0分", text(dungeon, R.id.dungeonneedtimetext));
        dungeon.findViewById(R.id.recordbt).performClick();
        // The server has no run records yet, so the record view shows its empty-data text.
        waitFor(() -> dungeon.findViewById(R.id.nodatatext).getVisibility() == View.VISIBLE);

        dungeon.findViewById(R.id.startbt).performClick();
        PrepareActivity_dungeon prepare = next(dungeon, PrepareActivity_dungeon.class);
        prepare.charaMainAnime.surfaceCreated(prepare.charaMainAnime.getHolder()); // as the shown window does
        View output = prepare.findViewById(R.id.outputll);
        prepare.findViewById(R.id.confirmpreparebt).performClick();
        waitFor(() -> output.getVisibility() == View.VISIBLE);
        // Adding time hides the prepared output and brings back the confirm button, so the run has
        // to be confirmed again.
        prepare.findViewById(R.id.addtimebt).performClick();
        assertEquals(View.GONE, output.getVisibility());
        assertEquals(View.VISIBLE, prepare.findViewById(R.id.confirmpreparebt).getVisibility());
        prepare.findViewById(R.id.confirmpreparebt).performClick();
        waitFor(() -> output.getVisibility() == View.VISIBLE);
        prepare.findViewById(R.id.startbt).performClick();
        // Starting returns RESULT_OK and writes the adventure and its dungeon mission to the
        // database. 40 and 60 are the stored per-phase exp and gold units.
        assertEquals(Activity.RESULT_OK, shadowOf(prepare).getResultCode());
        assertEquals("9901,14,1,迷霧洞窟,40,60,1", query(game, "select map,totalphase,dungeonid,dungeonname,expunit,goldunit,country"
                + " from ADVENTURE_MAIN A,DUNGEON_MISSION D where D.mainid=A.id"));
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getNextScheduledAlarm() != null);

        // Each broadcast to AlarmReceiver plays one phase, and the looper is idled after each one.
        // Fourteen rounds bring completephase up to totalphase, and isend becomes 1.
        for (int phase = 0; phase < 14; phase++) {
            game.sendBroadcast(new Intent(game, AlarmReceiver.class));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("14,1", query(game, "select completephase,isend from ADVENTURE_MAIN"));

        game.findViewById(R.id.logbt).performClick();
        LogActivity log = next(game, LogActivity.class);
        log.findViewById(R.id.adventurelogbt).performClick();
        AdventureLogActivity advLog = next(log, AdventureLogActivity.class);
        ListView logList = advLog.findViewById(R.id.loglist);
        logList.getAdapter().getView(0, null, logList).findViewById(R.id.rewardbt).performClick();
        AdventureRecordActivity record = next(advLog, AdventureRecordActivity.class);
        // The listed rewards equal 14 phases times the stored units: 14×40=560 exp and 14×60=840
        // gold.
        assertEquals("關卡經驗值：560|關卡獎金：840", AdventureRecordTest.rewards(record));
        record.findViewById(R.id.getrewardbt).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "貢獻國家活躍度：1".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // needexp drops by the 560 claimed, from 1000 to 440.
        assertEquals("440,840", query(game, "select needexp,gold from ATTRIBUTE")); // paid just what it listed
        assertEquals("14", server.dungeon.get("complete_phase"));
        // The claim also reports the 14 phases to the server and adds 1 point to continent 1.
        assertEquals(1, server.activePoint[1]);

        world.findViewById(R.id.dungeonbt1).performClick();
        DungeonActivity again = next(world, DungeonActivity.class);
        // Reopening the dungeon shows the accumulated time from the server, which now includes
        // this run.
        waitFor(() -> text(again, R.id.dungeoncompletetimetext).equals("目前累積:1時 10分"));
        again.findViewById(R.id.recordbt).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.recordlist) != null);
        ListView records = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.recordlist);
        // The new run record lists the player's own character first.
        assertEquals("小明", rowText(records, 0, R.id.itemname));
    }

    @Test
    public void soldiersLogOpensFromTheBossRecord() {
        // The server's boss mission data and the soldier log rows are seeded before the world
        // screen loads them.
        server.dungeon.put("complete_phase", "288");
        server.totals.add(GameServerStandIn.row("kind", "boss", "mission", "1", "user", "bob", "title", "",
                "chara", "Bob", "avatar", "actor004", "totalphase", "1200"));
        server.soldierLog.add(GameServerStandIn.row("id", "1", "mainid", "1", "damage", "3500", "killed", "2",
                "critical", "1", "formattime", "2026-12-16 12:00:00"));
        GameMainActivity game = newPlayer();
        SQLiteDatabase db = DbUtil.getDb("idlebrave", game);
        db.execSQL("insert into MAP_STATUS (mapid,complete) values (6003,31)");
        db.close();
        WorldActivity world = openWorld(game);
        // The boss button for the same completed map becomes visible once the server data has
        // loaded.
        waitFor(() -> world.findViewById(R.id.battlebt1).getVisibility() == View.VISIBLE);
        world.findViewById(R.id.battlebt1).performClick();
        BossActivity boss = next(world, BossActivity.class);
        waitFor(() -> text(boss, R.id.nametext).equals("霜巨人"));
        boss.findViewById(R.id.recordbt).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The record dialog's soldier button opens the soldier log for this boss's continent.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.soldierbt).performClick();

        SoldierLogActivity soldierLog = next(boss, SoldierLogActivity.class);
        assertEquals("雪之大陸 作戰紀錄", text(soldierLog, R.id.titletext));
        ListView list = soldierLog.findViewById(R.id.soldierloglist);
        waitFor(() -> list.getAdapter() != null);
        // The log row shows only the date part of the formatted time.
        assertEquals("2026-12-16", rowText(list, 0, R.id.datetext));
        // A critical flag of 1 adds the (大成功!) prefix in front of the boss damage line.
        assertEquals("(大成功!)\n造成BOSS傷害3500", rowText(list, 0, R.id.damagetext));
        assertEquals("(折損2名人員)", rowText(list, 0, R.id.killedtext));
    }

    /**
     * Reads only the first row, joining its columns with commas. For example, columns 14 and 1
     * give "14,1". No rows give an empty string.
     */
    static String query(Activity a, String sql) {
        // A separate connection is opened and closed on every call, so each read sees the app's
        // latest writes.
        SQLiteDatabase db = DbUtil.getDb("idlebrave", a);
        Cursor c = db.rawQuery(sql, null);
        StringBuilder sb = new StringBuilder();
        if (c.moveToFirst()) {
            for (int i = 0; i < c.getColumnCount(); i++) sb.append(i > 0 ? "," : "").append(c.getString(i));
        }
        c.close();
        db.close();
        return sb.toString();
    }
}
