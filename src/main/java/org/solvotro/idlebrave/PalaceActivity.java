/*
 * Runs the palace screen, where the player picks a book page to appraise, watches the appraisal's
 * progress, and then cancels it or collects it. onCreate shows a random NPC line and wires the
 * job-change and cancel buttons. loadUndonePage then builds up to three page buttons, and
 * loadMissionProgress reads other_attribute row 3 (chosen page id) and row 4 (progress in phases)
 * to choose which flipper child to show. Choosing a page writes row 3, while cancelling or
 * collecting resets rows 3 and 4 to 0. Each of these calls loadMissionProgress again so the views
 * follow the stored state.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

public class PalaceActivity extends Activity {
	Button askBt;
	ViewFlipper buttonFlipper;

	ImageView backgroundImg;
	TextView msgText;
	LinearLayout buttonLL2;
	/**
	 * Number of page buttons added by the latest loadUndonePage, from 0 to 3; 0 makes the no-page
	 * text visible.
	 */
	int pageNum;
	int haveGold;
	TextView haveGoldText;
	MediaPlayer buyMp;
	MediaPlayer errorMp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_palace);
		msgText = (TextView) findViewById(R.id.msgtext);
		SQLiteDatabase dbAsset = DbUtil
				.getDbAsset("idlebrave_asset", this);
		SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
		// Picks one active palace line at random. Column 3 holds the text, where "@#@" marks a
		// line break. With no matching row the layout's own text stays.
		Cursor c = dbAsset
				.rawQuery(
						"select * from NPC_LINES where npc = 'palace' and status =1 order by random()",
						null);
		if (c.getCount() != 0) {
			c.moveToFirst();
			msgText.setText(c.getString(3).replace("@#@", "\n"));
		}
		c.close();

		askBt = (Button) findViewById(R.id.askbt);
		buttonFlipper = (ViewFlipper) findViewById(R.id.buttonflipper);
		buttonFlipper.setInAnimation(this, android.R.anim.slide_in_left);
		buttonFlipper.setOutAnimation(this, android.R.anim.slide_out_right);

		askBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Cursor c = DbUtil.getDb("idlebrave",
						PalaceActivity.this).rawQuery(
						"select job from attribute", null);
				if (c.getCount() != 0) {
					c.moveToFirst();
					// A job value above 10 shows the dialog and returns before ChangeJobActivity
					// is started. An empty attribute table falls through and opens the job change.
					if (c.getInt(0) > 10) { // 已經是進階職業
						AlertDialog alertDialog = new AlertDialog.Builder(
								PalaceActivity.this).create();
						alertDialog.setTitle("已經是進階職業了！");
						alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
								"OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						alertDialog.show();
						return;
					}
				}
				startActivity(new Intent(PalaceActivity.this,
						ChangeJobActivity.class));
			}
		});
		buttonLL2 = (LinearLayout) findViewById(R.id.buttonll2);

		haveGoldText = (TextView) findViewById(R.id.havegoldtext);

		// refreshTime only queries row 4 and closes the database; it sets no view or field.
		refreshTime();

		String lvFilter = "";
		c = db.rawQuery("select job,lv from attribute", null);
		if (c.getCount() != 0 && !CommonUtil.debugMode) {
			c.moveToFirst();
			lvFilter += " and job in (0," + c.getString(0) + ")" + " and level<="
					+ c.getString(1);
		}
		c.close();
		// loadUndonePage clears buttonLL2 before adding buttons, so calling it here and again
		// below still leaves a single set of page buttons.
		loadUndonePage();

		((Button) findViewById(R.id.cancelbt))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog alertDialog = new AlertDialog.Builder(
								PalaceActivity.this).create();
						alertDialog.setTitle("確定取消委託？");
						alertDialog.setMessage("鑑定進度將被捨棄");
						alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
								"是", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										SQLiteDatabase moneyDB = DbUtil.getDb(
												"idlebrave",
												PalaceActivity.this);
										// Zeroing both the page id and the progress makes the
										// following loadMissionProgress see page 0 and hide the
										// progress block. The flipper is then sent back to child 0
										// with the slide animations set again.
										moneyDB.execSQL("update other_attribute set value = 0 where id in(3,4)");
										moneyDB.close();

										loadMissionProgress();
										dialog.dismiss();
										buttonFlipper.setInAnimation(
												PalaceActivity.this,
												android.R.anim.slide_in_left);
										buttonFlipper.setOutAnimation(
												PalaceActivity.this,
												android.R.anim.slide_out_right);
										buttonFlipper.setDisplayedChild(0);
									}
								});
						alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
								"否", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						alertDialog.show();
					}
				});

		// These handles are closed once setup is done; each click listener opens and closes its
		// own handle when it runs.
		dbAsset.close();
		db.close();

		ImageView npcImg = (ImageView) findViewById(R.id.npcimg);
		UIUtil.setViewBounds(this, R.id.npcimg, 0d, 0.2d, 1d, 0.8d);
		UIUtil.setViewBounds(this, R.id.msgtext, 0d, 0.05d, 1d, 0.2d);
		UIUtil.setViewBounds(this, R.id.backgroundimg, 0d, 0d, 1d, 1d);
		backgroundImg = (ImageView) findViewById(R.id.backgroundimg);
		backgroundImg.setImageResource(R.drawable.background_chara);

		UIUtil.setViewBounds(this, R.id.buttonflipper, 0.5, 0.4, 0.5, 0.4);
		UIUtil.setViewSize_Linear(this, R.id.askbt, 0.38, 0.08);
		UIUtil.setViewSize_Linear(this, R.id.cancelbt, 0.38, 0.08);

		// Released in onDestroy.
		errorMp = MediaPlayer.create(this, R.raw.error);
		loadUndonePage();
		// Runs last, after the flipper and listeners exist, because it may switch the flipper to
		// child 2 (in progress) or child 3 (finished).
		loadMissionProgress();
	}

	public void refreshTime() {
		SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
		Cursor c = db
				.rawQuery("select * from other_attribute where id = 4", null);
		if (c.getCount() != 0) {
			c.moveToFirst();
		}
		c.close();

		db.close();
	}

	@Override
	public void onBackPressed() {
		// Only child 1 goes back to child 0 here. From any other child, including the progress
		// views, Back closes the activity.
		if (buttonFlipper.getDisplayedChild() == 1) {
			buttonFlipper.setDisplayedChild(0);
		} else {
			super.onBackPressed();
		}
	}

	public void loadUndonePage() {
		buttonLL2.removeAllViews();
		SQLiteDatabase dbAsset = DbUtil
				.getDbAsset("idlebrave_asset", this);
		SQLiteDatabase mDB = DbUtil.getDb("idlebrave", this);

		pageNum = 0;
		String unopenedFilter = "";
		// Collects every unopened book id into a filter. For example, ids 4, 7 and 9 give " and id
		// in(4,7,9) ". With no unopened rows the filter stays empty, so the page queries below
		// match every page of their type.
		Cursor mCursor = mDB
				.rawQuery("select id from book_status where opened = 0", null);
		if (mCursor.getCount() != 0) {
			mCursor.moveToFirst();
			String tmImgStr = "";
			for (int i = 0; i < mCursor.getCount(); i++) {
				tmImgStr += mCursor.getInt(0) + ",";
				mCursor.moveToNext();
			}
			// Drops the trailing comma; the string is never empty here because the cursor had at
			// least one row.
			if (tmImgStr.length() != 0) {
				tmImgStr = tmImgStr.substring(0, tmImgStr.length() - 1);
			}
			unopenedFilter = " and id in(" + tmImgStr + ") ";
		}
		mCursor.close();

		LinearLayout.LayoutParams lp_m = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Takes the lowest-id page of type 1 that passes the filter. When none match, min() yields
		// NULL, the outer query returns no row, and no button is added.
		mCursor = dbAsset
				.rawQuery(
						"select id,name,need_phase from book_page where id=(select min(id) from book_page where type = 1 "
								+ unopenedFilter + ")", null);
		if (mCursor.getCount() != 0) {
			pageNum++;
			mCursor.moveToFirst();
			Button newButton = new Button(this);
			// The page id doubles as the view id and is captured as a final for the click handler.
			newButton.setId(mCursor.getInt(0));
			newButton.setText(mCursor.getString(1));
			newButton.setBackgroundResource(R.drawable.imgbuttonstyle);
			final int pageId = newButton.getId(); // 記下編號以利於點擊
			final int needPhase = mCursor.getInt(2);
			newButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog alertDialog = new AlertDialog.Builder(
							PalaceActivity.this).create();
					// need_phase times 5 gives minutes, so a page with 6 phases shows 30 minutes.
					alertDialog.setMessage("所需探險時間:" + needPhase * 5 + "分鐘");
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
							"是", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									SQLiteDatabase moneyDB = DbUtil.getDb(
											"idlebrave",
											PalaceActivity.this);
									// Confirming stores the page id in row 3 only; row 4 keeps its
									// value, which cancel and collect both leave at 0.
									moneyDB.execSQL("update other_attribute set value = "
											+ pageId + " where id=3");
									moneyDB.close();

									loadMissionProgress();
									dialog.dismiss();
								}
							});
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "否",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					alertDialog.show();
				}
			});
			buttonLL2.addView(newButton, lp_m);
		}
		mCursor.close();

		// Same as the type 1 block, for the lowest unopened page of type 2.
		mCursor = dbAsset
				.rawQuery(
						"select id,name,need_phase from book_page where id=(select min(id) from book_page where type = 2"
								+ unopenedFilter + ")", null);
		if (mCursor.getCount() != 0) {
			pageNum++;
			mCursor.moveToFirst();
			Button newButton = new Button(this);
			newButton.setId(mCursor.getInt(0));
			newButton.setText(mCursor.getString(1));
			newButton.setBackgroundResource(R.drawable.imgbuttonstyle);
			final int pageId = newButton.getId(); // 記下編號以利於點擊
			final int needPhase = mCursor.getInt(2);
			newButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog alertDialog = new AlertDialog.Builder(
							PalaceActivity.this).create();
					alertDialog.setMessage("所需探險時間:" + needPhase * 5 + "分鐘");
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
							"是", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									SQLiteDatabase moneyDB = DbUtil.getDb(
											"idlebrave",
											PalaceActivity.this);
									moneyDB.execSQL("update other_attribute set value = "
											+ pageId + " where id=3");
									moneyDB.close();

									loadMissionProgress();
									dialog.dismiss();
								}
							});
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "否",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					alertDialog.show();
				}
			});
			buttonLL2.addView(newButton, lp_m);
		}
		mCursor.close();

		// Same again, for type 3.
		mCursor = dbAsset
				.rawQuery(
						"select id,name,need_phase from book_page where id=(select min(id) from book_page where type = 3"
								+ unopenedFilter + ")", null);
		if (mCursor.getCount() != 0) {
			pageNum++;
			mCursor.moveToFirst();
			Button newButton = new Button(this);
			newButton.setId(mCursor.getInt(0));
			newButton.setText(mCursor.getString(1));
			newButton.setBackgroundResource(R.drawable.imgbuttonstyle);
			final int pageId = newButton.getId(); // 記下編號以利於點擊
			final int needPhase = mCursor.getInt(2);
			newButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog alertDialog = new AlertDialog.Builder(
							PalaceActivity.this).create();
					alertDialog.setMessage("所需探險時間:" + needPhase * 5 + "分鐘");
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
							"是", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									SQLiteDatabase moneyDB = DbUtil.getDb(
											"idlebrave",
											PalaceActivity.this);
									moneyDB.execSQL("update other_attribute set value = "
											+ pageId + " where id=3");
									moneyDB.close();

									loadMissionProgress();
									dialog.dismiss();
								}
							});
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "否",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					alertDialog.show();
				}
			});
			buttonLL2.addView(newButton, lp_m);
		}
		mCursor.close();

		if (pageNum == 0) {
			findViewById(R.id.nopagetext).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.nopagetext).setVisibility(View.GONE);
		}

		mDB.close();
		dbAsset.close();
	}

	/**
	 * Reads the mission from rows 3 and 4. A missing row leaves its value at 0. Page 0 means no
	 * mission, and the progress block is then hidden.
	 */
	public void loadMissionProgress() {
		SQLiteDatabase moneyDB = DbUtil.getDb("idlebrave",
				PalaceActivity.this);
		SQLiteDatabase dbAsset = DbUtil.getDbAsset(
				"idlebrave_asset", this);
		int pageId = 0;
		int progress = 0;
		// Each row carries its id in column 0 and its value in column 1; the id tells whether the
		// value is the page or the progress.
		Cursor nCursor = moneyDB
				.rawQuery(
						"select * from other_attribute where id in(3,4)",
						null);
		if (nCursor.getCount() != 0) {
			nCursor.moveToFirst();
			for (int j = 0; j < nCursor.getColumnCount(); j++) {
				if (nCursor.getInt(0) == 3) {
					pageId = nCursor.getInt(1);
				} else if (nCursor.getInt(0) == 4) {
					progress = nCursor.getInt(1);
				}
				nCursor.moveToNext();
			}
		}
		nCursor.close();
		if (pageId != 0) {
			findViewById(R.id.progressll).setVisibility(View.VISIBLE);
			// The page's name is read from column 1 and its phase count from column 2.
			nCursor = dbAsset.rawQuery("select * from book_page where id = "
					+ pageId, null);
			if (nCursor.getCount() != 0) {
				final int tmpPage = pageId;
				nCursor.moveToFirst();
				int needPhase = nCursor.getInt(2);
				((TextView) findViewById(R.id.missiontext)).setText(nCursor
						.getString(1)
						+ "\n所需探險時間:"
						+ needPhase
						* 5 + "分");

				// Example: needPhase 6 and progress 2 show 20 minutes left and a bar width of 0.7
				// × 2/6 ≈ 0.23.
				if (needPhase > progress) { // 尚未完畢
					((TextView) findViewById(R.id.timelefttext))
							.setText("再探險"
									+ (needPhase - progress) * 5
									+ "分後完成");
					UIUtil.setViewSize_Linear(
							this,
							R.id.completell,
							0.7 * ((double) (progress)
									/ (double) (needPhase)), 0.03d);
					buttonFlipper.setDisplayedChild(2);
				} else { // 已經完成
					((TextView) findViewById(R.id.timelefttext)).setText("已鑑定完畢");
					// In this branch progress is at least needPhase, so the ratio is 1 or more and
					// the bar is at least 0.7 wide.
					UIUtil.setViewSize_Linear(
							this,
							R.id.completell,
							0.7 * ((double) (progress)
									/ (double) (needPhase)), 0.03d);
					((Button) findViewById(R.id.endbt))
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									SQLiteDatabase moneyDB = DbUtil.getDb(
											"idlebrave",
											PalaceActivity.this);
									moneyDB.execSQL("update other_attribute set value = 0 where id in(3,4)");
									moneyDB.execSQL("update book_status set opened = 1 where id ="
											+ tmpPage);
									moneyDB.close();

									String notiMsg = "道具屋已可製作新物品";
									// Page id modulo 3 picks the message: 7 leaves 1 and 8 leaves
									// 2, both giving the weapon shop text, while 9 leaves 0 and
									// gives the item shop text.
									if (tmpPage % 3 == 1 || tmpPage % 3 == 2) {
										notiMsg = "武器屋已可製作新物品";
									}
									AlertDialog alertDialog = new AlertDialog.Builder(
											PalaceActivity.this).create();
									alertDialog.setMessage(notiMsg);
									alertDialog
											.setButton(
													DialogInterface.BUTTON_POSITIVE,
													"OK",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
														}
													});
									alertDialog.show();

									loadUndonePage();
									loadMissionProgress();

									// loadMissionProgress with page 0 only hides the progress
									// block, so the flipper has to be returned to child 0
									// explicitly.
									buttonFlipper.setDisplayedChild(0);
								}
							});
					// Child 3 holds the end button wired just above.
					buttonFlipper.setDisplayedChild(3);
				}
			}
		} else {
			findViewById(R.id.progressll).setVisibility(View.GONE);
		}

		moneyDB.close();
	}

	@Override
	protected void onDestroy() {
		if(errorMp!=null){
			errorMp.release();
			errorMp = null;
		}
		super.onDestroy();
	}
}
