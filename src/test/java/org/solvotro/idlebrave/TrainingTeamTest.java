package org.solvotro.idlebrave;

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

import java.time.Duration;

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

    GameServerStandIn server;

    @Before
    public void setUp() throws Exception {
        Media.allow();
        server = new GameServerStandIn();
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
        return shadowOf(create).getNextStartedActivity();
    }

    static void sql(String statement, Object... args) {
        SQLiteDatabase db = DbUtil.getDb("idlebrave", RuntimeEnvironment.getApplication());
        db.execSQL(statement, args);
        db.close();
    }

    static String query(String select) {
        SQLiteDatabase db = DbUtil.getDb("idlebrave", RuntimeEnvironment.getApplication());
        Cursor c = db.rawQuery(select, null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) sb.append(i == 0 ? (sb.length() == 0 ? "" : "|") : ",").append(c.getString(i));
        }
        c.close();
        db.close();
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return (T) Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static AlertDialog clickDialog(int which) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Opens the training screen from the main screen, the way the player walks there. */
    static TrainingActivity openTraining(GameMainActivity game) {
        game.findViewById(R.id.mapbt).performClick();
        MapActivity map = next(game, MapActivity.class);
        assertEquals(View.VISIBLE, map.findViewById(R.id.trainingbt).getVisibility());
        map.findViewById(R.id.trainingbt).performClick();
        return next(map, TrainingActivity.class);
    }

    @Test
    public void learnedSkillTrainsUntilTheAlarmAndIsLearnedOnTheMainScreen() {
        Intent mainIntent = newWarrior();
        sql("update ATTRIBUTE set gold=140");
        sql("update SHOP_STATUS set opened=1 where id=6");
        ActivityController<GameMainActivity> game = Robolectric.buildActivity(GameMainActivity.class, mainIntent).setup();
        TrainingActivity training = openTraining(game.get());
        game.pause().stop();

        ListView list = training.findViewById(R.id.shoplist);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        list.performItemClick(adapter.getView(1, null, list), 1, 1);
        LearnSkillActivity learn = next(training, LearnSkillActivity.class);
        assertEquals("斬擊", text(learn, R.id.skillname));
        learn.findViewById(R.id.startbt).performClick();

        assertTrue(learn.isFinishing());
        assertEquals("40", query("select gold from ATTRIBUTE"));
        assertEquals("2", query("select learned from SKILL where id=2"));
        long end = Long.parseLong(query("select value from OTHER_ATTRIBUTE where id=18"));
        assertTrue(end > System.currentTimeMillis() + 9 * 60000);
        AlarmManager am = (AlarmManager) training.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertTrue(Math.abs(alarm.triggerAtTime - end) < 1000);

        new AlarmTrainingReceiver().onReceive(training, shadowOf(alarm.operation).getSavedIntent());
        assertEquals("3", query("select learned from SKILL where id=2"));
        NotificationManager nm = (NotificationManager) training.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        game.restart().resume();
        assertEquals("1", query("select learned from SKILL where id=2"));
        assertEquals("$ 40", text(game.get(), R.id.goldtext));

        // Too little gold now: the next skill is refused and nothing is charged.
        training = openTraining(game.get());
        list = training.findViewById(R.id.shoplist);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 1);
        learn = next(training, LearnSkillActivity.class);
        learn.findViewById(R.id.startbt).performClick();
        assertEquals("錢不夠喔！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("40", query("select gold from ATTRIBUTE"));
        assertEquals("0", query("select learned from SKILL where id=1"));
    }
}
