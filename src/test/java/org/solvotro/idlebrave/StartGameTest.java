/*
 * Checks the first run. While no character exists the title's start button leads to character
 * creation, and once one exists it leads to the main screen. Creation refuses a blank name or a
 * missing job. Helpers build the next started screen from its intent, pick a job by running
 * SelectJobActivity and feeding its result back, and read the single ATTRIBUTE row as one
 * comma-joined string.
 */
package org.solvotro.idlebrave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartGameTest {

    @Before
    public void setUp() {
        Media.allow();
    }

    /**
     * Builds a fresh title, presses start and returns the class of the screen it started, which
     * depends on whether a character is stored.
     */
    static Class<?> clickStart() {
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
        assertEquals(View.VISIBLE, title.findViewById(R.id.startgamebt).getVisibility());
        title.findViewById(R.id.startgamebt).performClick();
        return classOf(shadowOf(title).getNextStartedActivity());
    }

    static Class<?> classOf(Intent intent) {
        try {
            // An intent naming a missing class fails the test with an AssertionError.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Builds the screen that `from` started last, checking it is the expected one. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the oldest started intent not yet read from the screen, so two calls read two
        // successive starts.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type, classOf(intent));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks the job by its button in SelectJobActivity and hands the result back. */
    static void chooseJob(CreateCharaActivity create, int jobButton) {
        create.findViewById(R.id.selectjobbt).performClick();
        Intent selectIntent = shadowOf(create).getNextStartedActivity();
        assertEquals(SelectJobActivity.class, classOf(selectIntent));
        SelectJobActivity select = Robolectric.buildActivity(SelectJobActivity.class, selectIntent).setup().get();
        select.findViewById(jobButton).performClick();
        select.findViewById(R.id.confirmjobbt).performClick();
        // The job screen's own result code and intent are delivered to creation, so creation sees
        // exactly what confirming produced.
        shadowOf(create).receiveResult(selectIntent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    static String attributeRow(Activity activity) {
        SQLiteDatabase db = DbUtil.getDb("idlebrave", activity);
        // The fields are joined by commas and the row count is appended, e.g.
        // 小明,2,1,100,actor004,,0 rows=1, where the empty title gives two commas in a row; with no
        // row the result stays null.
        Cursor cursor = db.rawQuery("select name,job,lv,needexp,avatar,title,gold from ATTRIBUTE", null);
        String result = null;
        if (cursor.moveToFirst()) {
            result = cursor.getString(0) + "," + cursor.getInt(1) + "," + cursor.getInt(2) + "," + cursor.getInt(3) + ","
                    + cursor.getString(4) + "," + cursor.getString(5) + "," + cursor.getInt(6) + " rows=" + cursor.getCount();
        }
        cursor.close();
        db.close();
        return result;
    }

    @Test
    public void newPlayerCreatesCharacterAndReachesMainScreen() {
        assertEquals(CreateCharaActivity.class, clickStart());

        CreateCharaActivity create = Robolectric.buildActivity(CreateCharaActivity.class).setup().get();
        chooseJob(create, R.id.hunterbt);
        assertEquals("獵人", ((TextView) create.findViewById(R.id.jobtext)).getText().toString());
        ((EditText) create.findViewById(R.id.nameedit)).setText(" 小 明'\u3000");
        create.findViewById(R.id.createbt).performClick();

        // Job 2 for the hunter, level 1, needexp 100, avatar actor004, an empty title and 0 gold,
        // in exactly one row.
        assertEquals("小明,2,1,100,actor004,,0 rows=1", attributeRow(create));
        Intent main = shadowOf(create).getNextStartedActivity();
        assertEquals(GameMainActivity.class, classOf(main));
        GameMainActivity game = Robolectric.buildActivity(GameMainActivity.class, main).setup().get();
        assertEquals("小明", ((TextView) game.findViewById(R.id.charanametext)).getText().toString());
        assertEquals("LV 1", ((TextView) game.findViewById(R.id.lvtext)).getText().toString());
        assertEquals("獵人", ((TextView) game.findViewById(R.id.jobtext)).getText().toString());

        // Now that a character exists, start goes to the main screen.
        assertEquals(GameMainActivity.class, clickStart());
    }

    @Test
    public void emptyNameOrNoJobIsRefused() {
        shadowOf(Robolectric.buildActivity(TitleActivity.class).setup().get()).clearNextStartedActivities();
        CreateCharaActivity create = Robolectric.buildActivity(CreateCharaActivity.class).setup().get();
        chooseJob(create, R.id.warriorbt);
        ((EditText) create.findViewById(R.id.nameedit)).setText(" '\u3000");
        create.findViewById(R.id.createbt).performClick();
        assertEquals("請勿空白", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        CreateCharaActivity noJob = Robolectric.buildActivity(CreateCharaActivity.class).setup().get();
        ((EditText) noJob.findViewById(R.id.nameedit)).setText("勇者");
        noJob.findViewById(R.id.createbt).performClick();
        assertEquals("請選擇職業", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // With no job chosen, nothing is stored and no screen is started.
        assertNull(attributeRow(noJob));
        assertNull(shadowOf(noJob).getNextStartedActivity());
    }
}
