/*
 * Builds the player's character from a typed name and a job picked on a separate screen, then
 * moves on to the main screen. The job choice comes back through onActivityResult, which stores
 * its id in selectedJob and shows the job's name. The create button cleans and checks the name and
 * checks the job. It then reads the job's nine per-unit stats from the asset database as the
 * starting values, sets equipment, bonuses, gold and speed to zero, and inserts an ATTRIBUTE row.
 * Finally it starts GameMainActivity and finishes itself.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Creates the one ATTRIBUTE row: a name and a job chosen through SelectJobActivity, then opens
 * the main screen.
 */
public class CreateCharaActivity extends Activity implements View.OnClickListener {

    /**
     * 0 means no job chosen yet, and the create button refuses to go on while it is 0. Only a
     * RESULT_OK answer to request code 1 changes it.
     */
    int selectedJob = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_createchara);

        // The name field gets 60% of the screen width, and -1 keeps its height from the layout.
        UIUtil.setViewSize_Linear(this, R.id.nameedit, 0.6, -1);
        UIUtil.setViewSize_Linear(this, R.id.selectjobbt, 0.4, 0.07);
        UIUtil.setViewSize_Linear(this, R.id.createbt, 0.4, 0.07);
        findViewById(R.id.selectjobbt).setOnClickListener(this);
        findViewById(R.id.createbt).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.selectjobbt) {
            // Request code 1 is the one onActivityResult checks before it reads the chosen job.
            startActivityForResult(new Intent(this, SelectJobActivity.class), 1);
        }
        if (v.getId() == R.id.createbt) {
            // The name is cleaned the way the title's rename cleans it.
            String name = ((EditText) findViewById(R.id.nameedit)).getText().toString().trim().replace("'", "").replace(" ", "").replace("\u3000", "");
            // The check runs after the cleaning, so a name made only of spaces, full-width spaces
            // or apostrophes counts as empty. For example, " ' " becomes "" and shows the alert.
            if (name.length() == 0) {
                new AlertDialog.Builder(this).setTitle("請勿空白").setPositiveButton("OK", null).show();
                return;
            }
            if (selectedJob == 0) {
                new AlertDialog.Builder(this).setTitle("請選擇職業").setPositiveButton("OK", null).show();
                return;
            }
            int[] stats = new int[9];
            SQLiteDatabase dbAsset = DbUtil.getDbAsset("idlebrave_asset", this);
            // The nine columns are in the same order as statNames below: column i goes into
            // stats[i] and then into the column statNames[i].
            Cursor cursor = dbAsset.rawQuery("select hpunit,mpunit,atkunit,defunit,fireunit,waterunit,windunit,lightunit,darkunit from JOB where id=?", new String[]{String.valueOf(selectedJob)});
            // If no JOB row matches, all nine stats stay 0 and the character is still created.
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                for (int i = 0; i < 9; i++) {
                    stats[i] = cursor.getInt(i);
                }
            }
            cursor.close();
            dbAsset.close();

            String[] statNames = {"hp", "mp", "atk", "def", "fire", "water", "wind", "light", "dark"};
            String[] zeroNames = {"weapon", "armor", "accessory", "hpbonus", "mpbonus", "atkbonus", "defbonus", "firebonus",
                    "waterbonus", "windbonus", "lightbonus", "darkbonus", "gold", "spd", "spdbonus"};
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("job", selectedJob);
            values.put("lv", 1);
            for (int i = 0; i < 9; i++) {
                values.put(statNames[i], stats[i]);
            }
            for (String zeroName : zeroNames) {
                values.put(zeroName, 0);
            }
            // needexp is calculated for level 2, the level after the starting lv 1.
            values.put("needexp", AdventureRecordActivity.calculateNeedExp(2, selectedJob));
            values.put("avatar", "actor004");
            values.put("title", "");
            SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
            db.insert("ATTRIBUTE", null, values);
            db.close();

            // finish() takes the creation screen off the stack, so going back from the main screen
            // does not return to it.
            startActivity(new Intent(this, GameMainActivity.class));
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // The "selected" extra carries the job id, and the label is filled through
            // GameMainActivity.findJobName.
            selectedJob = data.getExtras().getInt("selected");
            ((TextView) findViewById(R.id.jobtext)).setText(GameMainActivity.findJobName(this, selectedJob));
        }
    }
}
