/*
 * Exercises the title screen's data and account jobs against the app's database and Google sign-in
 * as Robolectric provides them. Each test builds a title through title(), which idles the main
 * looper after setup. It then seeds or reads tables with sql and query, and answers dialogs with
 * press. Sign-in tests add an account first, and signIn pauses the title, runs SignInActivity and
 * hands back its result before resuming. Cloud uploads are awaited with waitFor.
 */
package org.solvotro.idlebrave;

import static org.solvotro.idlebrave.StartGameTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.android.gms.games.AchievementsActivity;
import com.ipaulpro.afilechooser.FileChooserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TitleJobsTest {

    @Before
    public void setUp() {
        Media.allow();
    }

    // ---- helpers (test only) ----

    static void idle() {
        // Runs the tasks queued on the main looper, so posted UI updates land before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void addAccount(String name) {
        // Adds a com.google account to Robolectric's AccountManager for the sign-in and the
        // account picker to offer.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
    }

    static ActivityController<TitleActivity> title() {
        ActivityController<TitleActivity> c = Robolectric.buildActivity(TitleActivity.class).setup();
        idle();
        return c;
    }

    /**
     * Binds args in order to the ? marks and closes the database after the one statement.
     */
    static void sql(Context c, String sql, Object... args) {
        SQLiteDatabase db = DbUtil.getDb("idlebrave", c);
        db.execSQL(sql, args);
        db.close();
    }

    /**
     * Rows are joined with ';' and columns with ',', e.g. one row of count and sum gives "20,0";
     * an empty result gives "".
     */
    static String query(Context c, String sql) {
        SQLiteDatabase db = DbUtil.getDb("idlebrave", c);
        Cursor cursor = db.rawQuery(sql, null);
        StringBuilder sb = new StringBuilder();
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                sb.append(i == 0 ? (sb.length() == 0 ? "" : ";") : ",").append(cursor.getString(i));
            }
        }
        cursor.close();
        db.close();
        return sb.toString();
    }

    static void makeChara(Context c, String name, int job, int lv, int gold) {
        // Inserts an ATTRIBUTE row with avatar actor004 and an empty title; columns not named take
        // the table's defaults.
        sql(c, "insert into ATTRIBUTE (name,job,lv,gold,avatar,title) values (?,?,?,?,?,?)",
                name, job, lv, gold, "actor004", "");
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(int button) {
        // Clicks the given button of the latest dialog, then idles so the action's effects,
        // including any new dialog, are in place.
        dialog().getButton(button).performClick();
        idle();
    }

    static String dialogTitle() {
        // String.valueOf turns a missing title into "null" instead of throwing.
        return String.valueOf(shadowOf(dialog()).getTitle());
    }


    static Intent next(Activity a, Class<?> expected) {
        // Pops the oldest started intent and compares only its component's class name.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Presses the title's sign-in button and runs the sign-in screen, which only pauses the title. */
    static void signIn(ActivityController<TitleActivity> c) {
        TitleActivity t = c.get();
        t.findViewById(R.id.sign_in_button).performClick();
        Intent intent = next(t, SignInActivity.class);
        // The title is paused, not stopped, while the sign-in screen runs, and it is resumed after
        // it receives that screen's result.
        c.pause();
        SignInActivity s = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        shadowOf(t).receiveResult(intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        c.resume();
        idle();
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of idling and 50 ms sleeps, about 5 s, after which the condition must
        // hold.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    // ---- jobs ----

    @Test
    public void eraseAllDataRebuildsTablesAndCancelsAdventureAlarm() {
        TitleActivity t = title().get();
        makeChara(t, "勇者", 1, 5, 100);
        sql(t, "update OTHER_ATTRIBUTE set value=? where id=?", 4, 5);
        AlarmManager am = t.getSystemService(AlarmManager.class);
        // An alarm is set five minutes ahead, 300000 ms, with a broadcast to AlarmReceiver, so the
        // erase can be seen to remove it.
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 300000, null),
                PendingIntent.getBroadcast(t, 123636203, new Intent(t, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));

        t.findViewById(R.id.erasebt).performClick();
        assertEquals("重設所有資料", dialogTitle());
        // After confirming, ATTRIBUTE is empty and OTHER_ATTRIBUTE has 20 rows summing to 0, so
        // the 4 stored under id 5 is reset too.
        press(AlertDialog.BUTTON_POSITIVE);

        assertEquals("0", query(t, "select count(*) from ATTRIBUTE"));
        assertEquals("20,0", query(t, "select count(*),sum(value) from OTHER_ATTRIBUTE"));
        assertNull(shadowOf(am).getNextScheduledAlarm());
    }

    @Test
    public void renameRefusesEmptyNameAndTooLittleGoldThenCharges100000() {
        TitleActivity t = title().get();
        makeChara(t, "勇者", 1, 5, 99999);
        // A blank name and a valid name with 99999 gold are each refused and leave the row alone.
        // Before the third try gold is raised to 150000, and the spaced name goes on to the cost
        // dialog.
        String[] tries = {" \u3000'", "新名", "新 名"};
        String[] refusals = {"請勿空白", "錢不夠喔", null};
        for (int i = 0; i < tries.length; i++) {
            if (i == 2) {
                sql(t, "update ATTRIBUTE set gold=?", 150000);
            }
            t.findViewById(R.id.changenamebt).performClick();
            // The rename dialog's view is the text field itself, prefilled with the current name.
            EditText input = (EditText) shadowOf(dialog()).getView();
            assertEquals("勇者", input.getText().toString());
            input.setText(tries[i]);
            press(AlertDialog.BUTTON_POSITIVE);
            if (refusals[i] != null) {
                assertEquals(refusals[i], dialogTitle());
                assertEquals("勇者,99999", query(t, "select name,gold from ATTRIBUTE"));
            }
        }
        assertEquals("確定花費10萬元改名？", dialogTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        // The space is dropped from the new name, and 150000 less the 100000 fee leaves 50000.
        assertEquals("新名,50000", query(t, "select name,gold from ATTRIBUTE"));
    }

    @Test
    public void soundButtonFlipsSettingAndIcon() {
        TitleActivity t = title().get();
        ImageButton snd = t.findViewById(R.id.sndbt);
        assertEquals(R.drawable.sndon, shadowOf(snd.getDrawable()).getCreatedFromResId());
        snd.performClick();
        // The sound value under id 19 turns to 1 and the icon to sndoff; a new title reads the
        // stored value, and pressing it there sets the value back to 0.
        assertEquals("1", query(t, "select value from OTHER_ATTRIBUTE where id=19"));
        assertEquals(R.drawable.sndoff, shadowOf(snd.getDrawable()).getCreatedFromResId());

        ImageButton again = title().get().findViewById(R.id.sndbt);
        assertEquals(R.drawable.sndoff, shadowOf(again.getDrawable()).getCreatedFromResId());
        again.performClick();
        assertEquals("0", query(t, "select value from OTHER_ATTRIBUTE where id=19"));
        assertEquals(R.drawable.sndon, shadowOf(again.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void eachQuestionOpensItsPage() {
        TitleActivity t = title().get();
        int[] pages = {R.drawable.qa_nature, R.drawable.qa_rare, R.drawable.qa_pet, R.drawable.qa_login,
                R.drawable.qa_error, R.drawable.qa_cross, R.drawable.qa_night, R.drawable.qa_pic};
        // Item i of the list opens QAActivity with qaId i + 1, e.g. item 0 gives 1 and the
        // qa_nature page.
        for (int i = 0; i < pages.length; i++) {
            t.findViewById(R.id.qabt).performClick();
            shadowOf(dialog()).clickOnItem(i);
            Intent intent = next(t, QAActivity.class);
            assertEquals(i + 1, intent.getIntExtra("qaId", 0));
            QAActivity qa = Robolectric.buildActivity(QAActivity.class, intent).setup().get();
            ImageView img = qa.findViewById(R.id.qaimg);
            assertEquals(pages[i], shadowOf(img.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void settingsExportThenImportRestoresDatabase() {
        // On a device the public directory "" is the storage root the file chooser lists; Robolectric keeps two.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        addAccount("samplestudio@gmail.com");
        TitleActivity d = title().get();
        next(d, SignInActivity.class); // the title's own sign-in attempt, left unanswered
        // The second started intent is the account picker; the settings button stays hidden until
        // an account name comes back from it.
        Intent picker = shadowOf(d).getNextStartedActivity();
        assertEquals(View.GONE, d.findViewById(R.id.settingbt).getVisibility());
        shadowOf(d).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "samplestudio@gmail.com"));
        assertEquals(View.VISIBLE, d.findViewById(R.id.settingbt).getVisibility());

        makeChara(d, "甲", 1, 5, 100);
        d.findViewById(R.id.settingbt).performClick();
        shadowOf(dialog()).clickOnItem(0);
        // Export writes exactly one file whose name starts with idlebrave_ into the storage
        // directory set above.
        File[] exported = Environment.getExternalStorageDirectory().listFiles((dir, n) -> n.startsWith("idlebrave_"));
        assertEquals(1, exported.length);

        // The name is changed after the export, so the import can be seen to restore the exported
        // row.
        sql(d, "update ATTRIBUTE set name=?", "乙");
        d.findViewById(R.id.settingbt).performClick();
        shadowOf(dialog()).clickOnItem(1);
        Intent chooserIntent = next(d, FileChooserActivity.class);
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, chooserIntent).setup().get();
        ListView list = chooser.getListView();
        int pos = -1;
        // The chooser lists file names; the loop finds the exported file's position, and pos stays
        // -1 if it is not listed.
        for (int i = 0; i < list.getCount(); i++) {
            if (exported[0].getName().equals(list.getItemAtPosition(i))) {
                pos = i;
            }
        }
        list.performItemClick(null, pos, pos);
        shadowOf(d).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        assertEquals("甲", query(d, "select name from ATTRIBUTE"));
        // The import finishes the title and starts a new one.
        assertTrue(d.isFinishing());
        next(d, TitleActivity.class);
    }

    @Test
    public void signInShowsAccountRowAndSignOutShowsSignInButton() {
        addAccount("player@gmail.com");
        ActivityController<TitleActivity> c = title();
        TitleActivity t = c.get();
        // isShown also needs every parent visible, so it tells which of the sign-in button and the
        // account row the user really sees.
        assertTrue(t.findViewById(R.id.sign_in_button).isShown());
        assertFalse(t.findViewById(R.id.accountll).isShown());

        signIn(c);
        assertEquals("player@gmail.com", GoogleSignIn.getLastSignedInAccount(t).getEmail());
        assertTrue(t.findViewById(R.id.accountll).isShown());
        assertFalse(t.findViewById(R.id.sign_in_button).isShown());
        assertEquals(View.GONE, t.findViewById(R.id.loginpb).getVisibility());

        t.findViewById(R.id.sign_out_button).performClick();
        assertNull(GoogleSignIn.getLastSignedInAccount(t));
        assertFalse(t.findViewById(R.id.accountll).isShown());
        assertTrue(t.findViewById(R.id.sign_in_button).isShown());
    }

    @Test
    public void achievementsUnlockFromProgressAndAreListed() {
        addAccount("player@gmail.com");
        ActivityController<TitleActivity> c = title();
        TitleActivity t = c.get();
        makeChara(t, "勇者", 1, 19, 100);
        // Level 19 and these two map rows make up the progress behind the two achievement entries
        // listed below, whose ids begin as asserted.
        sql(t, "insert into MAP_STATUS (mapid,complete,rareitem) values (?,?,?)", 303, 30, 0);
        sql(t, "insert into MAP_STATUS (mapid,complete,rareitem) values (?,?,?)", 603, 29, 0);
        signIn(c);

        t.findViewById(R.id.viewachievementbt).performClick();
        idle();
        Intent intent = next(t, AchievementsActivity.class);
        ListView list = Robolectric.buildActivity(AchievementsActivity.class, intent).setup().get().getListView();
        assertEquals(2, list.getCount());
        assertTrue(((String) list.getItemAtPosition(0)).startsWith("CgkI69ODr9sKEAIQAw "));
        assertTrue(((String) list.getItemAtPosition(1)).startsWith("CgkI69ODr9sKEAIQDg "));
    }

    @Test
    public void titleUploadMovesIntoFirstSlotAndDownloadBringsItBack() throws Exception {
        addAccount("player@gmail.com");
        ActivityController<TitleActivity> c = title();
        TitleActivity t = c.get();
        makeChara(t, "勇者", 1, 12, 500);
        // An adventure row with isend 0 is uploaded; after the download the row comes back with
        // isend 1.
        sql(t, "insert into ADVENTURE_MAIN (map,totalphase,completephase,isend,received) values (?,?,?,?,?)", "303", 6, 6, 0, 0);
        signIn(c);

        t.findViewById(R.id.savebt).performClick();
        // The upload finishes off the main thread, so the test polls until the dialog title shows
        // success.
        waitFor(() -> dialog() != null && "上傳成功!".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        // The row with id 5 reads 1 after the upload and 0 again once the save screen has loaded.
        assertEquals("1", query(t, "select value from OTHER_ATTRIBUTE where id=5"));

        t.findViewById(R.id.loadbt).performClick();
        Intent intent = next(t, SaveDataActivity.class);
        SaveDataActivity save = Robolectric.buildActivity(SaveDataActivity.class, intent).setup().get();
        idle();
        // Slot 1 holds the upload with its name, level 12 with the job text, and a time line;
        // slots 2 and 3 read blank.
        assertEquals("勇者", text(save, R.id.name1));
        assertEquals("LV12劍士", text(save, R.id.info1));
        assertEquals("總遊戲時間:30分鐘\n\n\n(save data 1)", text(save, R.id.time1));
        assertEquals("空白", text(save, R.id.name2));
        assertEquals("空白", text(save, R.id.name3));
        assertEquals("0", query(t, "select value from OTHER_ATTRIBUTE where id=5"));

        // The local row is changed so that the download can be seen to replace it with the saved
        // name and level.
        sql(t, "update ATTRIBUTE set name=?, lv=?", "別人", 1);
        save.findViewById(R.id.downloadbt1).performClick();
        assertEquals("從雲端下載這個存檔?", dialogTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        idle();
        assertEquals("勇者,12", query(t, "select name,lv from ATTRIBUTE"));
        assertEquals("1", query(t, "select isend from ADVENTURE_MAIN"));
        assertTrue(save.isFinishing());
    }

    @Test
    public void saveDataUploadsIntoEmptySlotAndDeletesIt() {
        addAccount("player@gmail.com");
        ActivityController<TitleActivity> c = title();
        TitleActivity t = c.get();
        // Job 4 appears in the slot as 祭司 after the upload.
        makeChara(t, "勇者", 4, 3, 500);
        signIn(c);
        t.findViewById(R.id.loadbt).performClick();
        SaveDataActivity save = Robolectric.buildActivity(SaveDataActivity.class, next(t, SaveDataActivity.class)).setup().get();
        idle();
        assertEquals("空白", text(save, R.id.name2));
        assertEquals(View.VISIBLE, save.findViewById(R.id.uploadbt2).getVisibility());
        assertEquals(View.GONE, save.findViewById(R.id.deletebt2).getVisibility());

        // Uploading into empty slot 2 swaps its upload button for a delete button. Deleting after
        // confirmation blanks the slot again and brings back the upload button.
        save.findViewById(R.id.uploadbt2).performClick();
        idle();
        assertEquals("勇者", text(save, R.id.name2));
        assertEquals("LV3祭司", text(save, R.id.info2));
        assertEquals(View.GONE, save.findViewById(R.id.uploadbt2).getVisibility());
        assertEquals(View.VISIBLE, save.findViewById(R.id.deletebt2).getVisibility());

        save.findViewById(R.id.deletebt2).performClick();
        assertEquals("刪除這個存檔?", dialogTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        idle();
        assertEquals("空白", text(save, R.id.name2));
        assertEquals(View.VISIBLE, save.findViewById(R.id.uploadbt2).getVisibility());
        assertEquals(View.GONE, save.findViewById(R.id.downloadbt2).getVisibility());
    }
}
