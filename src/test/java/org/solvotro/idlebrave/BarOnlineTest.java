/*
 * Robolectric tests of the bar, guestbook, helper, reward-ad, cross-mission and world boss
 * screens. setUp starts a local game server on a free port for each test, and tearDown stops it.
 * Screen replies come over the network on other threads, so tests poll with waitFor until a view,
 * dialog or table changes. settle gives a reply that must not arrive the time to show up. Static
 * helpers walk the screens, read the first row of a local table, start a run from PrepareActivity
 * and fire its alarms, and tests then check both the screens and the server's collections.
 */
package org.solvotro.idlebrave;

import static org.solvotro.idlebrave.StartGameTest.next;
import static org.solvotro.idlebrave.StartGameTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.solvotro.idlebrave.server.GameServerStandIn;

import java.util.function.BooleanSupplier;

/** The bar and the online screens against the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BarOnlineTest {

    /**
     * A new server is built for each test, so players, messages, helpers and records never carry
     * over between tests.
     */
    GameServerStandIn server;

    @Before
    public void setUp() throws Exception {
        Media.allow();
        server = new GameServerStandIn();
        // Port 0 lets the server pick a free port, and port() reads it back to build the address
        // the app calls.
        server.start(0);
        CommonUtil.SERVERIP = "127.0.0.1:" + server.port();
        // PostActivity later shows this account's name up to the @, prefixed with an @.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("alice@gmail.com", "com.google"));
    }

    @After
    public void tearDown() {
        // The server is stopped so that each test ends with no server left running.
        server.stop();
    }

    /** A new character on the main screen, with the map's bar (shop 4) open. */
    static GameMainActivity newPlayer() {
        GameMainActivity game = MapBadgesTest.newPlayer();
        // Shop 4, the bar, is opened on top of a fresh MapBadgesTest player.
        sql(game, "update SHOP_STATUS set opened=1 where id=4");
        return game;
    }


    static BarActivity openBar(GameMainActivity game) {
        game.findViewById(R.id.mapbt).performClick();
        MapActivity map = next(game, MapActivity.class);
        map.findViewById(R.id.barbt).performClick();
        return next(map, BarActivity.class);
    }

    static void waitFor(BooleanSupplier done) {
        // Polls for up to 5000 ms and fails the test if the condition never holds.
        assertTrue(MapBadgesTest.waitFor(done, 5000));
    }

    /** Gives a reply that should not come the time to come. */
    static void settle() {
        // The condition never holds, so this always waits the full 500 ms, and its false result is
        // ignored.
        MapBadgesTest.waitFor(() -> false, 500);
    }

    static void sql(Activity activity, String statement) {
        MapBadgesTest.sql(activity, statement);
    }

    static String query(Activity activity, String sql) {
        // Each call opens and closes its own database handle.
        SQLiteDatabase db = DbUtil.getDb("idlebrave", activity);
        Cursor c = db.rawQuery(sql, null);
        StringBuilder sb = new StringBuilder();
        // Only the first row is read, with its columns joined by commas, and no row gives an empty
        // string.
        if (c.moveToFirst()) {
            for (int i = 0; i < c.getColumnCount(); i++) sb.append(i > 0 ? "," : "").append(c.getString(i));
        }
        c.close();
        db.close();
        return sb.toString();
    }


    static String rowText(ListView list, int row, int id) {
        // Builds a fresh row view from the adapter with no recycled view, so any row can be read
        // whether or not the ListView has laid it out.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        // Returns null when no alert dialog has been shown in this test.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The Prepare screen as SelectStageActivity opens it for a stage, with its sprite's surface up. */
    static PrepareActivity prepare(Intent intent) {
        PrepareActivity prepare = Robolectric.buildActivity(PrepareActivity.class, intent).setup().get();
        // setup has run the lifecycle, and the surface callbacks are fired by hand so the sprite's
        // surface exists before any button is used.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(prepare.charaMainAnime).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return prepare;
    }

    /** Confirms (answering the tips) and starts the adventure. */
    static void start(PrepareActivity prepare) {
        // Tips may pop up both on confirm and on start, so they are answered before each click.
        // The start button is awaited because it turns visible only after the confirm step.
        answerTips();
        prepare.findViewById(R.id.confirmpreparebt).performClick();
        waitFor(() -> prepare.findViewById(R.id.startbt).getVisibility() == View.VISIBLE);
        answerTips();
        prepare.findViewById(R.id.startbt).performClick();
        // A started run finishes PrepareActivity with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(prepare).getResultCode());
    }

    /** OKs the tip dialogs on screen. */
    static void answerTips() {
        // At most three dialogs are OK'd. The main looper is idled after each so a following tip
        // can show, and the loop stops as soon as no dialog is showing.
        for (int i = 0; i < 3 && dialog() != null && dialog().isShowing(); i++) {
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Intent stage(int stage, String name) {
        return new Intent(RuntimeEnvironment.getApplication(), PrepareActivity.class)
                .putExtra("stage", stage).putExtra("stageName", name).putExtra("dayNight", 1);
    }

    /** Lets the phase alarms go off as the system would, at most `most` of them. */
    static void play(int most) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm;
        // Each alarm's PendingIntent is sent and the looper idled, so the next phase's alarm is in
        // place before it is looked up. The loop stops early once no alarm is left.
        for (int i = 0; i < most && (alarm = alarms.getNextScheduledAlarm()) != null; i++) {
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Main screen → log → adventure log → the first adventure's record. */
    static AdventureRecordActivity record(GameMainActivity game) {
        game.findViewById(R.id.logbt).performClick();
        LogActivity log = next(game, LogActivity.class);
        log.findViewById(R.id.adventurelogbt).performClick();
        AdventureLogActivity list = next(log, AdventureLogActivity.class);
        ListView rows = list.findViewById(R.id.loglist);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.rewardbt).performClick();
        return next(list, AdventureRecordActivity.class);
    }

    @Test
    public void newPlayerGetsAnIdAndTheDailyRewardOnceADay() {
        GameMainActivity game = newPlayer();
        BarActivity bar = openBar(game);
        assertEquals("歡迎來到酒館！", text(bar, R.id.msgtext));
        // The first visit to the bar gives the player an id and the daily gift. Waiting for the
        // gift dialog also waits for that id, which is #000001 for the server's first player.
        waitFor(() -> "每日來店禮".equals(shadowOf(dialog()).getTitle().toString()));
        assertEquals("#000001", text(bar, R.id.playeridtext));
        // After the gift, row 2 of OTHER_ATTRIBUTE_2 holds 1, and the gift itself is 6 of item 11
        // and 2 of item 16.
        assertEquals("1", query(game, "select value from OTHER_ATTRIBUTE_2 where id=2"));
        assertEquals("6,2", query(game, "select sum(itemid=11),sum(itemid=16) from ITEM"));

        ViewFlipper pages = bar.findViewById(R.id.buttonflipper);
        // The contact button flips to page 3, and back returns to page 0 rather than leaving the
        // screen.
        bar.findViewById(R.id.contactbt).performClick();
        assertEquals(3, pages.getDisplayedChild());
        assertEquals("有什麼意見都歡迎告訴我們。", text(bar, R.id.msgtext));
        bar.onBackPressed();
        assertEquals(0, pages.getDisplayedChild());

        // The gift dialog is kept so the second visit can be told apart: either no new dialog was
        // shown, or the latest one is not the gift.
        AlertDialog gift = dialog();
        BarActivity again = openBar(game);
        assertEquals("#000001", text(again, R.id.playeridtext));
        settle();
        assertTrue(dialog() == gift || !"每日來店禮".equals(shadowOf(dialog()).getTitle().toString()));
        assertEquals("6,2", query(game, "select sum(itemid=11),sum(itemid=16) from ITEM"));
        // The id stays #000001, the items are unchanged, and the server still holds one player.
        assertEquals(1, server.players.size());
    }

    @Test
    public void leavingTheBarBeforeTheDailyRewardStillGivesItWithNoDialogOnTheLeftScreen() {
        GameMainActivity game = newPlayer();
        openBar(game).onBackPressed();
        // Even after leaving at once, the reply still lands and the items arrive. After settle,
        // the latest dialog, if any, is not the gift.
        waitFor(() -> "6,2".equals(query(game, "select sum(itemid=11),sum(itemid=16) from ITEM")));
        settle();
        assertTrue(dialog() == null || !"每日來店禮".equals(shadowOf(dialog()).getTitle().toString()));
    }

    /** A new player's bar → guestbook → chat area, with its first page shown. */
    GuestbookActivity openChatArea() {
        BarActivity bar = openBar(newPlayer());
        bar.findViewById(R.id.guestbookbt).performClick();
        GuestEntranceActivity entrance = next(bar, GuestEntranceActivity.class);
        entrance.findViewById(R.id.chatareabt).performClick();
        GuestbookActivity book = next(entrance, GuestbookActivity.class);
        // The load is taken as done once the list has an adapter.
        waitFor(() -> ((ListView) book.findViewById(R.id.guestbooklist)).getAdapter() != null);
        return book;
    }

    @Test
    public void postedMessageShowsOnTheGuestbookPageAndEmptyIsRefused() {
        // Ten posts with ids 3 to 12 go into area 1. The first page shows the newest, msg12, and
        // row 15 of OTHER_ATTRIBUTE stores 12, the highest id seen.
        for (int id = 3; id <= 12; id++) {
            server.messages.add(GameServerStandIn.row("id", "" + id, "area", "1", "avatar", "actor004", "title", "",
                    "chara", "Bob", "user", "bob", "time", "2026-12-16 12:00:00", "content", "msg" + id));
        }
        GuestbookActivity book = openChatArea();
        ListView list = book.findViewById(R.id.guestbooklist);
        assertEquals("msg12", rowText(list, 0, R.id.contenttext));
        assertEquals("12", query(book, "select value from OTHER_ATTRIBUTE where id=15"));
        // Page 2 of 5 holds a single welcome row, and going back refills the 10 posts.
        book.findViewById(R.id.nextbt).performClick();
        assertEquals(" 2/5 ", text(book, R.id.pagetext));
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("歡迎來到留言板", rowText(list, 0, R.id.contenttext));
        book.findViewById(R.id.prevbt).performClick();
        waitFor(() -> list.getAdapter().getCount() == 10);

        book.findViewById(R.id.postbt).performClick();
        Intent postIntent = shadowOf(book).getNextStartedActivity();
        PostActivity post = Robolectric.buildActivity(PostActivity.class, postIntent).setup().get();
        assertEquals("@alice", text(post, R.id.accounttext));
        ((EditText) post.findViewById(R.id.contentedit)).setText(" ' ");
        post.findViewById(R.id.sendbt).performClick();
        settle();
        assertTrue(!post.isFinishing());
        assertEquals(12, server.messages.size());

        ((EditText) post.findViewById(R.id.contentedit)).setText("大家好");
        post.findViewById(R.id.sendbt).performClick();
        waitFor(post::isFinishing);
        assertEquals("13", query(book, "select value from OTHER_ATTRIBUTE where id=15"));
        shadowOf(book).receiveResult(postIntent, Activity.RESULT_CANCELED, null);
        waitFor(() -> rowText(list, 0, R.id.contenttext).equals("大家好"));
        assertEquals("勇者", rowText(list, 0, R.id.titlenametext));
    }

    @Test
    public void anAreaWithNoMessagesOpensEmpty() {
        // With the server's list cleared, the adapter is still set but holds no rows.
        server.messages.clear();
        GuestbookActivity book = openChatArea();
        ListView list = book.findViewById(R.id.guestbooklist);
        assertEquals(0, list.getAdapter().getCount());
    }

    /** A hire of this player by another one, as the hirer's sendhelprecord stores it. */
    void hiredBy(String recordId, String stage) {
        // Each hire goes into the server's help records with checked 0, and the helper field is
        // the user this test's account maps to.
        server.helpRecords.add(GameServerStandIn.row("recordid", recordId, "avatar", "actor004", "title", "", "chara", "Bob",
                "user", "bob", "stage", stage, "helper", "alice", "time", "2026-12-16 12:00:00", "checked", "0"));
    }

    static View firstRecord(MyDataActivity mine, int row) {
        // Despite its name, this returns the given row, built fresh once the adapter exists.
        ListView records = mine.findViewById(R.id.recordlist);
        waitFor(() -> records.getAdapter() != null);
        return records.getAdapter().getView(row, null, records);
    }

    @Test
    public void registeredHelperTakesTheExpOfEachHireOnce() {
        GameMainActivity game = newPlayer();
        BarActivity bar = openBar(game);
        bar.findViewById(R.id.registerbt).performClick();
        MyDataActivity mine = next(bar, MyDataActivity.class);
        // With no earlier registration the screen shows the no-data text. Sending then stores
        // chara 勇者, job 1 and level 1 on the server.
        waitFor(() -> mine.findViewById(R.id.nodatatext).getVisibility() == View.VISIBLE);
        mine.findViewById(R.id.sendbt).performClick();
        waitFor(mine::isFinishing);
        assertEquals("勇者,1,1", server.helpers.get("alice").get("chara") + ","
                + server.helpers.get("alice").get("job") + "," + server.helpers.get("alice").get("level"));

        hiredBy("1", "603");
        String hp = query(game, "select hp from ATTRIBUTE");
        bar.findViewById(R.id.registerbt).performClick();
        MyDataActivity again = next(bar, MyDataActivity.class);
        waitFor(() -> again.findViewById(R.id.prevdatall).getVisibility() == View.VISIBLE);
        assertEquals("Lv1 劍士", text(again, R.id.prevlvjobtext));
        View row = firstRecord(again, 0);
        // Stage 603 shows as 2-9 in the record row.
        assertEquals("進行 2-9", ((TextView) row.findViewById(R.id.stagenametext)).getText().toString());
        row.findViewById(R.id.checkbt).performClick();
        // The check button hides once the exp has been taken, and the server's record then reads
        // checked 1.
        waitFor(() -> row.findViewById(R.id.checkbt).getVisibility() == View.GONE);
        assertEquals("獲得組隊經驗值:270", shadowOf(dialog()).getMessage().toString());
        // 270 exp: lv 1 -> 3 passes the even lv 2 once, so the job's units are added once
        assertEquals("3,218," + (Integer.parseInt(hp) + 20), query(game, "select lv,needexp,hp from ATTRIBUTE"));
        assertEquals("1", server.helpRecords.get(0).get("checked"));

        sql(game, "update ATTRIBUTE set job=11,lv=99,needexp=10");   // an advanced job goes past 99
        // Changing the server's job to 14 makes the earlier data show as Lv1 賢者. With needexp at
        // only 10, the new hire lifts lv 99 to 100.
        server.helpers.get("alice").put("job", "14");
        hiredBy("2", "101");
        bar.findViewById(R.id.registerbt).performClick();
        MyDataActivity third = next(bar, MyDataActivity.class);
        assertEquals("Lv99 聖騎士", text(third, R.id.lvjobtext));
        waitFor(() -> third.findViewById(R.id.prevdatall).getVisibility() == View.VISIBLE);
        assertEquals("Lv1 賢者", text(third, R.id.prevlvjobtext));
        // Row 1 is the hire checked before and has no button, while row 0 is the new hire.
        assertEquals(View.GONE, firstRecord(third, 1).findViewById(R.id.checkbt).getVisibility());
        View second = firstRecord(third, 0);
        second.findViewById(R.id.checkbt).performClick();
        waitFor(() -> second.findViewById(R.id.checkbt).getVisibility() == View.GONE);
        assertEquals("100", query(game, "select lv from ATTRIBUTE"));
    }

    @Test
    public void hiredOnlineHelperIsPaidAndReportedWhenTheAdventureStarts() {
        // A level 40 helper with job 12 is shown as 刺客.
        server.helpers.put("bob", GameServerStandIn.row("avatar", "actor004", "title", "", "chara", "Bob", "user", "bob",
                "sendtime", "2026-12-16 12:00:00", "level", "40", "job", "12"));
        GameMainActivity game = newPlayer();
        sql(game, "update ATTRIBUTE set gold=1000");
        BarActivity bar = openBar(game);
        bar.findViewById(R.id.scoutbt).performClick();
        bar.findViewById(R.id.onlinehelperbt).performClick();
        OnlineHelperActivity helpers = next(bar, OnlineHelperActivity.class);
        waitFor(() -> helpers.findViewById(R.id.helper1ll).getVisibility() == View.VISIBLE);
        assertEquals("Bob", text(helpers, R.id.titlenametext1));
        assertEquals("Lv40 刺客", text(helpers, R.id.leveljobtext1));
        helpers.findViewById(R.id.hirebt1).performClick();
        assertEquals("確定雇用？", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Hiring stores the helper in ONLINE_HELPER with hired 1. Gold reads 1000 - 250 = 750 only
        // after the run starts.
        assertEquals("bob,1", query(game, "select user,hired from ONLINE_HELPER"));

        start(prepare(stage(101, "1-1")));
        assertEquals("750", query(game, "select gold from ATTRIBUTE"));
        // The server's help record appears after the start and carries this user, stage 101, the
        // helper and the chara name.
        waitFor(() -> server.helpRecords.size() == 1);
        assertEquals("alice,101,bob,勇者", server.helpRecords.get(0).get("user") + "," + server.helpRecords.get(0).get("stage")
                + "," + server.helpRecords.get(0).get("helper") + "," + server.helpRecords.get(0).get("chara"));
    }

    @Test
    public void rewardedAdFinishesTheRunningAdventureOnceADay() throws Exception {
        GameMainActivity game = newPlayer();
        start(prepare(stage(101, "1-1")));
        // One alarm of the default 12-phase run has fired.
        play(1);
        assertEquals("12,1,0", query(game, "select totalphase,completephase,isend from ADVENTURE_MAIN"));
        BarActivity bar = openBar(game);
        bar.findViewById(R.id.guestbookbt).performClick();
        GuestEntranceActivity entrance = next(bar, GuestEntranceActivity.class);
        assertEquals(View.VISIBLE, entrance.findViewById(R.id.adll).getVisibility());
        entrance.findViewById(R.id.adbt).performClick();
        // The ad button finishes all 12 phases at once, each a success, with one monster record
        // and one material record per phase. It also clears the alarm.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("12,12,1", query(game, "select totalphase,completephase,isend from ADVENTURE_MAIN"));
        assertEquals("12,12", query(game, "select count(*),sum(success) from ADVENTURE_SUB"));
        assertEquals("12,12", query(game, "select count(distinct case when type='monster' then subid end),"
                + "count(distinct case when type='material' then subid end) from ADVENTURE_RECORD"));
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        // Once used, the ad button is gone from this entrance.
        assertEquals(View.GONE, entrance.findViewById(R.id.adbt).getVisibility());

        // After claiming and starting a new run, a fresh entrance keeps the ad area invisible,
        // since the ad has been used today.
        record(game).findViewById(R.id.getrewardbt).performClick();
        start(prepare(stage(101, "1-1")));
        assertEquals("1", query(game, "select count(*) from ADVENTURE_MAIN where isend=0"));
        bar.findViewById(R.id.guestbookbt).performClick();
        GuestEntranceActivity later = next(bar, GuestEntranceActivity.class);
        assertEquals(View.INVISIBLE, later.findViewById(R.id.adll).getVisibility());
    }

    @Test
    public void crossMissionStartedPlayedAndClaimedSendsItsDamageToTheRecords() throws Exception {
        GameMainActivity game = newPlayer();
        // Shop 13 opens the cross mission from the map.
        sql(game, "update SHOP_STATUS set opened=1 where id=13");
        game.findViewById(R.id.mapbt).performClick();
        MapActivity map = next(game, MapActivity.class);
        map.findViewById(R.id.crossmissionbt).performClick();
        CrossMissionActivity cross = next(map, CrossMissionActivity.class);
        // The boss name and its 100000 hp arrive from the server.
        waitFor(() -> text(cross, R.id.nametext).equals("冰龍"));
        assertEquals("100000/100000", text(cross, R.id.hptext));
        cross.findViewById(R.id.preparebt).performClick();
        // PrepareActivity is built from the intent that the cross screen started.
        PrepareActivity prepare = prepare(shadowOf(cross).getNextStartedActivity());
        start(prepare);
        // A cross run stores map 1_c and 12 phases.
        assertEquals("1_c,12", query(game, "select map,totalphase from ADVENTURE_MAIN"));
        play(12);
        assertEquals("1", query(game, "select isend from ADVENTURE_MAIN"));

        AdventureRecordActivity record = record(game);
        record.findViewById(R.id.getrewardbt).performClick();
        String message = shadowOf(dialog()).getMessage().toString();
        // The claim message starts with 本次傷害值：, and the damage runs up to the first newline.
        String damage = message.substring("本次傷害值：".length(), message.indexOf('\n'));
        // Sending the damage adds one totals row on the server, and both the cross total and row 1
        // of CROSS_RECORD hold it.
        waitFor(() -> server.totals.size() == 1);
        assertEquals(damage, server.cross.get("currcomplete"));
        assertEquals(damage, query(game, "select damage from CROSS_RECORD where id=1"));

        map.findViewById(R.id.crossmissionbt).performClick();
        CrossMissionActivity again = next(map, CrossMissionActivity.class);
        waitFor(() -> text(again, R.id.nametext).equals("冰龍"));
        // The hp shown is 100000 minus the damage sent, so a damage of 1234 shows as 98766/100000.
        assertEquals((100000 - Integer.parseInt(damage)) + "/100000", text(again, R.id.hptext));
        again.findViewById(R.id.recordbt).performClick();
        // The records dialog fills once its list loads, so the wait checks for its ListView.
        waitFor(() -> dialog().findViewById(R.id.recordlist) != null);
        ListView records = dialog().findViewById(R.id.recordlist);
        assertEquals("勇者", rowText(records, 0, R.id.itemname));
        assertEquals("累計傷害量：" + damage, rowText(records, 0, R.id.itemeffect));
    }

    @Test
    public void bossStartedFromTheWorldPlayedAndClaimedSendsItsDamage() throws Exception {
        // 288 completed phases and one totals row from another player seed the dungeon record. At
        // 5 minutes a phase this shows as 288 × 5 = 1440 minutes, that is 24時0分.
        server.dungeon.put("complete_phase", "288");
        server.totals.add(GameServerStandIn.row("kind", "dungeon", "mission", "1", "user", "bob", "title", "勇士",
                "chara", "Bob", "avatar", "actor004", "totalphase", "288"));
        GameMainActivity game = newPlayer();
        // Shop 18 opens the world from the map.
        sql(game, "update SHOP_STATUS set opened=1 where id=18");
        sql(game, "insert into MAP_STATUS (mapid,complete) values (6003,31)");
        game.findViewById(R.id.mapbt).performClick();
        MapActivity map = next(game, MapActivity.class);
        map.findViewById(R.id.worldbt).performClick();
        WorldActivity world = next(map, WorldActivity.class);
        waitFor(() -> world.findViewById(R.id.battlebt1).getVisibility() == View.VISIBLE);
        world.findViewById(R.id.battlebt1).performClick();
        BossActivity boss = next(world, BossActivity.class);
        waitFor(() -> text(boss, R.id.nametext).equals("霜巨人"));
        boss.findViewById(R.id.preparebt).performClick();
        start(prepare(shadowOf(boss).getNextStartedActivity()));
        // The boss run stores map 9902 and a BOSS_MISSION row linked by mainid, with boss 1 and
        // 50000 needed.
        assertEquals("9902,1,霜巨人,50000", query(game, "select map,bossid,bossname,completeneed from ADVENTURE_MAIN A,BOSS_MISSION B"
                + " where B.mainid=A.id"));
        play(12);

        record(game).findViewById(R.id.getrewardbt).performClick();
        // Here the whole message after the prefix is the damage, since no newline follows it.
        String damage = shadowOf(dialog()).getMessage().toString().substring("本次傷害值：".length());
        // The seeded totals row plus this run's row makes 2.
        waitFor(() -> server.totals.size() == 2);
        assertEquals(damage, server.boss.get("currcomplete"));
        world.findViewById(R.id.battlebt1).performClick();
        BossActivity again = next(world, BossActivity.class);
        // The boss hp is fetched again, so the wait is for the text to reach 50000 minus the
        // damage.
        waitFor(() -> text(again, R.id.hptext).equals((50000 - Integer.parseInt(damage)) + "/50000"));
        again.findViewById(R.id.recordbt).performClick();
        waitFor(() -> dialog().findViewById(R.id.recordlist) != null);
        ListView records = dialog().findViewById(R.id.recordlist);
        assertEquals("累計傷害量：" + damage, rowText(records, 0, R.id.itemeffect));
        AlertDialog bossRecords = dialog();
        again.findViewById(R.id.dungeonbt).performClick();
        // The dungeon button opens a second records dialog, so the wait is for any dialog other
        // than the boss one.
        waitFor(() -> dialog() != bossRecords);
        ListView explored = dialog().findViewById(R.id.recordlist);
        assertEquals("[勇士]Bob", rowText(explored, 0, R.id.itemname));
        assertEquals("累計探索：24時0分", rowText(explored, 0, R.id.itemeffect));
    }
}
