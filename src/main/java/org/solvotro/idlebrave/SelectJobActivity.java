/*
 * Lets the player pick one of four jobs and returns the choice. Each job button shows its own
 * label as the job name, loads that job's row from the JOB table of the asset database, splits one
 * column of it into up to five description lines, shows the job icon and records the job number in
 * currSelected. The confirm button returns currSelected as "selected" with RESULT_OK and closes
 * the screen.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class SelectJobActivity extends Activity implements View.OnClickListener{
    TextView jobText1;
    TextView jobText2;
    TextView jobText3;
    TextView jobText4;
    TextView jobText5;

    Button warriorBt;
    Button hunterBt;
    Button wizardBt;
    Button priestBt;

    TextView[] jobTextArr;

    /**
     * Stays 0 until a job button is clicked, then holds 1 warrior, 2 hunter, 3 wizard or 4 priest,
     * the same numbers as the JOB ids queried below.
     */
    int currSelected = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_selectjob);

        Button confirmJobBt = (Button) findViewById(R.id.confirmjobbt);

        jobText1 = (TextView) findViewById(R.id.jobtext1);
        jobText2 = (TextView) findViewById(R.id.jobtext2);
        jobText3 = (TextView) findViewById(R.id.jobtext3);
        jobText4 = (TextView) findViewById(R.id.jobtext4);
        jobText5 = (TextView) findViewById(R.id.jobtext5);

        // Five description slots in display order, filled from the split job text.
        jobTextArr = new TextView[5];
        jobTextArr[0] = jobText1;
        jobTextArr[1] = jobText2;
        jobTextArr[2] = jobText3;
        jobTextArr[3] = jobText4;
        jobTextArr[4] = jobText5;

        warriorBt = (Button) findViewById(R.id.warriorbt);
        hunterBt = (Button) findViewById(R.id.hunterbt);
        wizardBt = (Button) findViewById(R.id.wizardbt);
        priestBt = (Button) findViewById(R.id.priestbt);

        warriorBt.setOnClickListener(this);
        hunterBt.setOnClickListener(this);
        wizardBt.setOnClickListener(this);
        priestBt.setOnClickListener(this);

        UIUtil.setViewSize_Linear(this, R.id.jobiconimg, 0.16, 0.09);

        UIUtil.setViewSize_Linear(this, R.id.warriorbt, 0.3, 0.07);
        UIUtil.setViewSize_Linear(this, R.id.hunterbt, 0.3, 0.07);
        UIUtil.setViewSize_Linear(this, R.id.wizardbt, 0.3, 0.07);
        UIUtil.setViewSize_Linear(this, R.id.priestbt, 0.3, 0.07);
        UIUtil.setViewSize_Linear(this, R.id.confirmjobbt, 0.25, 0.07);

        confirmJobBt.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each job button runs the same steps with its own JOB id and icon; the checks are
        // separate ifs, but a view has a single id, so at most one branch runs.
        if (v.getId() == R.id.warriorbt) {
            TextView jobNameText = (TextView) findViewById(R.id.jobnametext);
            // The name comes from the clicked button's own label, padded with spaces.
            jobNameText.setText("  " + ((TextView) v).getText().toString() + "     ");

            // The asset database is opened and closed again on every click.
            SQLiteDatabase mysqlite = DbUtil.getDbAsset("idlebrave_asset", this);
            Cursor jobNameCursor = mysqlite.rawQuery("select * from JOB where id=1", null);
            // With no matching row the five slots keep their earlier text, but the icon and
            // currSelected below still change.
            if (jobNameCursor.getCount() != 0) {
                jobNameCursor.moveToFirst();
                // Index 11 is the twelfth column of select *. Its text is split on "@#@", so
                // "A@#@B@#@C" fills slots one to three and leaves slots four and five with their
                // old text; the text must split into at most five parts, one per slot.
                String filterStr = jobNameCursor.getString(11);
                // String.split drops trailing empty parts, so a text ending in "@#@" fills fewer
                // slots.
                String[] filterStrArr = filterStr.split("@#@");
                for (int i = 0; i < filterStrArr.length; i++) {
                    jobTextArr[i].setText(filterStrArr[i]);
                }
            }
            jobNameCursor.close();
            mysqlite.close();

            findViewById(R.id.jobiconimg).setVisibility(View.VISIBLE);

            ImageView jobIcon = (ImageView) findViewById(R.id.jobiconimg);
            jobIcon.setImageResource(R.drawable.jobicon1);

            currSelected = 1;
        }
        if (v.getId() == R.id.hunterbt) {
            TextView jobNameText = (TextView) findViewById(R.id.jobnametext);
            jobNameText.setText("  " + ((TextView) v).getText().toString() + "     ");

            SQLiteDatabase mysqlite = DbUtil.getDbAsset("idlebrave_asset", this);
            Cursor jobNameCursor = mysqlite.rawQuery("select * from JOB where id=2", null);
            if (jobNameCursor.getCount() != 0) {
                jobNameCursor.moveToFirst();
                String filterStr = jobNameCursor.getString(11);
                String[] filterStrArr = filterStr.split("@#@");
                for (int i = 0; i < filterStrArr.length; i++) {
                    jobTextArr[i].setText(filterStrArr[i]);
                }
            }
            jobNameCursor.close();
            mysqlite.close();

            findViewById(R.id.jobiconimg).setVisibility(View.VISIBLE);

            ImageView jobIcon = (ImageView) findViewById(R.id.jobiconimg);
            jobIcon.setImageResource(R.drawable.jobicon2);

            currSelected = 2;
        }
        if (v.getId() == R.id.wizardbt) {
            TextView jobNameText = (TextView) findViewById(R.id.jobnametext);
            jobNameText.setText("  " + ((TextView) v).getText().toString() + "     ");

            SQLiteDatabase mysqlite = DbUtil.getDbAsset("idlebrave_asset", this);
            Cursor jobNameCursor = mysqlite.rawQuery("select * from JOB where id=3", null);
            if (jobNameCursor.getCount() != 0) {
                jobNameCursor.moveToFirst();
                String filterStr = jobNameCursor.getString(11);
                String[] filterStrArr = filterStr.split("@#@");
                for (int i = 0; i < filterStrArr.length; i++) {
                    jobTextArr[i].setText(filterStrArr[i]);
                }
            }
            jobNameCursor.close();
            mysqlite.close();

            findViewById(R.id.jobiconimg).setVisibility(View.VISIBLE);

            ImageView jobIcon = (ImageView) findViewById(R.id.jobiconimg);
            jobIcon.setImageResource(R.drawable.jobicon3);

            currSelected = 3;
        }
        if (v.getId() == R.id.priestbt) {
            TextView jobNameText = (TextView) findViewById(R.id.jobnametext);
            jobNameText.setText("  " + ((TextView) v).getText().toString() + "     ");

            SQLiteDatabase mysqlite = DbUtil.getDbAsset("idlebrave_asset", this);
            Cursor jobNameCursor = mysqlite.rawQuery("select * from JOB where id=4", null);
            if (jobNameCursor.getCount() != 0) {
                jobNameCursor.moveToFirst();
                String filterStr = jobNameCursor.getString(11);
                String[] filterStrArr = filterStr.split("@#@");
                for (int i = 0; i < filterStrArr.length; i++) {
                    jobTextArr[i].setText(filterStrArr[i]);
                }
            }
            jobNameCursor.close();
            mysqlite.close();

            findViewById(R.id.jobiconimg).setVisibility(View.VISIBLE);

            ImageView jobIcon = (ImageView) findViewById(R.id.jobiconimg);
            jobIcon.setImageResource(R.drawable.jobicon4);

            currSelected = 4;
        }
        // Returns the chosen job under "selected"; confirming before any job is picked returns 0.
        if (v.getId() == R.id.confirmjobbt) {
            Intent intent = new Intent();

            Bundle bundle = new Bundle();
            bundle.putInt("selected", currSelected);
            intent.putExtras(bundle);

            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
