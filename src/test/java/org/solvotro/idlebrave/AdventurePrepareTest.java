/*
 * Robolectric tests that drive the adventure flow through the real activities: creating a
 * character, the map, choosing a stage, the Prepare screen with equipment, backpack and skills,
 * the confirm calculation, the start, and the phases driven by alarms. The helpers move from
 * screen to screen with StartGameTest.next and hand a child's result back to its parent with
 * back(). They read and change the SQLite state directly with query and exec, and answer dialogs
 * with ok(). Each test builds its own character through newCharacter.
 */
package org.solvotro.idlebrave;

import static org.solvotro.idlebrave.StartGameTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Locale;

/** Adventure part 1: choose a stage, prepare (equipment, backpack, skills, the calculation) and start. */
@RunWith(RobolectricTestRunner.class)
public class AdventurePrepareTest {

    @Before
    public void setUp() {
        Media.allow();
        // Setting alarms is allowed before each test, because starting an adventure schedules the
        // alarm the tests check and fire.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SET_ALARM);
    }

    /** Title, a new character of the given job, and the main screen. */
    static GameMainActivity newCharacter(int jobButton) {
        StartGameTest.clickStart();
        CreateCharaActivity create = Robolectric.buildActivity(CreateCharaActivity.class).setup().get();
        // StartGameTest.chooseJob picks the job through its button; the name is typed only
        // afterwards.
        StartGameTest.chooseJob(create, jobButton);
        ((EditText) create.findViewById(R.id.nameedit)).setText("勇者");
        create.findViewById(R.id.createbt).performClick();
        // Clicking create opens the main screen, and next picks it up as the activity started
        // after the creation screen.
        return next(create, GameMainActivity.class);
    }


    /** Hands a finished child's result back to the screen that started it. */
    static void back(Activity to, Activity from) {
        // The request is taken from the parent's list of started-for-result activities, so the
        // result comes back with the request code the parent used and reaches the matching
        // onActivityResult branch.
        Intent request = shadowOf(to).getNextStartedActivityForResult().intent;
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Main screen → map → adventure. */
    static SelectStageActivity stageScreen(GameMainActivity game) {
        game.findViewById(R.id.mapbt).performClick();
        MapActivity map = next(game, MapActivity.class);
        map.findViewById(R.id.adventurebt).performClick();
        return next(map, SelectStageActivity.class);
    }

    /** Picks the stage and opens Prepare; then presses the given (time) buttons. */
    static PrepareActivity prepare(SelectStageActivity select, int main, int sub, int... buttons) {
        // main and sub are view ids on the select screen: first the chapter button, then the stage
        // button. For example, 1 and 101 give stage 1-1.
        select.findViewById(main).performClick();
        select.findViewById(sub).performClick();
        select.findViewById(R.id.confirmstagebt).performClick();
        PrepareActivity prepare = withSurface(next(select, PrepareActivity.class));
        // A first run shows a tip dialog, which is answered before any buttons are pressed.
        if (prepare.firstTime) {
            ok();
        }
        for (int button : buttons) {
            prepare.findViewById(button).performClick();
        }
        return prepare;
    }

    /** The window shows the sprite's surface, as a device does once the screen is up. */
    static PrepareActivity withSurface(PrepareActivity prepare) {
        // The fake holder's callbacks are called by hand, which starts the sprite view as a real
        // surface would.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(prepare.charaMainAnime).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return prepare;
    }

    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirm runs the calculation on its own thread; waits for its answer. */
    static void confirm(PrepareActivity prepare) throws InterruptedException {
        prepare.findViewById(R.id.confirmpreparebt).performClick();
        // Polls up to 100 times at 50 ms each, about 5 s, idling the main looper so the answer
        // from the calculation thread can reach the screen. The assert below fails if the output
        // never appears.
        for (int i = 0; i < 100 && prepare.findViewById(R.id.outputll).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, prepare.findViewById(R.id.outputll).getVisibility());
    }

    /** Confirms and starts (the first run's second tip answered). */
    static void start(PrepareActivity prepare) throws InterruptedException {
        // Read before confirm: the second tip dialog only appears on a first run.
        boolean tip = prepare.firstTime;
        confirm(prepare);
        if (tip) {
            ok();
        }
        assertEquals(View.VISIBLE, prepare.findViewById(R.id.startbt).getVisibility());
        prepare.findViewById(R.id.startbt).performClick();
    }

    /** Lets the phase alarms go off, as the system does when their time comes; returns how many did. */
    static int play(Context context, int most) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        int fired = 0;
        ShadowAlarmManager.ScheduledAlarm alarm;
        // Fires at most `most` alarms. Each firing may schedule the next phase's alarm, so the
        // loop keeps taking new ones, and the count shows how many phases ran.
        while (fired < most && (alarm = alarms.getNextScheduledAlarm()) != null) {
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            fired++;
        }
        return fired;
    }

