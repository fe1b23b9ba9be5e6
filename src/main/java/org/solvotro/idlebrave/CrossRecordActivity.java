/*
 * Lists the locally stored cross records with id below 6, in id order. Each row supplies an image
 * resource, a name and a total damage value. These are copied into three parallel arrays and given
 * to CrossRecordAdapter. The window is shown at full width and 80% height.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

public class CrossRecordActivity extends Activity {
	int[] imgIdArr;
	String[] nameArr;
	int[] damageArr;
	
	BitmapFactory.Options options=new BitmapFactory.Options();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_crossrecord);
		
		
		options.inScaled = false;
		SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
		// The loop reads columns 0, 1 and 2 of "select *" as id, name and damage, so it relies on
		// that column order in CROSS_RECORD.
		Cursor crossCursor = db.rawQuery("select * from CROSS_RECORD where id<6 order by id", null);
        // With no matching rows the list gets no adapter and stays empty, but the cursor and
        // database are still closed.
        if(crossCursor.getCount()!=0){
    		imgIdArr=new int[crossCursor.getCount()];
    		nameArr=new String[crossCursor.getCount()];
    		damageArr=new int[crossCursor.getCount()];
    		crossCursor.moveToFirst();	        			
    		for(int i=0;i<crossCursor.getCount();i++){
	    		// The image is resolved as "cross_" plus the row id, the same naming the mission
	    		// screen uses.
	    		imgIdArr[i]=getResources().getIdentifier("cross_"+crossCursor.getInt(0), "drawable", this.getPackageName());
	    		nameArr[i]=crossCursor.getString(1);
	    		damageArr[i]=crossCursor.getInt(2);
	    		System.out.println("imgIdArr"+i+" "+imgIdArr[i]);
	    		System.out.println("nameArr"+i+" "+nameArr[i]);
	    		System.out.println("damageArr"+i+" "+damageArr[i]);
	    		crossCursor.moveToNext();
	    		}
	       	((ListView)findViewById(R.id.listView1)).setAdapter(
	       	new CrossRecordAdapter(this, imgIdArr, nameArr, damageArr));	
        }
        crossCursor.close();
        db.close();
	}
	
	@Override
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	     
	    View decorView = getWindow().getDecorView();        
	    WindowManager.LayoutParams lay = (WindowManager.LayoutParams) decorView.getLayoutParams();
	    lay.gravity=Gravity.CENTER;
	    lay.width = getResources().getDisplayMetrics().widthPixels*1;
	    lay.height = (int) (getResources().getDisplayMetrics().heightPixels*0.8);
	    getWindowManager().updateViewLayout(decorView, lay);
	}
}
