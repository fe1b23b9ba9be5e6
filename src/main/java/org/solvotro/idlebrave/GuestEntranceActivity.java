/*
 * Shows an entrance screen with buttons to two guestbook areas. It also offers a rewarded video
 * ad, at most once per day while an adventure is running, that finishes the current adventure at
 * once. onCreate finds the first unfinished regular adventure in ADVENTURE_MAIN and keeps its id,
 * map and phase count in fields. The ad button loads an ad, and onRewardedVideoAdLoaded shows it.
 * onRewarded then ends the adventure, cancels its alarm, fills every missing phase with random
 * drops and stores today's date in OTHER_ATTRIBUTE row 17.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.text.DecimalFormat;
import java.util.Calendar;

public class GuestEntranceActivity extends Activity implements RewardedVideoAdListener
{
	RewardedVideoAd mAd;
	/**
	 * Map id, row id and total phase count of the running adventure. They are read in onCreate,
	 * used by onRewarded, and stay 0 when no adventure is found.
	 */
	int currAdvMap = 0;
	int currAdvId = 0;
	int currAdvPhase=0;
	/**
	 * Set once a reward is granted, so the close and failure callbacks no longer bring the ad
	 * button back.
	 */
	boolean rewarded=false;
	/**
	 * Today as a year-month-day integer, compared against the stored date of the last reward.
	 */
	int currDate=0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guestentrance);
        
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so the middle two digits run from 00 to 11. The value
        // still rises with the date, which is all the comparison needs, because the stored value
        // is written from this same field.
        currDate=Integer.parseInt(calendar.get(Calendar.YEAR)+new DecimalFormat("00").format(calendar.get(Calendar.MONTH))+new DecimalFormat("00").format(calendar.get(Calendar.DAY_OF_MONTH)));

        ((Button)findViewById(R.id.chatareabt)).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				Intent intext=new Intent(GuestEntranceActivity.this, GuestbookActivity.class);
            	Bundle data=new Bundle();
            	// GuestbookActivity receives area 1 from this button and area 2 from the next one.
            	data.putInt("area", 1);
            	intext.putExtras(data);
            	GuestEntranceActivity.this.startActivity(intext);
			}
		});

		((Button)findViewById(R.id.qaareabt)).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				Intent intext=new Intent(GuestEntranceActivity.this, GuestbookActivity.class);
            	Bundle data=new Bundle();
            	data.putInt("area", 2);
            	intext.putExtras(data);
            	GuestEntranceActivity.this.startActivity(intext);
			}
		});

		((Button)findViewById(R.id.adbt)).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				// This activity is the listener, so the loaded, reward and close callbacks below
				// drive the rest of the flow. The button and its label are hidden while a progress
				// bar and a loading text are shown.
				mAd=MobileAds.getRewardedVideoAdInstance(GuestEntranceActivity.this);
				mAd.setRewardedVideoAdListener(GuestEntranceActivity.this);
				findViewById(R.id.adprog).setVisibility(View.VISIBLE);
				findViewById(R.id.textView2).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.textView2)).setText("載入中...");

				findViewById(R.id.adbt).setVisibility(View.GONE);
				findViewById(R.id.textView1).setVisibility(View.GONE);

				loadRewardedVideoAd();
			}
		});

		SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
		// Row 17 holds the date of the last granted reward, written at the end of onRewarded. With
		// no row, prevDate stays 0, so any date passes.
		Cursor c = db.rawQuery("select * from OTHER_ATTRIBUTE where id=17", null);

		int prevDate=0;
		if(c.getCount() != 0)
		{
			c.moveToFirst();
			prevDate=c.getInt(1);
		}

		System.out.println("currDate="+currDate+"  prevDate="+prevDate);

		c.close();
		// Picks unfinished adventures, leaving out the two listed maps and maps matching '%_c'. In
		// LIKE, the underscore matches any one character. Only the first row is used.
		c = db.rawQuery("select * from ADVENTURE_MAIN where isend=0 and map not like '%_c' and map!='9901' and map!='9902'", null);
		// The offer appears only when an adventure is running, the global reward-ad switch is on
		// and no reward has been given yet today.
		if(c.getCount() != 0 && CommonUtil.showRewardAd && currDate>prevDate)
		{
			c.moveToFirst();
			// The map column may carry an _n suffix, which is stripped so the id parses as an
			// integer for the asset queries.
			currAdvMap=Integer.parseInt(c.getString(1).replace("_n", ""));
			currAdvId=c.getInt(0);
			currAdvPhase=c.getInt(3);
			System.out.println("探險中 地圖="+currAdvMap);
		}
		else
		{
			(findViewById(R.id.adll)).setVisibility(View.INVISIBLE);

			// Debug mode shows the offer and loads the adventure even when the daily limit or the
			// switch would hide it.
			if(c.getCount() != 0 && CommonUtil.debugMode)
			{
				(findViewById(R.id.adll)).setVisibility(View.VISIBLE);

				c.moveToFirst();
				currAdvMap=Integer.parseInt(c.getString(1).replace("_n", ""));
				currAdvId=c.getInt(0);
				currAdvPhase=c.getInt(3);
				System.out.println("探險中 地圖="+currAdvMap);
			}
		}

		c.close();
		db.close();

		UIUtil.setViewSize_Linear(this, R.id.adbt, 0.16, 0.09);
    }

	private void loadRewardedVideoAd()
	{
		// Loads only when no ad is loaded yet. Showing happens in onRewardedVideoAdLoaded.
		if(!mAd.isLoaded())
		{
			mAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build());
		}
	}

	@Override
	public void onRewardedVideoAdClosed()
	{
		System.out.println("ad closed");
		findViewById(R.id.adprog).setVisibility(View.GONE);
		findViewById(R.id.textView2).setVisibility(View.GONE);

		// Once a reward is granted the button stays hidden; otherwise it comes back so the user
		// can try again.
		if(!rewarded) {
			findViewById(R.id.adbt).setVisibility(View.VISIBLE);
			findViewById(R.id.textView1).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode)
	{
		((TextView)findViewById(R.id.textView2)).setText("載入失敗...");
		findViewById(R.id.adprog).setVisibility(View.GONE);
		if(!rewarded) {
			findViewById(R.id.adbt).setVisibility(View.VISIBLE);
			findViewById(R.id.textView1).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRewardedVideoAdLeftApplication()
	{
	}

	@Override
	public void onRewardedVideoAdLoaded()
	{
		// Showing the ad as soon as it loads means one tap both loads and plays it.
		mAd.show();
	}

	@Override
	public void onRewardedVideoAdOpened()
	{
	}

	@Override
	public void onRewarded(RewardItem arg0)
	{
		findViewById(R.id.adbt).setVisibility(View.GONE);
		findViewById(R.id.textView1).setVisibility(View.GONE);

		SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
		Cursor c = db.rawQuery("select job from ATTRIBUTE", null);

		int job=0;
		if(c.getCount() != 0)
		{
			c.moveToFirst();
			job=c.getInt(0);
		}
		c.close();

		// Marks the adventure ended at its full phase count. The phases not yet recorded are
		// filled in below.
		db.execSQL("update ADVENTURE_MAIN set completephase="+currAdvPhase+",isend=1 where id="+currAdvId);

		//中止計時
		Intent intent = new Intent(this, AlarmReceiver.class);
		// AlarmManager.cancel removes only alarms whose PendingIntent matches this one in request
		// code and intent.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 123636203, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getSystemService(this.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		System.out.println("中止計時");

		c=db.rawQuery("select count(*) from ADVENTURE_SUB where mainid="+currAdvId, null);

		if(c.getCount()!=0)
		{
			c.moveToFirst();
			int temp=c.getInt(0);
			int toDo = currAdvPhase-temp;

			System.out.println("共需Phase="+currAdvPhase);
			System.out.println("目前Phase="+temp);
			System.out.println("剩餘Phase="+toDo);

			for(int i=0;i<toDo;i++)
			{
				db.execSQL("insert into ADVENTURE_SUB (mainid,phase,success) values ("+currAdvId+","+(temp+i+1)+",1)");

				// The asset database is opened on each pass and closed at the end of that pass.
				SQLiteDatabase db0 = DbUtil.getDbAsset("idlebrave_asset", this);
				Cursor c0 = db0.rawQuery("select A.*,B.level from STAGE_MONSTER A,MONSTER B where stageid="+currAdvMap+" and A.monsterid=B.id order by rare", null);

				if(c0.getCount()!=0)
				{
					// Columns 2, 3 and 4 are read as monster id, rate and level.
					int[] mids=new int[c0.getCount()];
					int[] mrates=new int[c0.getCount()];
					int[] mlevels=new int[c0.getCount()];
					c0.moveToFirst();
					for(int j=0;j<c0.getCount();j++)
					{
						mids[j]=c0.getInt(2);
						mrates[j]=c0.getInt(3);
						mlevels[j]=c0.getInt(4);
						c0.moveToNext();
					}

					// The rates, in query order, act as rising cumulative thresholds. With 50, 80
					// and 100, rn is drawn from 0 up to 100, and rn=65 stops at the second entry
					// because 65 < 80. mid and mlevel stay 1 if no threshold is passed.
					double rn=Math.random()*mrates[mrates.length-1];

					int mid=1;
					int mlevel=1;
					for(int j=0;j<mrates.length;j++)
					{
						if(rn < mrates[j])
						{
							mid=mids[j];
							mlevel=mlevels[j];
							break;
						}
					}

					// max(id) gives the sub row just inserted for this phase, which each drop
					// record links to.
					Cursor csub=db.rawQuery("select max(id) from ADVENTURE_SUB", null);
					csub.moveToFirst();
					db.execSQL("insert into ADVENTURE_RECORD (subid,type,typeid,number,level) values ("+csub.getInt(0)+",'monster',"+mid+",1,"+mlevel+")");
					// Jobs 1 and 11 have a 50% chance to record the same monster twice. Jobs 2 and
					// 12 have the same chance for materials below.
					if((job==1 || job==11) && Math.random()>0.5)
						db.execSQL("insert into ADVENTURE_RECORD (subid,type,typeid,number,level) values ("+csub.getInt(0)+",'monster',"+mid+",1,"+mlevel+")");
					csub.close();
				}
				c0.close();

				c0=db0.rawQuery("select * from STAGE_MATERIAL where stageid="+currAdvMap+" order by rare", null);

				if(c0.getCount()!=0)
				{
					int[] mids=new int[c0.getCount()];
					int[] mrates=new int[c0.getCount()];
					c0.moveToFirst();
					for(int j=0;j<c0.getCount();j++)
					{
						mids[j]=c0.getInt(2);
						mrates[j]=c0.getInt(3);
						c0.moveToNext();
					}

					// Same cumulative draw as for monsters, but without a level.
					double rn=Math.random()*mrates[mrates.length-1];

					int mid=1;
					for(int j=0;j<mrates.length;j++)
					{
						if(rn < mrates[j])
						{
							mid=mids[j];
							break;
						}
					}

					Cursor csub=db.rawQuery("select max(id) from ADVENTURE_SUB", null);
					csub.moveToFirst();
					db.execSQL("insert into ADVENTURE_RECORD (subid,type,typeid,number) values ("+csub.getInt(0)+",'material',"+mid+",1)");
					if((job==2 || job==12) && Math.random()>0.5)
						db.execSQL("insert into ADVENTURE_RECORD (subid,type,typeid,number) values ("+csub.getInt(0)+",'material',"+mid+",1)");
					csub.close();
				}
				c0.close();

				//稀有道具
					Cursor cst=db.rawQuery("select * from SHOP_STATUS where id=5 and opened=1", null);

					// Rare items are considered only while SHOP_STATUS row 5 is marked opened.
					if(cst.getCount() != 0)
					{
						Cursor ca=db0.rawQuery("select * from RAREITEM where stage="+currAdvMap, null);
						System.out.println("select * from RAREITEM where stage="+currAdvMap);

						if(ca.getCount()!=0)
						{
							ca.moveToFirst();
							Cursor mu=db.rawQuery("select complete,rareitem from MAP_STATUS where mapid="+currAdvMap+" ", null);
							mu.moveToFirst();

							mu.close();
							// A map qualifies only when it is fully completed and its rare item is
							// not yet set.
							mu=db.rawQuery("select * from MAP_STATUS where mapid="+currAdvMap+" and complete=100 and (rareitem is null or rareitem=0)",null);
							if(mu.getCount()!=0)
							{
								mu.moveToFirst();
								double itemRate=ca.getDouble(5);
								double pickRate=Math.random();

								System.out.println("pickRate="+pickRate+"  itemRate"+itemRate);
								// Column 5 of the RAREITEM row is the drop chance per phase. For
								// example, 0.1 gives about one drop in ten phases.
								if(pickRate<=itemRate)
								{
									Cursor csub=db.rawQuery("select max(id) from ADVENTURE_SUB", null);
									csub.moveToFirst();
									db.execSQL("insert into ADVENTURE_RECORD (subid,type,typeid,number) values ("+csub.getInt(0)+",'rareitem',"+ca.getInt(0)+",1)");
									System.out.println("insert into ADVENTURE_RECORD (subid,type,typeid,number) values ("+csub.getInt(0)+",'rareitem',"+ca.getInt(0)+",1)");
									csub.close();
								}
							}
							mu.close();
						}
						else
						{
							System.out.println("無稀有道具");
						}

						ca.close();
					}
					else
					{
						System.out.println("佈告欄未開");
					}
					cst.close();
				db0.close();
			}
		}

		System.out.println("reward finished");
		// Setting this flag means a later close callback leaves the ad button hidden.
		rewarded=true;

		// Stores today's date, so onCreate hides the offer until the date integer grows.
		db.execSQL("update OTHER_ATTRIBUTE set value="+currDate+" where id=17");
		db.close();
	}

	@Override
	public void onRewardedVideoStarted()
	{
	}

	@Override
	public void onRewardedVideoCompleted()
	{
	}
}