    /** Main screen → log → one of its books. */
    static <T extends Activity> T logBook(GameMainActivity game, int button, Class<T> type) {
        game.findViewById(R.id.logbt).performClick();
        LogActivity log = next(game, LogActivity.class);
        log.findViewById(button).performClick();
        return next(log, type);
    }

    /** Main screen → log → adventure log → the row's record. */
    static AdventureRecordActivity record(GameMainActivity game, int row) {
        AdventureLogActivity list = logBook(game, R.id.adventurelogbt, AdventureLogActivity.class);
        rowView(list, R.id.loglist, row, R.id.rewardbt).performClick();
        return next(list, AdventureRecordActivity.class);
    }

    /** A view of a list row, as its adapter draws it. */
    static View rowView(Activity activity, int list, int position, int id) {
        ListView listView = (ListView) activity.findViewById(list);
        // The row is built with no view to reuse, so clicking its buttons runs the adapter's own
        // listeners.
        return listView.getAdapter().getView(position, null, listView).findViewById(id);
    }

    static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String query(Context context, String sql) {
        SQLiteDatabase db = DbUtil.getDb("idlebrave", context);
        Cursor cursor = db.rawQuery(sql, null);
        StringBuilder result = new StringBuilder();
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Columns are joined with "," and rows with ";". For example, rows (1,1) and (2,2)
                // give "1,1;2,2".
                result.append(i == 0 ? (result.length() == 0 ? "" : ";") : ",").append(cursor.getString(i));
            }
        }
        cursor.close();
        db.close();
        return result.toString();
    }

    static void exec(Context context, String sql, Object... args) {
        SQLiteDatabase db = DbUtil.getDb("idlebrave", context);
        db.execSQL(sql, args);
        db.close();
    }

    /** Owns equipment the way the equip shop's purchase writes it. */
    static void own(Context context, int equipId, String type) {
        // The piece is owned at level 1 with equiped 0, so it is not worn yet.
        exec(context, "insert into EQUIP (equipid,type,equiped,level) values (?,?,0,1)", equipId, type);
    }

    /** Prepare → equipment → the slot's list → equip the row's piece, back to Prepare. */
    static void equip(PrepareActivity prepare, int slotButton, int row) {
        prepare.findViewById(R.id.equipbt).performClick();
        ChangeEquipActivity change = next(prepare, ChangeEquipActivity.class);
        change.findViewById(slotButton).performClick();
        EquipTabActivity tab = next(change, EquipTabActivity.class);
        rowView(tab, R.id.itemlist, row, R.id.backpackbt).performClick();
        // The tab closes itself after equipping. Results are then handed back in order, tab to
        // change and change to Prepare, with change finished in between.
        assertTrue(tab.isFinishing());
        back(change, tab);
        change.finish();
        back(prepare, change);
    }

    @Test
    public void newCharacterStartsAnAdventureFromTheMainScreen() throws Exception {
        GameMainActivity game = newCharacter(R.id.wizardbt);
        PrepareActivity prepare = prepare(stageScreen(game), 1, 101);
        // A stage never played shows 0% next to its name.
        assertEquals("1-1(0%)", text(prepare, R.id.stagevaluetext));
        start(prepare);
        // 12 phases at 10 %/phase x1.03 (wizard) + atk 3 x 0.015; success 100 %/phase, so no loss.
        assertEquals("0%|124.14|0", text(prepare, R.id.prevcompleteedit) + "|" + text(prepare, R.id.completeedit) + "|" + text(prepare, R.id.failedit));

        // The new adventure row: map 101, 12 phases, none complete, not ended, not received, 100 %
        // success.
        assertEquals("101,12,0,0,0,100", query(game, "select map,totalphase,completephase,isend,received,successrate from ADVENTURE_MAIN"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The first alarm is due 5 time units after the adventure's start date.
        assertEquals(Long.parseLong(query(game, "select startdate from ADVENTURE_MAIN")) + 5 * CommonUtil.TIMEUNIT, alarm.triggerAtTime);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(123636203, shadowOf(alarm.operation).getRequestCode());
        assertEquals(Activity.RESULT_OK, shadowOf(prepare).getResultCode());
        assertTrue(prepare.isFinishing());
    }

    @Test
    public void confirmWorksWhereTheDecimalMarkIsAComma() throws Exception {
        Locale locale = Locale.getDefault();
        // Germany writes decimals with a comma, so the completion value is expected as "124,14"
        // instead of "124.14". The finally block restores the locale so other tests are not
        // affected.
        Locale.setDefault(Locale.GERMANY);
        try {
            PrepareActivity prepare = prepare(stageScreen(newCharacter(R.id.wizardbt)), 1, 101);
            confirm(prepare);
            assertEquals("124,14", text(prepare, R.id.completeedit));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void successRateMovesWithEquipmentAndLevel() throws Exception {
        GameMainActivity game = newCharacter(R.id.wizardbt);
        own(game, 6, "armor");
        PrepareActivity prepare = prepare(stageScreen(game), 57, 5703);
        confirm(prepare);
        // Stage 5703: 96 %/phase at map level 10; wizard lv1: def 2, atk 3, hp 12 → def bonus round(0.6).
        double lv1 = 96 + 0.05 * (1 - 10) + (2 + 1) * 0.012 + 3 * 0.002;
        // Worked out: 96 − 0.45 + 0.036 + 0.006 = 95.592.
        assertEquals(lv1, prepare.successToInsert, 1e-9);

        // The level is raised to 5 directly in the database. Each level above 1 adds 0.05, so 4
        // levels add 0.2, giving 95.792.
        exec(game, "update ATTRIBUTE set lv=5");
        prepare.findViewById(R.id.addtimebt).performClick();
        confirm(prepare);
        assertEquals(lv1 + 4 * 0.05, prepare.successToInsert, 1e-9);

        equip(prepare, R.id.changearmorbt, 0);
        assertEquals("布衣", text(prepare, R.id.armortext));
        assertEquals("(+3)", text(prepare, R.id.defbonustext));
        confirm(prepare);
        // Its def 3 counts; hp 12+10 still rounds to a def bonus of 1.
        assertEquals(lv1 + 4 * 0.05 + 3 * 0.012, prepare.successToInsert, 1e-9);
        // Backs out of Prepare so it finishes without starting.
        prepare.onBackPressed();
    }

    @Test
    public void equipSwapAndTakeOffAWeapon() throws Exception {
        GameMainActivity game = newCharacter(R.id.warriorbt);
        own(game, 1, "weapon");
        own(game, 5, "weapon");
        PrepareActivity prepare = prepare(stageScreen(game), 1, 101);
        equip(prepare, R.id.changeweaponbt, 0);
        // ATTRIBUTE's weapon, then the equiped flags of EQUIP ordered by equipid. "1,1,0" means
        // weapon 1 is worn, piece 1 is marked equipped and piece 5 is not.
        String state = "select weapon,group_concat(equiped) from ATTRIBUTE,(select equiped from EQUIP order by equipid)";
        assertEquals("1,1,0", query(game, state));

        prepare.findViewById(R.id.equipbt).performClick();
        ChangeEquipActivity change = next(prepare, ChangeEquipActivity.class);
        assertEquals("木劍", text(change, R.id.weapontext));
        change.findViewById(R.id.changeweaponbt).performClick();
        EquipTabActivity tab = next(change, EquipTabActivity.class);
        assertEquals("木劍", text(tab, R.id.currnametext));
        rowView(tab, R.id.itemlist, 1, R.id.backpackbt).performClick();
        // Row 1 of the list is piece 5: the worn weapon becomes 5, and the two flags swap.
        assertEquals("5,0,1", query(game, state));
        back(change, tab);
        assertEquals("鐵劍", text(change, R.id.weapontext));

        change.findViewById(R.id.changeweaponbt).performClick();
        tab = next(change, EquipTabActivity.class);
        tab.findViewById(R.id.equipoffbt).performClick();
        assertTrue(tab.isFinishing());
        // Taking the weapon off sets the weapon column to 0 and clears both flags.
        assertEquals("0,0,0", query(game, state));
        back(change, tab);
        assertEquals("", text(change, R.id.weapontext));
        prepare.onBackPressed();
    }

    @Test
    public void putItemsInTheBackpack() throws Exception {
        GameMainActivity game = newCharacter(R.id.priestbt);
        PrepareActivity prepare = prepare(stageScreen(game), 1, 101);
        prepare.findViewById(R.id.backpackbt).performClick();
        BackpackActivity backpack = next(prepare, BackpackActivity.class);
        assertEquals("空", text(backpack, R.id.item1bt));
        // The fourth slot starts disabled for a new character.
        assertFalse(backpack.findViewById(R.id.item4bt).isEnabled());

        backpack.findViewById(R.id.item1bt).performClick();
        ItemTabActivity tab = next(backpack, ItemTabActivity.class);
        rowView(tab, R.id.itemlist, 0, R.id.backpackbt).performClick();
        assertTrue(tab.isFinishing());
        back(backpack, tab);
        assertEquals("體力藥水(小)", text(backpack, R.id.item1bt));

        // "Fill" puts the rest of a stack into the free open slots, at the game data's level.
        backpack.findViewById(R.id.item2bt).performClick();
        tab = next(backpack, ItemTabActivity.class);
        rowView(tab, R.id.itemlist, 1, R.id.fillbt).performClick();
        back(backpack, tab);
        // Columns are id, itemid, level. Slot 1 holds item 1, and slots 2 and 3 were filled with
        // item 2, all at level 3. Only item 1 still has a row in ITEM.
        assertEquals("1,1,3;2,2,3;3,2,3", query(game, "select id,itemid,level from BACKPACK where itemid!=0"));
        assertEquals("1", query(game, "select itemid from ITEM"));
        backpack.finish();
        back(prepare, backpack);
        assertEquals(30, prepare.itemHp);
        assertEquals(20, prepare.itemMp);
        prepare.onBackPressed();
    }

    @Test
    public void equipSkillsWithinTheirMp() throws Exception {
        GameMainActivity game = newCharacter(R.id.warriorbt);
        // Training open, skills 1 (MP 2) and 6 (MP 6, def 4) learned, an MP potion (+10) packed: MP 6+10.
        exec(game, "update SHOP_STATUS set opened=1 where id=6");
        exec(game, "update SKILL set learned=1 where id in (1,6)");
        exec(game, "update BACKPACK set itemid=2,level=3 where id=1");
        PrepareActivity prepare = prepare(stageScreen(game), 1, 101);
        prepare.findViewById(R.id.skillbt).performClick();
        ChangeSkillActivity change = next(prepare, ChangeSkillActivity.class);
        // Clicks learned positions 1 and then 0. Each opens SkillDataActivity, whose start button
        // sets the skill, and its result goes back to the change screen.
        for (int position = 1; position >= 0; position--) {
            ((ListView) change.findViewById(R.id.learnedskilllist)).performItemClick(null, position, position);
            SkillDataActivity data = next(change, SkillDataActivity.class);
            data.findViewById(R.id.startbt).performClick();
            back(change, data);
        }
        // 8 = 2 + 6 MP in use, out of 16 = 6 + 10 from the potion.
        assertEquals("已配置MP：8/16(含道具增量MP)", text(change, R.id.usemptext));
        assertEquals("", text(change, R.id.alert2text));
        change.finish();
        back(prepare, change);
        assertEquals(4, prepare.skillDef);

        // Without the potion the MP is 6: skill 1 still fits, skill 6 no longer does and counts nothing.
        exec(game, "update BACKPACK set itemid=0");
        prepare.findViewById(R.id.skillbt).performClick();
        change = next(prepare, ChangeSkillActivity.class);
        assertEquals("", text(change, R.id.alert1text));
        assertEquals("  (MP不足)", text(change, R.id.alert2text));
        change.finish();
        back(prepare, change);
        // Skill 6 no longer fits, so its def 4 drops out and skillDef falls to 0.
        assertEquals(0, prepare.skillDef);
        prepare.onBackPressed();
    }

    @Test
    public void lockedStagesCannotBeChosen() {
        GameMainActivity game = newCharacter(R.id.hunterbt);
        SelectStageActivity select = stageScreen(game);
        // A new character has only one chapter button.
        assertEquals(1, ((LinearLayout) select.findViewById(R.id.chbtll)).getChildCount());
        // View id 1 is the chapter button and 102 is stage 1-2, which is still locked.
        select.findViewById(1).performClick();
        assertEquals("前一任務30%時開放", text(select, 102));
        assertFalse(select.findViewById(102).isEnabled());
        assertEquals(View.INVISIBLE, select.findViewById(R.id.confirmstagebt).getVisibility());

        // A 30% record on stage 101 unlocks 102. Going back and opening the chapter again makes
        // the screen read it anew.
        exec(game, "insert into MAP_STATUS (mapid,complete) values (101,30)");
        select.onBackPressed();
        select.findViewById(1).performClick();
        assertEquals("1-2(0%)", text(select, 102));
        assertTrue(select.findViewById(102).isEnabled());
    }

    @Test
    public void anotherStartIsRefusedWhileAnAdventureIsUnclaimed() throws Exception {
        GameMainActivity game = newCharacter(R.id.priestbt);
        // With the time shortened, the adventure ends after two alarms, as play's count below
        // shows.
        start(prepare(stageScreen(game), 1, 101, R.id.minustimebt60));
        AdventureRecordActivity running = record(game, 0);
        assertEquals("探險進行中", text(running, R.id.getrewardbt));
        assertEquals(View.INVISIBLE, running.findViewById(R.id.redoll).getVisibility());
        // The map's stage choice leads to a Prepare screen that offers no start.
        PrepareActivity second = prepare(stageScreen(game), 1, 101);
        confirm(second);
        assertEquals(View.GONE, second.findViewById(R.id.startbt).getVisibility());
        // Exactly one adventure row is still unclaimed.
        assertEquals("1", query(game, "select count(*) from ADVENTURE_MAIN where received=0"));
        second.onBackPressed();

        // Two of at most ten alarms fire. After them the row has 2 completed phases and is marked
        // ended.
        assertEquals(2, play(game, 10));
        assertEquals("2,1", query(game, "select completephase,isend from ADVENTURE_MAIN"));
        AdventureRecordActivity first = record(game, 0);
        // Claiming the reward makes the redo option visible.
        first.findViewById(R.id.getrewardbt).performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.redoll).getVisibility());
        first.findViewById(R.id.redobt).performClick();
        // Redo opens Prepare straight from the record, and this starts the second adventure.
        start(withSurface(next(first, PrepareActivity.class)));

        // The first adventure's record offers no redo while the second one is unclaimed.
        assertEquals(View.INVISIBLE, record(game, 1).findViewById(R.id.redoll).getVisibility());
    }
}
