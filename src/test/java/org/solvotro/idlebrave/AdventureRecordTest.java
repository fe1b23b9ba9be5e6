/*
 * Robolectric tests that take a character from the stage screen through an adventure whose phases
 * advance by firing the alarms the game schedules. Each test then checks the database rows, the
 * claim dialogs and the log screens that read those rows. Shared navigation, query and play
 * helpers come statically from AdventurePrepareTest and StartGameTest. The helpers here build a
 * started run, turn the reward list and the latest dialog into strings, and work out the battle
 * exp a run earned. Where a phase may meet either of two monsters, or a catch may be either of two
 * pets, tests read the outcome back from the tables instead of fixing it.
 */
package org.solvotro.idlebrave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.solvotro.idlebrave.AdventurePrepareTest.*;
import static org.solvotro.idlebrave.StartGameTest.next;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Adventure part 2: phases by alarm, claiming, and the log books. */
@RunWith(RobolectricTestRunner.class)
public class AdventureRecordTest {

    @Before
    public void setUp() {
        Media.allow();
        // Phases advance by alarm, so the SET_ALARM permission is granted to the application
        // before every test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SET_ALARM);
    }

    /** A new priest (no extra drops) on stage 101 for 20 minutes (4 phases), or 60 (12). */
    static GameMainActivity started(int minutes) throws Exception {
        GameMainActivity game = newCharacter(R.id.priestbt);
        // Only 20 presses minustimebt60 and then addtimebt. Any other argument keeps the untouched
        // default, so started(30) still gives the 60-minute, 12-phase run.
        start(minutes == 20 ? prepare(stageScreen(game), 1, 101, R.id.minustimebt60, R.id.addtimebt)
                : prepare(stageScreen(game), 1, 101));
        return game;
    }

