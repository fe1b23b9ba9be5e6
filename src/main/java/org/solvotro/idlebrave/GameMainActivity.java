/*
 * Main screen: shows the character's title, name, job, level, gold and remaining exp from
 * ATTRIBUTE along with its avatar sprite, and opens the map, log, warehouse and farm. Each
 * onResume does three steps in order: it turns finished trainings into learned skills, reloads the
 * character, and starts a pending ruin. A pending ruin is kept as rows of OTHER_ATTRIBUTE_2. Once
 * RuinActivity returns, rows 3 to 5 are set back to 0, so the ruin is not started again.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The main screen: the player's character and the ways out to the map, the log, the warehouse
 * and the farm. It reads the database again whenever it comes to the front, because the screens
 * it opens return no data.
 */
public class GameMainActivity extends Activity implements View.OnClickListener {

    /**
     * The custom sprite view; loadAttribute hands the avatar sheet to its fpainter.
     */
    SurfaceView_Main charaMainAnime;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamemain);

        charaMainAnime = (SurfaceView_Main) findViewById(R.id.charamainanime);
        UIUtil.setViewSize_Linear(this, R.id.charamainanime, 0.5, 0.35);
        UIUtil.setViewSize_Linear(this, R.id.mapbt, 0.4, 0.07);
        UIUtil.setViewSize_Linear(this, R.id.logbt, 0.4, 0.07);
        UIUtil.setViewSize_Linear(this, R.id.warehousebt, 0.4, 0.07);
        UIUtil.setViewSize_Linear(this, R.id.farmbt, 0.4, 0.07);
        findViewById(R.id.mapbt).setOnClickListener(this);
        findViewById(R.id.logbt).setOnClickListener(this);
        findViewById(R.id.warehousebt).setOnClickListener(this);
        findViewById(R.id.farmbt).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ruin check runs last because it may open another screen on top of this one after the
        // data is shown.
        finishTraining();
        loadAttribute();
        startRuin();
    }

    /** A training the alarm marked done (3, 13, 113) becomes the learned skill (1, 11, 111). */
    void finishTraining() {
        SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
        // The three updates work on separate values (3→1, 13→11, 113→111), and none of them
        // produces another's input, so their order does not matter.
        db.execSQL("update SKILL set learned=1 where learned=3");
        db.execSQL("update SKILL set learned=11 where learned=13");
        db.execSQL("update SKILL set learned=111 where learned=113");
        db.close();
    }

    void loadAttribute() {
        SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
        Cursor cursor = db.rawQuery("select title,name,job,lv,gold,needexp,avatar from ATTRIBUTE", null);
        // With no ATTRIBUTE row, nothing is shown. Otherwise only the first row is read.
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            String title = cursor.getString(0);
            String name = cursor.getString(1);
            // A null or empty title leaves the plain name. A title "X" with the name "Y" shows
            // "[X] Y".
            if (title != null && title.length() != 0) {
                name = "[" + title + "] " + name;
            }
            ((TextView) findViewById(R.id.charanametext)).setText(name);
            ((TextView) findViewById(R.id.jobtext)).setText(findJobName(this, cursor.getInt(2)));
            ((TextView) findViewById(R.id.lvtext)).setText("LV " + cursor.getInt(3));
            ((TextView) findViewById(R.id.goldtext)).setText("$ " + cursor.getInt(4));
            ((TextView) findViewById(R.id.needexptext)).setText("EXP -" + cursor.getInt(5));

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The sheet is decoded at its pixel size with no density scaling, so the painter's
            // frame rectangles line up with the sheet's pixels.
            options.inScaled = false;
            // The avatar column holds a drawable name, such as the "actor004" written at creation,
            // which is resolved to a resource id at runtime.
            int avatarId = getResources().getIdentifier(cursor.getString(6), "drawable", getPackageName());
            charaMainAnime.fpainter.setBitmap(BitmapFactory.decodeResource(getResources(), avatarId, options));
        }
        cursor.close();
        db.close();
    }

    /**
     * Static so CreateCharaActivity can use it too. It returns "" when no JOB row has that id, for
     * example 0 before any job is chosen.
     */
    static String findJobName(Context context, int job) {
        String result = "";
        SQLiteDatabase dbAsset = DbUtil.getDbAsset("idlebrave_asset", context);
        Cursor cursor = dbAsset.rawQuery("select name from JOB where id=?", new String[]{String.valueOf(job)});
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            result = cursor.getString(0);
        }
        cursor.close();
        dbAsset.close();
        return result;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mapbt) {
            // Request code 1: onActivityResult acts only on 2, so coming back from the map just
            // leads to the onResume reload.
            startActivityForResult(new Intent(this, MapActivity.class), 1);
        }
        if (v.getId() == R.id.logbt) {
            startActivity(new Intent(this, LogActivity.class));
        }
        if (v.getId() == R.id.warehousebt) {
            startActivity(new Intent(this, WarehouseActivity.class));
        }
        if (v.getId() == R.id.farmbt) {
            Intent intent = new Intent(this, FarmActivity.class);
            // The farm gets the character level as an extra, worked out by
            // CommonUtil.getCharaLevel.
            intent.putExtra("charaLevel", CommonUtil.getCharaLevel(this));
            startActivity(intent);
        }
    }

    /** A ruin the map recorded (OTHER_ATTRIBUTE_2 id 3 = ruin, id 4 = tool) is played now. */
    void startRuin() {
        SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
        // This relies on rows 3 and 4 both existing. Ordering by id makes the first row the ruin
        // id and the second the tool.
        Cursor cursor = db.rawQuery("select value from OTHER_ATTRIBUTE_2 where id in (3,4) order by id", null);
        cursor.moveToFirst();
        int ruinId = cursor.getInt(0);
        cursor.moveToNext();
        int tool = cursor.getInt(0);
        cursor.close();
        db.close();
        // A ruin id of 0 means no ruin is pending.
        if (ruinId != 0) {
            Intent intent = new Intent(this, RuinActivity.class);
            intent.putExtra("ruinId", ruinId);
            intent.putExtra("tool", tool);
            // onActivityResult matches request code 2 to clear the ruin rows.
            startActivityForResult(intent, 2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The ruin screen closes only after its settlement, so the ruin is over and adventures are free again.
        if (requestCode == 2) {
            SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
            // Row 5 is cleared along with the ruin and the tool. onActivityResult runs before
            // onResume, so the startRuin that follows reads 0 and does not open the ruin again.
            db.execSQL("update OTHER_ATTRIBUTE_2 set value=0 where id in (3,4,5)");
            db.close();
        }
    }
}
