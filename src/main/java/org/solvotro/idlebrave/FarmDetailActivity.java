/*
 * Shows one farm row from FARM_STATUS, whose id arrives as the "farmId" intent extra, and lets the
 * player upgrade, repair or rebuild it. loadFarmInfo reads the row into farmLevel and farmRate,
 * fills the texts and the animal list drawn by the surface view, and hides buttons; it must run
 * before any click, since the handlers read those fields. Upgrade and repair clicks build cost
 * arrays, check stock in MINERAL_STATUS, fetch names from the asset database and show a dialog.
 * Confirming subtracts the minerals, updates FARM_STATUS, calls loadFarmInfo again and sets
 * RESULT_OK.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.DecimalFormat;

public class FarmDetailActivity extends Activity {
	
	/**
	 * Its fpainter.animalArray is replaced on each loadFarmInfo, and its thread is stopped on back
	 * press and on destroy.
	 */
	SurfaceView_Farm surfaceView;
	TextView levelText;
	TextView healthText;
	TextView effectText;
	Button lvUpBt;
	Button repairBt;
	ImageButton redoBt;
	
	int farmId;			//由上個頁面給定
	/**
	 * Set by loadFarmInfo, and 0 when the row is missing; picks the cost table in both click
	 * handlers and is compared with maxFarmLv to hide the upgrade button.
	 */
	int farmLevel;
	/**
	 * Cleanliness as a fraction read from column 5, where 1 means full; repair costs scale with 1
	 * - farmRate, and a value of exactly 1 hides the repair button.
	 */
	double farmRate;
	
	int maxFarmLv;
	
	
	
	/**
	 * Parallel arrays that always share one length, rebuilt by every upgrade or repair click; the
	 * confirm callback reads needMatId and needMatAmount later, so it deducts the costs of the
	 * last click.
	 */
	int[] needMatId = null;
	int[] needMatAmount = null;
	String[] matNameArr = null;
	int[] outcomeArr = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_farmdetail);
        
        surfaceView = (SurfaceView_Farm)findViewById(R.id.farmanime);
        levelText = (TextView)findViewById(R.id.leveltext);
        healthText = (TextView)findViewById(R.id.healthtext);
        effectText = (TextView)findViewById(R.id.effecttext);
        
        maxFarmLv = CommonUtil.maxFarmLevel;
        
        // 初始化頁面元件大小位置
		UIUtil.setViewBounds(this, R.id.fenceimg, 0.0, 0.0, 1.0, 0.25);
		UIUtil.setViewBounds(this, R.id.attributell, 0.1, 0.30, 0.7, 0.25);
		UIUtil.setViewSize_Linear(this, R.id.repairbt, 0.24, 0.06);
		UIUtil.setViewSize_Linear(this, R.id.lvupbt, 0.24, 0.06);
		UIUtil.setViewBounds(this, R.id.redobt, 0.78, 0.18, 0.16, 0.09);
		UIUtil.setViewBounds(this, R.id.btll, 0.0, 0.43, 1.0, 0.08);
		
		//升級按鈕事件
		lvUpBt = (Button)findViewById(R.id.lvupbt);
		lvUpBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String str2 = "";
				// Only levels 1 to 4 have an upgrade cost; any other level returns with no dialog.
				// Example, level 3 needs 1000 of mineral 1, 3000 of mineral 3 and 5000 of mineral
				// 6.
				switch(farmLevel) {
					case 1:
						needMatId = new int[1];
						needMatId[0] = 3;
						needMatAmount = new int[1];
						needMatAmount[0] = 3000;
						matNameArr = new String[1];
						outcomeArr = new int[1];
						
						break;
						
					case 2:
						needMatId = new int[2];
						needMatId[0] = 3;
						needMatId[1] = 6;
						needMatAmount = new int[2];
						needMatAmount[0] = 1000;
						needMatAmount[1] = 2000;
						matNameArr = new String[2];
						outcomeArr = new int[2];
						
						break;
						
					case 3:
						needMatId = new int[3];
						needMatId[0] = 1;
						needMatId[1] = 3;
						needMatId[2] = 6;
						needMatAmount = new int[3];
						needMatAmount[0] = 1000;
						needMatAmount[1] = 3000;
						needMatAmount[2] = 5000;
						matNameArr = new String[3];
						outcomeArr = new int[3];
						
						break;
						
					case 4:
						needMatId = new int[4];
						needMatId[0] = 1;
						needMatId[1] = 3;
						needMatId[2] = 6;
						needMatId[3] = 13;
						needMatAmount = new int[4];
						needMatAmount[0] = 1500;
						needMatAmount[1] = 5000;
						needMatAmount[2] = 8000;
						needMatAmount[3] = 600;
						matNameArr = new String[4];
						outcomeArr = new int[4];
						
						break;
						
					default:
						return;
				}
						
				SQLiteDatabase db = DbUtil.getDb("idlebrave", FarmDetailActivity.this);
				SQLiteDatabase db_asset = DbUtil.getDbAsset("idlebrave_asset", FarmDetailActivity.this);
				// Stays 1 until any one material is short, which switches the dialog to the
				// shortage notice.
				int success = 1;
				
				if(needMatId != null) {
					for(int i = 0; i < needMatId.length; i++) {
						String query = "select amount from MINERAL_STATUS where id="+needMatId[i];
						Cursor c = db.rawQuery(query, null);
						c.moveToFirst();
						// outcomeArr marks each material 1 when the held amount covers the need
						// and 0 when it does not, and the message line below reads that mark.
						if(c.getInt(0) >= needMatAmount[i]) {
							outcomeArr[i] = 1;
						} else {
							outcomeArr[i] = 0;
							success = 0;
						}
						query = "select name from MINERAL where id="+needMatId[i];
						Cursor c1 = db_asset.rawQuery(query, null);
						c1.moveToFirst();
						matNameArr[i] = c1.getString(0);
						
						// Adds one block per material, for example the name, then "需求:3000
						// (持有:2500) (不足)" when 2500 are held against 3000 needed.
						str2 += matNameArr[i] +"\n" +
								"    需求:" +needMatAmount[i] + " (持有:" +c.getInt(0) + ")" +
								((outcomeArr[i] == 1) ? ("\n") : (" (不足)\n"));
						// Cursor c stays open until here because the message above reads its
						// amount a second time.
						c.close();
						c1.close();
					}
				}
				
				// Both databases are closed before the dialog opens; the confirm callback opens
				// its own connection.
				db.close();
				db_asset.close();
				
				// A confirm button appears only when every material is sufficient; otherwise the
				// same list is shown with a single OK button that changes nothing.
				if(success == 1) {
					AlertDialog ad = new AlertDialog.Builder(FarmDetailActivity.this).create();
					ad.setTitle("升級牧場?");
					ad.setMessage(str2);
					ad.setButton(AlertDialog.BUTTON_POSITIVE, "是", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int arg1) {
							SQLiteDatabase db = DbUtil.getDb("idlebrave", FarmDetailActivity.this);
							
							//扣素材
							for(int i = 0; i < needMatId.length; i++) {
								String query = "update MINERAL_STATUS set amount=(amount-"+needMatAmount[i]
										+") where id="+needMatId[i];
								db.execSQL(query);
							}
							
							//牧場等級+1
							db.execSQL("update FARM_STATUS set level=(level+1) where id="+farmId);
							
							// Reloading refreshes farmLevel and the texts and hides the upgrade
							// button once the max level is reached; RESULT_OK tells the calling
							// activity the farm changed.
							loadFarmInfo();
							FarmDetailActivity.this.setResult(RESULT_OK);
							
							db.close();
						}
					});
					ad.setButton(AlertDialog.BUTTON_NEGATIVE, "否", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int arg1) {}
					});
					ad.show();
				} else {
					AlertDialog ad = new AlertDialog.Builder(FarmDetailActivity.this).create();
					ad.setTitle("材料不足喔");
					ad.setMessage(str2);
					ad.setButton(AlertDialog.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int arg1) {}
					});
					ad.show();
				}
			}
		});
		repairBt = (Button)findViewById(R.id.repairbt);
		repairBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String str2 = "";
				System.out.println("牧場健康度:"+farmRate);
				// Repair costs are the missing share times a per-level base, truncated by the int
				// cast. Example, level 3 at farmRate 0.75 needs 0.25*1000 = 250 of mineral 3 and
				// 0.25*3000 = 750 of mineral 6. Levels outside 1 to 5 return.
				switch(farmLevel) {
					case 1:
						needMatId = new int[1];
						needMatId[0] = 3;
						needMatAmount = new int[1];
						needMatAmount[0] = (int)((1-farmRate)*1000);
						matNameArr = new String[1];
						outcomeArr = new int[1];
						break;
						
					case 2:
						needMatId = new int[1];
						needMatId[0] = 3;
						needMatAmount = new int[1];
						needMatAmount[0] = (int)((1-farmRate)*2000);
						matNameArr = new String[1];
						outcomeArr = new int[1];
						break;
						
					case 3:
						needMatId = new int[2];
						needMatId[0] = 3;
						needMatId[1] = 6;
						needMatAmount = new int[2];
						needMatAmount[0] = (int)((1-farmRate)*1000);
						needMatAmount[1] = (int)((1-farmRate)*3000);
						matNameArr = new String[2];
						outcomeArr = new int[2];
						break;
						
					case 4:
						needMatId = new int[2];
						needMatId[0] = 3;
						needMatId[1] = 6;
						needMatAmount = new int[2];
						needMatAmount[0] = (int)((1-farmRate)*1500);
						needMatAmount[1] = (int)((1-farmRate)*3200);
						matNameArr = new String[2];
						outcomeArr = new int[2];
						break;
						
					case 5:
						needMatId = new int[3];
						needMatId[0] = 1;
						needMatId[1] = 3;
						needMatId[2] = 6;
						needMatAmount = new int[3];
						needMatAmount[0] = (int)((1-farmRate)*1500);
						needMatAmount[1] = (int)((1-farmRate)*3200);
						needMatAmount[2] = (int)((1-farmRate)*3000);
						matNameArr = new String[3];
						outcomeArr = new int[3];
						break;
						
					default:
						return;
				}
				SQLiteDatabase db = DbUtil.getDb("idlebrave", FarmDetailActivity.this);
				SQLiteDatabase db_asset = DbUtil.getDbAsset("idlebrave_asset", FarmDetailActivity.this);
				int success = 1;
				
				if(needMatId != null) {
					for(int i = 0; i < needMatId.length; i++) {
						String query = "select amount from MINERAL_STATUS where id="+needMatId[i];
						Cursor c = db.rawQuery(query, null);
						c.moveToFirst();
						if(c.getInt(0) >= needMatAmount[i]) {
							outcomeArr[i] = 1;
						} else {
							outcomeArr[i] = 0;
							success = 0;
						}
						
						query = "select name from MINERAL where id="+needMatId[i];
						Cursor c1 = db_asset.rawQuery(query, null);
						c1.moveToFirst();
						matNameArr[i] = c1.getString(0);
						
						str2 += matNameArr[i] +"\n" +
								"    需求:" +needMatAmount[i] + " (持有:" +c.getInt(0) + ")" +
								((outcomeArr[i] == 1) ? ("\n") : (" (不足)\n"));
						c.close();
						c1.close();
					}
				}
				
				db.close();
				db_asset.close();
				
				if(success == 1) {
					DecimalFormat df = new DecimalFormat("#.##");
					AlertDialog ad = new AlertDialog.Builder(FarmDetailActivity.this).create();
					// "#.##" keeps at most two decimals, so farmRate 0.7563 gives the title
					// "修復牧場?(75.63%)".
					ad.setTitle("修復牧場?("+df.format(farmRate*100)+"%)");
					ad.setMessage(str2);
					ad.setButton(AlertDialog.BUTTON_POSITIVE, "是", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int arg1) {
							SQLiteDatabase db = DbUtil.getDb("idlebrave", FarmDetailActivity.this);
							
							//扣素材
							for(int i = 0; i < needMatId.length; i++) {
								String query = "update MINERAL_STATUS set amount=(amount-"+needMatAmount[i]
										+") where id="+needMatId[i];
								db.execSQL(query);
							}
							
							//指標回到滿值
							System.out.println("update FARM_STATUS set cleanrate=1 where id="+farmId);
							// After the reload below, farmRate reads 1 and the repair button is
							// hidden.
							db.execSQL("update FARM_STATUS set cleanrate=1 where id="+farmId);
							
							loadFarmInfo();
							FarmDetailActivity.this.setResult(RESULT_OK);
							db.close();
						}
					});
					ad.setButton(AlertDialog.BUTTON_NEGATIVE, "否", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int arg1) {}
					});
					ad.show();
				} else {
					AlertDialog ad = new AlertDialog.Builder(FarmDetailActivity.this).create();
					ad.setTitle("材料不足喔");
					ad.setMessage(str2);
					ad.setButton(AlertDialog.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int arg1) {}
					});
					ad.show();
				}
			}
		});
		redoBt = (ImageButton)findViewById(R.id.redobt);
		redoBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog ad = new AlertDialog.Builder(FarmDetailActivity.this).create();
				ad.setTitle("重建牧場?");
				ad.setMessage("重建的牧場將回到等級1");
				ad.setButton(AlertDialog.BUTTON_POSITIVE, "是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int arg1) {
						SQLiteDatabase db = DbUtil.getDb("idlebrave", FarmDetailActivity.this);
						
						//牧場狀態初始化
						String query = "update FARM_STATUS set opened=0,type='',level=1,foodrate=1,cleanrate=1,lastaccess='' where id="+farmId;
						db.execSQL(query);
						
						db.close();
						
						FarmDetailActivity.this.setResult(RESULT_OK);
						// The activity closes because the reset farm has no details left to show,
						// and the caller receives RESULT_OK to refresh.
						FarmDetailActivity.this.finish();		//離開頁面
					}
				});
				ad.setButton(AlertDialog.BUTTON_NEGATIVE, "否", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int arg1) {}
				});
				ad.show();
			}
		});
        
        //取用牧場編號
		Bundle bun = getIntent().getExtras();
		// Read after the listeners are attached, which works because they use farmId only when
		// clicked.
		farmId = bun.getInt("farmId");
		System.out.println("farmId="+farmId);
        
        // Fills farmLevel and farmRate, which the click handlers need before any button is
        // pressed.
        loadFarmInfo();
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
        Window window = this.getWindow();
        // The window is sized as a centered panel at full screen width and 55% of screen height,
        // for example 1056 px on a 1920 px tall display.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams)window.getDecorView().getLayoutParams();
        lp.gravity = Gravity.CENTER;
        lp.width = (int)(getResources().getDisplayMetrics().widthPixels * 1);
        lp.height = (int)(getResources().getDisplayMetrics().heightPixels * 0.55);
        getWindowManager().updateViewLayout(window.getDecorView(), lp);
	}
	
	@Override
	public void onBackPressed() {
		// Stops the drawing thread before finishing so it no longer runs behind the closing
		// activity.
		surfaceView.thread.setRunning(false);
		FarmDetailActivity.this.finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Also stops the thread when the activity is destroyed another way; on the back path
		// setRunning(false) runs twice.
		surfaceView.thread.setRunning(false);
	}
	
	/**
	 * Called from onCreate and from both confirm callbacks; it reads the farm row, sets the
	 * fields, rebuilds the animals and texts, then hides buttons based on level, cleanliness and
	 * shop state.
	 */
	public void loadFarmInfo() {
		SQLiteDatabase db = DbUtil.getDb("idlebrave", FarmDetailActivity.this);
		
        //讀取牧場資訊
        String query = "select * from FARM_STATUS where id="+farmId;
        Cursor c = db.rawQuery(query, null);
        String farmType = "";
        // Reset so a missing row leaves level 0, while farmRate keeps its previous value.
        farmLevel = 0;
        double exploreMulti = 0.0;
        if(c.getCount() != 0) {
        	c.moveToFirst();
        	// Columns are read by position in "select *": 2 is type, 3 is level and 5 is
        	// cleanrate.
        	farmType = c.getString(2);		//未選種類 type=''
        	farmLevel = c.getInt(3);
        	farmRate = c.getDouble(5);		//清潔度
        	// One animal slot per level plus two, for example 3 at level 1 and 6 at level 4.
        	AnimalInfo[] tempInfoArr = new AnimalInfo[farmLevel-1+3];
        
	        // The multiplier grows by 0.02 per level, from 1.05 at level 1 to 1.15 at level 6; any
	        // other level leaves 0.0.
	        switch(farmLevel) {
	        	case 1:
	        		exploreMulti = 1.05;
	        		break;
	        		
	        	case 2:
	        		exploreMulti = 1.07;
	        		break;
	        	
	        	case 3:
	        		exploreMulti = 1.09;
	        		break;
	        		
	        	case 4:
	        		exploreMulti = 1.11;
	        		break;
	        		
	        	case 5:
	        		exploreMulti = 1.13;
	        		break;
	        		
	        	case 6:
	        		exploreMulti = 1.15;
	        		break;
	        }
	        
	        System.out.println("farmType="+farmType);
	        for(int i = 0; i < tempInfoArr.length; i++) {
	        	tempInfoArr[i] = new AnimalInfo(c.getString(2), 1, i, FarmDetailActivity.this);		//建立動物區
	        }
	        // Hands the new array to the painter, which the surface view draws.
	        surfaceView.fpainter.animalArray = tempInfoArr;		//把動物陣列傳入繪圖區
	        
	        levelText.setText("區域等級："+farmLevel+" (MAX "+maxFarmLv+")");
	        DecimalFormat df = new DecimalFormat("#.##");
	        healthText.setText("健康度："+df.format(farmRate*100));
	        
	        // The effect text depends on the type; an empty type or any other value leaves the
	        // text as it was.
	        if(farmType.equals("cow")) { 
	        	effectText.setText("效果：基礎探索速度x"+exploreMulti+" ("+df.format(farmRate*100)+"%)");
	        } else if(farmType.equals("pig")) {
	        	effectText.setText("效果：基礎探索成功率x"+exploreMulti+" ("+df.format(farmRate*100)+"%)");
	        } else if(farmType.equals("horse")) {
	        	effectText.setText("效果：戰鬥經驗值x"+exploreMulti+" ("+df.format(farmRate*100)+"%)");
	        } else if(farmType.equals("sheep")) {
	        	effectText.setText("效果：採集獎金x"+exploreMulti+" ("+df.format(farmRate*100)+"%)");
	        }
        }
        
        c.close();
        
        //設置升級鈕顯示開關
        if(farmLevel == maxFarmLv) {
        	// Buttons are only ever hidden in this method, never made visible again, so a hidden
        	// button stays hidden while this activity lives.
        	findViewById(R.id.lvupbt).setVisibility(View.GONE);
        }
        
        //設置修復鈕顯示開關
        if(farmRate == 1) {
        	findViewById(R.id.repairbt).setVisibility(View.GONE);
        }
        
      //升級鈕可否出現
      	query = "select * from SHOP_STATUS where id=8 and opened=1";
      	c = db.rawQuery(query, null);
      	if(c.getCount() == 0) {		//未達成條件
      		findViewById(R.id.lvupbt).setVisibility(View.GONE);
      	}
      	c.close();
        
		db.close();
	}

}