    static String rewards(AdventureRecordActivity record) {
        // Children are joined with "|" and no leading separator, so labels A and B give "A|B" and
        // an empty layout gives an empty string.
        LinearLayout layout = (LinearLayout) record.findViewById(R.id.rewardll);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++) {
            result.append(i == 0 ? "" : "|").append(((TextView) layout.getChildAt(i)).getText());
        }
        return result.toString();
    }

    static String dialog() {
        // This reads the most recent alert dialog Robolectric saw, so call it right after the
        // click that shows the dialog being checked. The result is the title, a colon, then the
        // message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getTitle() + ":" + shadowOf(dialog).getMessage();
    }

    /**
     * Each phase earns at least 2, and every record of monster 2 adds its extra 1. So 4 phases
     * that met one rabbit give 8 + 1 = 9.
     */
    static int battleExp(Context context, int phases) {
        // Stage 101 meets monster 1 (exp 2) or 2 (exp 3) once a phase.
        return 2 * phases + Integer.parseInt(query(context, "select count(*) from ADVENTURE_RECORD where typeid=2 and type='monster'"));
    }

    @Test
    public void phasesRecordMonstersAndMaterialsThenTheRunEndsAndTheLogShowsIt() throws Exception {
        GameMainActivity game = started(20);
        // Grouping by type in descending order lists monster before material. Rows come back as
        // type,count pairs separated by semicolons.
        String records = "select type,count(*) from ADVENTURE_RECORD group by type order by type desc";
        // One alarm completes one of the four phases, and the run has not ended yet.
        assertEquals(1, play(game, 1));
        assertEquals("1,0", query(game, "select completephase,isend from ADVENTURE_MAIN"));
        assertEquals("monster,1;material,1", query(game, records));

        // Asking for 10 alarms fires only the 3 that are left, and the run then ends with isend 1.
        assertEquals(3, play(game, 10));
        assertEquals("4,1", query(game, "select completephase,isend from ADVENTURE_MAIN"));
        assertEquals("monster,4;material,4", query(game, records));
        // An ended run leaves no alarm scheduled, and notification 1 reopens TitleActivity.
        assertNull(shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        Notification notice = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(TitleActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        // The log counts one run and 20 minutes in total and labels stage 101 as 1-1. The material
        // from each phase adds to a single 木箱 line, so 4 phases give x 4.
        AdventureLogActivity list = logBook(game, R.id.adventurelogbt, AdventureLogActivity.class);
        assertEquals("1", text(list, R.id.totalcount));
        assertEquals("20", text(list, R.id.totaltime));
        assertEquals("1-1", text(rowView(list, R.id.loglist, 0, R.id.mapnametext)));
        assertEquals("耗時:20分 - 成功", text(rowView(list, R.id.loglist, 0, R.id.outcometext)));
        rowView(list, R.id.loglist, 0, R.id.rewardbt).performClick();
        AdventureRecordActivity record = next(list, AdventureRecordActivity.class);
        assertEquals("木箱 x 4", text(((LinearLayout) record.findViewById(R.id.collectrecordll)).getChildAt(0)));
        // The claim button is still live because nothing has been claimed yet.
        assertEquals("領取獎勵", text(record, R.id.getrewardbt));
    }

    @Test
    public void aFailedPhaseEndsTheRun() throws Exception {
        GameMainActivity game = started(20);
        // A zero success rate makes the first phase fail. One alarm then ends the run with no
        // phase completed and nothing recorded, and the log shows 0 of 4.
        exec(game, "update ADVENTURE_MAIN set successrate=0");
        assertEquals(1, play(game, 10));
        assertEquals("0,1", query(game, "select completephase,isend from ADVENTURE_MAIN"));
        assertEquals("", query(game, "select * from ADVENTURE_RECORD"));
        assertNull(shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        AdventureLogActivity list = logBook(game, R.id.adventurelogbt, AdventureLogActivity.class);
        assertEquals("耗時:20分 - 失敗(0/4)", text(rowView(list, R.id.loglist, 0, R.id.outcometext)));
    }

    @Test
    public void claimingPaysOnceLevelsUpRecordsProgressAndOpensTheShop() throws Exception {
        GameMainActivity game = newCharacter(R.id.wizardbt);
        start(prepare(stageScreen(game), 1, 101, R.id.addtimebt60));
        // This run is 24 phases long, so asking for 30 alarms stops after 24.
        assertEquals(24, play(game, 30));
        int battleExp = battleExp(game, 24);
        AdventureRecordActivity record = record(game, 0);
        // Rewards scale with each completed phase: stage exp is 5 × 24 = 120, and stage gold and
        // gathering gold are 10 × 24 = 240 each.
        assertEquals("關卡經驗值：120|戰鬥經驗值：" + battleExp + "|關卡獎金：240|採集獎金：240", rewards(record));

        record.findViewById(R.id.getrewardbt).performClick();
        // The claim shows the level-up dialog first. Once that is OK'd, it shows the extra rewards
        // for 50% and 100% of the stage, which also open shop 1.
        assertEquals("等級提升！:等級 1->2", dialog());
        ok();
        assertEquals("額外獎勵:開啟功能：道具屋\n關卡50%獎勵：$50\n關卡100%獎勵：$100\n", dialog());
        ok();
        // Lv 2 needs 170 more; the wizard's stats grow once (hp 12+12); gold 240+240+50+100.
        assertEquals("2," + (170 - (120 + battleExp - 100)) + ",24,630", query(game, "select lv,needexp,hp,gold from ATTRIBUTE"));
        // The join filters only on the shop, so it relies on MAP_STATUS and ADVENTURE_MAIN holding
        // one row each. Those rows should show the stage at 100%, the shop opened and the run
        // marked received.
        assertEquals("100,1,1", query(game, "select M.complete,S.opened,A.received from MAP_STATUS M,SHOP_STATUS S,ADVENTURE_MAIN A where S.id=1"));
        // After a claim the button is disabled, yet the chapter and map buttons still open their
        // screens from the record.
        assertFalse(record.findViewById(R.id.getrewardbt).isEnabled());
        record.findViewById(R.id.chapterbt).performClick();
        assertEquals("第1章", text(next(record, SelectStageActivity.class), R.id.currchtext));
        record.findViewById(R.id.mapbt).performClick();
        next(record, MapActivity.class);

        // Reopening the record from the log shows the claimed label with the button switched off.
        AdventureRecordActivity again = record(game, 0);
        assertEquals("獎勵已領取", text(again, R.id.getrewardbt));
        assertFalse(again.findViewById(R.id.getrewardbt).isEnabled());
    }

    @Test
    public void claimingAfterACancelPaysWhatWasDone() throws Exception {
        GameMainActivity game = started(60);
        // Three alarms of the 12-phase run fire before the run is cancelled from the record
        // screen.
        assertEquals(3, play(game, 3));
        int battleExp = battleExp(game, 3);
        AdventureRecordActivity record = record(game, 0);
        record.findViewById(R.id.cancelbt).performClick();
        assertEquals("中斷探險？:仍可領取已完成部分獎勵", dialog());
        ok();
        // Cancelling clears the pending alarm. The rewards then cover only the 3 finished phases:
        // 3 × 5 exp, and 3 × 10 for each gold line.
        assertNull(shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertEquals("關卡經驗值：15|戰鬥經驗值：" + battleExp + "|關卡獎金：30|採集獎金：30", rewards(record));

        record.findViewById(R.id.getrewardbt).performClick();
        assertEquals("3,1,1", query(game, "select completephase,isend,received from ADVENTURE_MAIN"));
        // The character is still level 1, so needexp falls from 100 by the exp earned. The gold of
        // 60 is 30 + 30 from a start of 0, which the 630 in the wizard test also bears out.
        assertEquals("1," + (100 - 15 - battleExp) + ",60", query(game, "select lv,needexp,gold from ATTRIBUTE"));
    }

    @Test
    public void aNightRunCatchesAPetThatTheTeamCanTake() throws Exception {
        GameMainActivity game = newCharacter(R.id.priestbt);
        // Night runs and pets are open, chapter 2 is reached and stage 402 is done by day.
        exec(game, "update SHOP_STATUS set opened=1 where id in (10,11)");
        exec(game, "insert into MAP_STATUS (mapid,complete) values (303,30),(401,100),(402,100)");
        exec(game, "update ATTRIBUTE set lv=30,needexp=100000");
        SelectStageActivity select = stageScreen(game);
        select.findViewById(R.id.daynightbt).performClick();
        PrepareActivity prepare = prepare(select, 4, 402, R.id.minustimebt60);
        // The day-night button has switched this prepare screen to night, which shows as (夜) after
        // the stage name.
        assertEquals("2-2(夜)", text(prepare, R.id.stagevaluetext));
        start(prepare);
        // The run lasts 2 phases, which the 220 stage exp below also bears out.
        assertEquals(2, play(game, 10));

        AdventureRecordActivity record = record(game, 0);
        // Night doubles the stage exp: 2 phases x 55 x 2.
        assertEquals("關卡經驗值：220", text(((LinearLayout) record.findViewById(R.id.rewardll)).getChildAt(0)));
        record.findViewById(R.id.getrewardbt).performClick();
        // Stage 402's pet rate is 1 and both its monsters can be pets: the fox (atk 3) or the yeti (hp 20).
        boolean fox = query(game, "select monsterid,extra,equiped from PET_STATUS").equals("6,0,0");
        assertEquals(fox ? "捕獲寵物:小狐狸" : "捕獲寵物:小雪怪", dialog());
        ok();

        exec(game, "update SHOP_STATUS set opened=1 where id=4"); // the bar, and so the team
        record.findViewById(R.id.redobt).performClick();
        // Redo leads back to PrepareActivity. From there the team, member, pet list and detail
        // screens are walked to equip the first listed pet.
        prepare = withSurface(next(record, PrepareActivity.class));
        prepare.findViewById(R.id.teambt).performClick();
        MemberActivity member = next(prepare, MemberActivity.class);
        assertEquals("未裝備", text(member, R.id.pettext));
        member.findViewById(R.id.petbt).performClick();
        PetListActivity pets = next(member, PetListActivity.class);
        ((ListView) pets.findViewById(R.id.petlist)).getChildAt(0).findViewById(R.id.detailbt).performClick();
        MonsterDetailActivity detail = next(pets, MonsterDetailActivity.class);
        detail.findViewById(R.id.equipbt).performClick();
        back(pets, detail);
        pets.finish();
        back(member, pets);
        assertEquals(fox ? "小狐狸" : "小雪怪", text(member, R.id.pettext));
        member.finish();
        back(prepare, member);
        // On return, PrepareActivity has picked up the equipped pet's stats: the fox gives 3
        // attack and the yeti 20 hp.
        assertEquals(fox ? 3 : 20, fox ? prepare.petAtk : prepare.petHp);
        prepare.onBackPressed();
    }

    @Test
    public void aRareItemIsHandedInAndShowsInTheLog() throws Exception {
        GameMainActivity game = newCharacter(R.id.priestbt);
        // The bulletin board is open and stage 101 is complete: its rare item drops at rate 1.
        exec(game, "update SHOP_STATUS set opened=1 where id=5");
        exec(game, "insert into MAP_STATUS (mapid,complete) values (101,100)");
        start(prepare(stageScreen(game), 1, 101, R.id.minustimebt60));
        assertEquals(2, play(game, 10));
        // Claiming reports the rare item and sets rareitem to 1 for stage 101.
        record(game, 0).findViewById(R.id.getrewardbt).performClick();
        assertEquals("稀有道具:獲得稀有道具\n「古老硬幣」\n可至公佈欄領取獎勵", dialog());
        assertEquals("1", query(game, "select rareitem from MAP_STATUS where mapid=101"));

        game.findViewById(R.id.mapbt).performClick();
        MapActivity map = next(game, MapActivity.class);
        map.findViewById(R.id.bulletinbt).performClick();
        next(map, BulletinActivity.class);
        // Opening the bulletin board moves rareitem from 1 to 2. The rare item log then lists it
        // as 1 of 1, with an icon 100 pixels wide.
        assertEquals("2", query(game, "select rareitem from MAP_STATUS where mapid=101"));

        RareDescriptionActivity rare = logBook(game, R.id.rareitemlogbt, RareDescriptionActivity.class);
        assertEquals("古老硬幣", text(rare, R.id.itemnametext));
        assertEquals("刻著王冠的硬幣。\n似乎很有年代。", text(rare, R.id.itemdescriptiontext));
        assertEquals("1/1", text(rare, R.id.curritemtext));
        assertEquals(100, ((BitmapDrawable) ((ImageView) rare.findViewById(R.id.itemicon)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void theMonsterBookOpensAMonster() throws Exception {
        GameMainActivity game = started(20);
        assertEquals(4, play(game, 10));
        // The book lists monsters by level: the slime (1) first if one was met, else the rabbit (2).
        String[] first = query(game, "select typeid,count(*) from ADVENTURE_RECORD where type='monster' group by typeid order by level").split("[,;]");
        String name = first[0].equals("1") ? "史萊姆" : "野兔";
        MonsterCountActivity book = logBook(game, R.id.lifelogbt, MonsterCountActivity.class);
        assertEquals(name, text(rowView(book, R.id.loglist, 0, R.id.monsternametext)));
        rowView(book, R.id.loglist, 0, R.id.detailbt).performClick();
        MonsterDetailActivity detail = next(book, MonsterDetailActivity.class);
        assertEquals(name, text(detail, R.id.monsternametext));
        // The count on the detail screen must match that monster's recorded meetings.
        assertEquals(first[1], text(detail, R.id.counttext));
        // The places it was met.
        assertEquals("1-1", text(rowView(detail, R.id.placelist, 0, R.id.placenametext)));
    }
}
