/*
 * Robolectric tests cover the training ground and the team screen: buying skill training that ends
 * by alarm, advanced job training, choosing and upgrading a sub-job, the record lists, and hiring,
 * naming, exploring with, mining with and uploading team members. setUp starts a local game server
 * on a free port and points CommonUtil.SERVERIP at it; tearDown stops it, so each test gets its
 * own server. A test writes rows with sql(), then walks main screen → map → training (→ team)
 * through next(). Timed outcomes are produced by moving stored start times back instead of
 * waiting. Results are read with query() as joined strings, and dialogs are answered with
 * clickDialog().
 */
package org.solvotro.idlebrave;

import static org.solvotro.idlebrave.StartGameTest.next;
import static org.solvotro.idlebrave.StartGameTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.solvotro.idlebrave.server.GameServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class TrainingTeamTest {

    /**
     * Serves the uploads and player lookups of the team screen; tests read its players and
     * soldiers directly.
     */
    GameServerStandIn server;

    @Before
    public void setUp() throws Exception {
        Media.allow();
        server = new GameServerStandIn();
        // Port 0 lets the server pick a free port, which port() then reports.
        server.start(0);
        CommonUtil.SERVERIP = "127.0.0.1:" + server.port();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A new warrior made through the title screen; returns the Intent that opens the main screen. */
    static Intent newWarrior() {
        StartGameTest.clickStart();
        CreateCharaActivity create = Robolectric.buildActivity(CreateCharaActivity.class).setup().get();
        StartGameTest.chooseJob(create, R.id.warriorbt);
        ((EditText) create.findViewById(R.id.nameedit)).setText("勇者");
        create.findViewById(R.id.createbt).performClick();
        // Returns the main-screen intent without building the screen, so a test can first write
        // rows that the main screen reads on setup.
        return shadowOf(create).getNextStartedActivity();
    }

    static void sql(String statement, Object... args) {
        SQLiteDatabase db = DbUtil.getDb("idlebrave", RuntimeEnvironment.getApplication());
        // The args are bound to the ? placeholders in order.
        db.execSQL(statement, args);
        db.close();
    }

    /**
     * Joins columns with "," and rows with "|", e.g. rows (1,0) and (2,0) give "1,0|2,0"; an empty
     * result gives "".
     */
    static String query(String select) {
        SQLiteDatabase db = DbUtil.getDb("idlebrave", RuntimeEnvironment.getApplication());
        Cursor c = db.rawQuery(select, null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            // The separator is "" for the very first column of the result, "|" for column 0 of
            // each later row, and "," for every later column.
            for (int i = 0; i < c.getColumnCount(); i++) sb.append(i == 0 ? (sb.length() == 0 ? "" : "|") : ",").append(c.getString(i));
        }
        c.close();
        db.close();
        return sb.toString();
    }



    static void clickDialog(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the training screen from the main screen, the way the player walks there. */
    static TrainingActivity openTraining(GameMainActivity game) {
        game.findViewById(R.id.mapbt).performClick();
        MapActivity map = next(game, MapActivity.class);
        // The training button must be visible, which needs SHOP_STATUS row 6 opened.
        assertEquals(View.VISIBLE, map.findViewById(R.id.trainingbt).getVisibility());
        map.findViewById(R.id.trainingbt).performClick();
        return next(map, TrainingActivity.class);
    }

    @Test
    public void learnedSkillTrainsUntilTheAlarmAndIsLearnedOnTheMainScreen() {
        Intent mainIntent = newWarrior();
        sql("update ATTRIBUTE set gold=140");
        sql("update SHOP_STATUS set opened=1 where id=6");
        // Kept as a controller so the main screen can be stopped now and restarted at the end to
        // run its resume step.
        ActivityController<GameMainActivity> game = Robolectric.buildActivity(GameMainActivity.class, mainIntent).setup();
        TrainingActivity training = openTraining(game.get());
        game.pause().stop();

        ListView list = training.findViewById(R.id.shoplist);
        ListAdapter adapter = list.getAdapter();
        // Two skills are offered; row 1 is the one trained here.
        assertEquals(2, adapter.getCount());
        list.performItemClick(adapter.getView(1, null, list), 1, 1);
        LearnSkillActivity learn = next(training, LearnSkillActivity.class);
        assertEquals("斬擊", text(learn, R.id.skillname));
        learn.findViewById(R.id.startbt).performClick();

        assertTrue(learn.isFinishing());
        // Starting costs 140 − 40 = 100 gold and sets SKILL 2 to learned=2 while it trains.
        assertEquals("40", query("select gold from ATTRIBUTE"));
        assertEquals("2", query("select learned from SKILL where id=2"));
        long end = Long.parseLong(query("select value from OTHER_ATTRIBUTE where id=18"));
        // The end time in OTHER_ATTRIBUTE id 18 lies more than nine minutes ahead, and the
        // scheduled alarm fires within a second of it.
        assertTrue(end > System.currentTimeMillis() + 9 * 60000);
        AlarmManager am = (AlarmManager) training.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertTrue(Math.abs(alarm.triggerAtTime - end) < 1000);

        // The alarm is run by hand with the intent saved in its pending intent; it turns learned 2
        // into 3 and posts one notification.
        new AlarmTrainingReceiver().onReceive(training, shadowOf(alarm.operation).getSavedIntent());
        assertEquals("3", query("select learned from SKILL where id=2"));
        NotificationManager nm = (NotificationManager) training.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // Resuming the main screen turns learned 3 into 1 and shows the remaining gold.
        game.restart().resume();
        assertEquals("1", query("select learned from SKILL where id=2"));
        assertEquals("$ 40", text(game.get(), R.id.goldtext));

        // Too little gold now: the next skill is refused and nothing is charged.
        training = openTraining(game.get());
        list = training.findViewById(R.id.shoplist);
        assertEquals(1, list.getAdapter().getCount());
        // A null view is passed, as the click is handled by position and id alone.
        list.performItemClick(null, 0, 1);
        learn = next(training, LearnSkillActivity.class);
        learn.findViewById(R.id.startbt).performClick();
        assertEquals("錢不夠喔！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("40", query("select gold from ATTRIBUTE"));
        // The refusal is a dialog; gold stays at 40 and SKILL 1 stays unlearned.
        assertEquals("0", query("select learned from SKILL where id=1"));
    }

    @Test
    public void advancedJobTrainsALearnedSkillToLv2() {
        Intent mainIntent = newWarrior();
        sql("update ATTRIBUTE set job=14, gold=100");
        sql("update SKILL set learned=1 where id=1");
        sql("update SHOP_STATUS set opened=1 where id=6");
        ActivityController<GameMainActivity> game = Robolectric.buildActivity(GameMainActivity.class, mainIntent).setup();
        TrainingActivity training = openTraining(game.get());
        game.pause().stop();
        ListView list = training.findViewById(R.id.shoplist);
        // The LV2 training is the last row of the list.
        int lv2 = list.getAdapter().getCount() - 1;
        list.performItemClick(null, lv2, lv2);
        LearnSkillActivity learn = next(training, LearnSkillActivity.class);
        assertEquals("體能訓練 LV2", text(learn, R.id.skillname));
        assertEquals("訓練費用：$75", text(learn, R.id.needmoneytext));
        learn.findViewById(R.id.startbt).performClick();
        // LV2 training marks the skill 12; after the alarm and the main screen's resume it reads
        // 11.
        assertEquals("12", query("select learned from SKILL where id=1"));

        AlarmManager am = (AlarmManager) training.getSystemService(Context.ALARM_SERVICE);
        new AlarmTrainingReceiver().onReceive(training, shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent());
        game.restart().resume();
        assertEquals("11", query("select learned from SKILL where id=1"));
    }

    /** A new warrior standing on the main screen with the training ground open. */
    static GameMainActivity mainScreen() {
        Intent mainIntent = newWarrior();
        sql("update SHOP_STATUS set opened=1 where id=6");
        return Robolectric.buildActivity(GameMainActivity.class, mainIntent).setup().get();
    }

    @Test
    public void subJobIsChosenAndItsUpgradeNeedsFiveCoins() {
        GameMainActivity game = mainScreen();
        sql("update ATTRIBUTE set job=11");
        sql("update SHOP_STATUS set opened=1 where id=12");
        TrainingActivity training = openTraining(game);
        // With job 11 and shop 12 open, the sub-job filter row shows.
        assertEquals(View.VISIBLE, training.findViewById(R.id.filterll3).getVisibility());
        training.findViewById(R.id.job2bt).performClick();
        AlertDialog select = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, select.findViewById(R.id.job1ll).getVisibility());
        // button2 stores sub-job 2 in OTHER_ATTRIBUTE id 11.
        select.findViewById(R.id.button2).performClick();
        assertEquals("2", query("select value from OTHER_ATTRIBUTE where id=11"));

        select.findViewById(R.id.button6).performClick();
        AlertDialog upgrade = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // With no coins the upgrade dialog labels its positive button as a refusal, and pressing
        // it leaves OTHER_ATTRIBUTE_2 id 1 at 0.
        assertEquals("x0 (不足)", ((TextView) upgrade.findViewById(R.id.coinhavetext)).getText().toString());
        assertEquals("條件不符", upgrade.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", query("select value from OTHER_ATTRIBUTE_2 where id=1"));

        // Record 1 with 50000 damage meets the upgrade's condition on the second try.
        sql("update CROSS_RECORD set name='冰龍',damage=50000 where id=1");
        select.findViewById(R.id.button6).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("副職業強化為進階職業！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("1", query("select value from OTHER_ATTRIBUTE_2 where id=1"));
        // The upgrade sets OTHER_ATTRIBUTE_2 id 1 to 1 and changes the sub-job from 2 to 12.
        assertEquals("12", query("select value from OTHER_ATTRIBUTE where id=11"));
    }

    @Test
    public void recordsListWhatTheDatabaseHolds() {
        GameMainActivity game = mainScreen();
        sql("update SHOP_STATUS set opened=1 where id=13");
        sql("insert into MAP_STATUS(mapid,complete,rareitem) values(6003,30,0)");
        sql("update CROSS_RECORD set name='冰龍',damage=25000 where id=2");
        sql("insert into ADVENTURE_MAIN values(1,9902,'',36,36,1,1,95)");
        sql("insert into ADVENTURE_MAIN values(2,9902,'',36,10,1,1,95)");
        sql("insert into BOSS_MISSION values(1,1,1,'霜巨人',0,0,1,0,0,0,100,40)");
        sql("insert into BOSS_MISSION values(2,2,1,'霜巨人',0,0,1,0,0,0,100,40)");
        TrainingActivity training = openTraining(game);

        training.findViewById(R.id.crossbt).performClick();
        CrossRecordActivity cross = next(training, CrossRecordActivity.class);
        ListView list = cross.findViewById(R.id.listView1);
        // Five cross rows are listed; row 1 shows record 2 with its 25000 damage and two coins.
        assertEquals(5, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("冰龍", ((TextView) row.findViewById(R.id.crossnametext)).getText().toString());
        assertEquals("總傷害值: 25000", ((TextView) row.findViewById(R.id.damagetext)).getText().toString());
        assertEquals("x2", ((TextView) row.findViewById(R.id.cointext)).getText().toString());

        training.findViewById(R.id.ruinbossbt).performClick();
        PersonalBossRecordActivity boss = next(training, PersonalBossRecordActivity.class);
        list = boss.findViewById(R.id.listView1);
        // The boss record list holds one row even though two BOSS_MISSION rows were inserted.
        assertEquals(1, list.getAdapter().getCount());
        row = list.getAdapter().getView(0, null, list);
        assertEquals("霜巨人\nLV40", ((TextView) row.findViewById(R.id.crossnametext)).getText().toString());
        assertEquals("總傷害值: 4600", ((TextView) row.findViewById(R.id.damagetext)).getText().toString());
    }

    /** The team screen of a new warrior, reached through training once map 5703 is 30% done. */
    static MyTeamActivity openTeam(GameMainActivity game) {
        // Map 5703 at 30% completion makes the team button reachable from training.
        sql("insert into MAP_STATUS(mapid,complete,rareitem) values(5703,30,0)");
        TrainingActivity training = openTraining(game);
        training.findViewById(R.id.myteambt).performClick();
        return next(training, MyTeamActivity.class);
    }

    static void member(int slot, String name, int job, int lv, int needexp) {
        // slot is the MY_TEAM id; the row is opened and given the name, job, level and exp needed.
        sql("update MY_TEAM set opened=1,name=?,job=?,lv=?,needexp=? where id=?", name, job, lv, needexp, slot);
    }

    /**
     * Polls up to 100 times with 50 ms sleeps (about five seconds), idling the main looper each
     * round so replies from the server thread reach the screen, until the latest shown dialog
     * carries the message.
     */
    static void waitFor(String message) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a null message into "null", so a dialog without a message never
            // matches.
            if (d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()))) return;
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("no dialog " + message);
    }

    @Test
    public void memberIsHiredNamedAndExploresForExp() {
        GameMainActivity game = mainScreen();
        sql("update CROSS_RECORD set name='冰龍',damage=80000 where id=1");
        member(2, "老兵", 12, 99, 100);
        MyTeamActivity team = openTeam(game);
        // Slot 1 can be hired, while slot 2, already filled, cannot.
        assertTrue(team.findViewById(R.id.open1bt).isEnabled());
        assertTrue(!team.findViewById(R.id.open2bt).isEnabled());
        team.findViewById(R.id.open1bt).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        team.findViewById(R.id.set1bt).performClick();
        team.subView.findViewById(R.id.ok1bt).performClick();
        assertEquals("確定將小隊成員1 \n設定為 LV0劍士?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The new member is set as job 1 at level 0 needing 100 exp.
        assertEquals("1,0,100", query("select job,lv,needexp from MY_TEAM where id=1"));

        team.findViewById(R.id.name1bt).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("阿明");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("劍士  阿明", text(team, R.id.job1text));
        // Once a name is given, the name button is hidden.
        assertEquals(View.GONE, team.findViewById(R.id.name1bt).getVisibility());

        team.findViewById(R.id.battlebt).performClick();
        // The intent is peeked and kept so its result can be delivered later, while next()
        // consumes it.
        Intent stageIntent = shadowOf(team).peekNextStartedActivity();
        SelectStageActivity_team stage = next(team, SelectStageActivity_team.class);
        // Ids 1 and 101 belong to buttons the stage screen makes in code: area 1, then stage 101.
        stage.findViewById(1).performClick();
        stage.findViewById(101).performClick();
        stage.findViewById(R.id.confirmstagebt).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(stage.isFinishing());
        // Moves the exploration start in OTHER_ATTRIBUTE_2 id 17 back 185 minutes.
        sql("update OTHER_ATTRIBUTE_2 set value=value-? where id=17", 185 * 60000L); // three hours pass
        // The cancelled result makes the team screen reload and find the exploration finished,
        // earning 180 member exp and 72 character exp.
        shadowOf(team).receiveResult(stageIntent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, team.findViewById(R.id.battlestatusll).getVisibility());
        assertEquals("探險完畢！", text(team, R.id.TextView10));
        assertEquals("180", text(team, R.id.memberexptext));
        assertEquals("72", text(team, R.id.charaexptext));

        team.findViewById(R.id.battlestatusbt).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("成員1升級了!\n成員2升級了!\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("1", query("select lv from MY_TEAM where id=1"));
        // A promoted member's next level is priced by the member's own job, not the character's.
        assertEquals("100,4995920", query("select lv,needexp from MY_TEAM where id=2"));
        assertEquals("1,28", query("select lv,needexp from ATTRIBUTE"));
        // Collecting clears the exploration values in ids 15 to 17 and hides the status row.
        assertEquals("0|0|0", query("select value from OTHER_ATTRIBUTE_2 where id in (15,16,17) order by id"));
        assertEquals(View.GONE, team.findViewById(R.id.battlestatusll).getVisibility());
    }

    @Test
    public void miningTeamBringsMineralsBack() {
        GameMainActivity game = mainScreen();
        member(1, "", 2, 5, 300);
        MyTeamActivity team = openTeam(game);
        team.findViewById(R.id.miningbt).performClick();
        assertEquals(View.VISIBLE, team.findViewById(R.id.subruinll).getVisibility());
        // Choosing ruin 2 stores 2 in OTHER_ATTRIBUTE_2 id 9 and swaps the buttons for the mining
        // status row.
        team.findViewById(R.id.ruin2bt).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2", query("select value from OTHER_ATTRIBUTE_2 where id=9"));
        assertEquals(View.VISIBLE, team.findViewById(R.id.miningstatusll).getVisibility());
        assertEquals(View.GONE, team.findViewById(R.id.buttonll).getVisibility());

        // 47 minutes after the start: nine five-minute phases, one of each material per phase.
        sql("update OTHER_ATTRIBUTE_2 set value=value-2820000 where id=11");
        team.findViewById(R.id.miningstatusbt).performClick();
        AlertDialog record = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("開採紀錄", shadowOf(record).getTitle().toString());
        assertEquals("鋼材-中級", ((TextView) record.findViewById(R.id.name1text)).getText().toString());
        assertEquals("9", ((TextView) record.findViewById(R.id.count3text)).getText().toString());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // Closing the record adds nine each of minerals 4 to 6 and clears ids 9 to 14.
        assertEquals("1,0|2,0|3,0|4,9|5,9|6,9", query("select id,amount from MINERAL_STATUS where id<=6 order by id"));
        assertEquals("0", query("select sum(value) from OTHER_ATTRIBUTE_2 where id between 9 and 14"));
        assertEquals(View.GONE, team.findViewById(R.id.miningstatusll).getVisibility());
    }

    @Test
    public void memberIsUploadedOnceTheCountryIsChosenOrDismissed() {
        GameMainActivity game = mainScreen();
        member(1, "阿明", 11, 85, 1000);
        member(2, "", 3, 5, 300);
        // Sets OTHER_ATTRIBUTE_2 id 2 to 1 for the upload path.
        sql("update OTHER_ATTRIBUTE_2 set value=1 where id=2");
        MyTeamActivity team = openTeam(game);

        team.findViewById(R.id.remove1bt).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("請先決定所屬國家");
        // The server's player record has no country yet, so the upload is refused and the member
        // stays in the slot.
        assertEquals("11", query("select job from MY_TEAM where id=1"));

        server.players.get(1).country = 2;
        team.findViewById(R.id.remove1bt).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Once the server record has country 2, the upload succeeds: the slot keeps opened=1 with
        // job 0, and the server holds one soldier with the country, the trainer's name, the
        // member's name, the job and the level.
        waitFor("上傳完成\n可至世界地圖確認");
        assertEquals("1,0", query("select opened,job from MY_TEAM where id=1"));
        assertEquals(1, server.soldiers.size());
        assertEquals("2 勇者 阿明 11 85", String.join(" ", server.soldiers.get(0).get("country"), server.soldiers.get(0).get("trainer"),
                server.soldiers.get(0).get("name"), server.soldiers.get(0).get("job"), server.soldiers.get(0).get("level")));
        assertEquals(View.VISIBLE, team.findViewById(R.id.set1bt).getVisibility());

        // Dismissing member 2 frees the slot the same way, with no upload.
        team.findViewById(R.id.kill2bt).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1,0", query("select opened,job from MY_TEAM where id=2"));
        assertEquals(View.VISIBLE, team.findViewById(R.id.set2bt).getVisibility());
    }
}
