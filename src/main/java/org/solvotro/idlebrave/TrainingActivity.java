/*
 * Runs the training screen: on creation it fills an NPC greeting, the gold display and a skill
 * list, reading from the database opened by getDbAsset (NPC lines, skill definitions) and the one
 * opened by getDb (player state), then wires buttons that open other screens or a sub-job dialog.
 * refreshSkill must run before the sub-job button can be clicked, because it sets charaJob, which
 * the dialog uses to hide the row for the character's own job and to decide whether the upgrade
 * button appears. The dialog keeps the chosen sub-job in OTHER_ATTRIBUTE row 11 and the sub-job
 * tier in OTHER_ATTRIBUTE_2 row 1, opening and closing the user database around each read or
 * write. Every child screen is started with request code 1, and onActivityResult closes this
 * screen with RESULT_OK whenever such a child returns RESULT_OK.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TrainingActivity extends Activity {
	TextView msgText;
	TextView haveGoldText;
	ImageView backgroundImg;
	/**
	 * Set from ATTRIBUTE.gold by refreshGold, together with the text shown in haveGoldText.
	 */
	int haveGold;
	/**
	 * Main job code, set by refreshSkill from ATTRIBUTE.job; codes above 10 add LV2 entries to the
	 * skill list, and codes above 10 or 100 decide the upgrade button. It stays 0 until
	 * refreshSkill finds an ATTRIBUTE row.
	 */
	int charaJob;
	/**
	 * Current sub-job code, reread from OTHER_ATTRIBUTE row 11 each time the dialog opens; the
	 * buttons below write 0 for none, 1 to 4 for basic and 11 to 14 for advanced.
	 */
	int job2;
	/**
	 * Sub-job tier from OTHER_ATTRIBUTE_2 row 1: at 0 the selection buttons write 1 to 4 and the
	 * upgrade costs 5 coins, at 1 they write 11 to 14. It keeps its last value if that row is
	 * missing.
	 */
	int advJob2 = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);

		msgText = (TextView) findViewById(R.id.msgtext);
		SQLiteDatabase dbCode = DbUtil.getDbAsset("idlebrave_asset", this);
		// order by random() shuffles the active training lines so only the first row is used;
		// column 3 holds the text, with "@#@" marking line breaks.
		Cursor cursor = dbCode.rawQuery("select * from NPC_LINES where npc='training' and status=1 order by random()", null);
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			msgText.setText(cursor.getString(3).replace("@#@", "\n"));
		}
		cursor.close();
		dbCode.close();

		haveGoldText = (TextView) findViewById(R.id.havegoldtext);
		// haveGoldText must be assigned before this call, since refreshGold writes into it.
		refreshGold();

		backgroundImg = (ImageView) findViewById(R.id.backgroundimg);
		backgroundImg.setImageResource(R.drawable.background_training);

		// This call sets charaJob, which the sub-job dialog listener below reads on click, so it
		// has to stay ahead of any user input.
		refreshSkill();

		((ImageView) findViewById(R.id.npcimg)).setImageResource(R.drawable.npc_training);

		UIUtil.setViewBounds(this, R.id.npcimg, 0, 0, -1, 0.5);
		UIUtil.setViewBounds(this, R.id.listll, 0, 0.5, 1, 0.5);
		UIUtil.setViewBounds(this, R.id.msgtext, 0.05, 0.35, 0.9, 0.15);

		// Hides rows of the shared activity_shop layout that the training screen leaves empty.
		findViewById(R.id.hinttext).setVisibility(View.GONE);
		findViewById(R.id.filterll).setVisibility(View.GONE);
		findViewById(R.id.filterll2).setVisibility(View.GONE);

		SQLiteDatabase dbUser = DbUtil.getDb("idlebrave", TrainingActivity.this);
		
		// SHOP_STATUS row 12 must be opened for the whole filterll3 button column to show; a
		// missing row hides it as well.
		cursor = dbUser.rawQuery("select * from SHOP_STATUS where id=12 and opened=1", null);
		if (cursor.getCount() == 0) {
			findViewById(R.id.filterll3).setVisibility(View.GONE);
		}
		cursor.close();

		// Row 13 gates only the crossbt button inside that column.
		cursor = dbUser.rawQuery("select * from SHOP_STATUS where id=13 and opened=1", null);
		if (cursor.getCount() == 0) {
			findViewById(R.id.crossbt).setVisibility(View.GONE);
		}
		cursor.close();
		dbUser.close();		
		
		// Bounds and sizes are applied even to views hidden above, so they are correct if shown
		// later.
		UIUtil.setViewBounds(this, R.id.filterll3, 0.6, 0, 0.38, 0.35);
		UIUtil.setViewSize_Linear(this, R.id.job1bt, 0.4, 0.06);
		UIUtil.setViewSize_Linear(this, R.id.job2bt, 0.4, 0.06);
		UIUtil.setViewSize_Linear(this, R.id.crossbt, 0.4, 0.06);
		UIUtil.setViewSize_Linear(this, R.id.ruinbossbt, 0.4, 0.06);
		UIUtil.setViewSize_Linear(this, R.id.myteambt, 0.4, 0.06);

		((Button) findViewById(R.id.crossbt)).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(TrainingActivity.this, CrossRecordActivity.class);
				// Request code 1 routes the result to onActivityResult, where RESULT_OK from the
				// child also closes this screen.
				startActivityForResult(intent, 1);
			}
		});

		((Button) findViewById(R.id.ruinbossbt)).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(TrainingActivity.this, PersonalBossRecordActivity.class);
				startActivityForResult(intent, 1);
			}
		});

		((Button) findViewById(R.id.myteambt)).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(TrainingActivity.this, MyTeamActivity.class);
				startActivityForResult(intent, 1);
			}
		});

		((Button) findViewById(R.id.job1bt)).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
			}
		});
		
		((Button) findViewById(R.id.job2bt)).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The dialog view is inflated anew on each click, so visibility changes made by
				// its handlers do not carry over; each opening rebuilds its state from the
				// database.
				final View dialogView = LayoutInflater.from(TrainingActivity.this).inflate(R.layout.layout_selectjob2, null);
				final AlertDialog alert = new AlertDialog.Builder(TrainingActivity.this).setView(dialogView).create();

				SQLiteDatabase dbUser = DbUtil.getDb("idlebrave", TrainingActivity.this);

				// The tier is read before the labels and the handlers below, all of which branch
				// on advJob2.
				Cursor cursor = dbUser.rawQuery("select value from OTHER_ATTRIBUTE_2 where id=1", null);
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					advJob2 = cursor.getInt(0);
				}
				cursor.close();
				
				//自訂副職業選項文字
				((TextView) dialogView.findViewById(R.id.textView1)).setText("劍士");
				((TextView) dialogView.findViewById(R.id.textView2)).setText("獵人");
				((TextView) dialogView.findViewById(R.id.textView3)).setText("法師");
				((TextView) dialogView.findViewById(R.id.textView4)).setText("祭司");
				// Tier 1 swaps the four option labels for the advanced class names; any other tier
				// keeps the basic labels.
				if (advJob2==1) {
					((TextView) dialogView.findViewById(R.id.textView1)).setText("聖騎士");
					((TextView) dialogView.findViewById(R.id.textView2)).setText("刺客");
					((TextView) dialogView.findViewById(R.id.textView3)).setText("死靈法師");
					((TextView) dialogView.findViewById(R.id.textView4)).setText("賢者");
				}
				
				// Hides the option row for the character's own job, matching either the basic code
				// or the code plus 10; e.g. charaJob 13 hides job3ll. Codes above 100 match no
				// case, so no row is hidden for them.
				switch (charaJob) {
					case 1:
					case 11:
						dialogView.findViewById(R.id.job1ll).setVisibility(View.GONE);
						break;
					case 2:
					case 12:
						dialogView.findViewById(R.id.job2ll).setVisibility(View.GONE);
						break;
					case 3:
					case 13:
						dialogView.findViewById(R.id.job3ll).setVisibility(View.GONE);
						break;
					case 4:
					case 14:
						dialogView.findViewById(R.id.job4ll).setVisibility(View.GONE);
						break;
				}

				// If row 11 is missing, job2 keeps whatever value it held from an earlier opening.
				cursor = dbUser.rawQuery("select value from OTHER_ATTRIBUTE where id=11", null);
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					job2 = cursor.getInt(0);
				}
				cursor.close();

				dbUser.close();

				//依目前的副職業顯示增益說明
				switch (job2) {
					// Each case shows the description for the current sub-job (textView5 to
					// textView8 in order) and hides the button that would reselect it, with
					// preparebt acting as the first button. Basic codes get the medium effect
					// text, codes plus 10 the large one. For 0 or any other code no case runs and
					// the layout defaults stand.
					case 1:
					case 11:
						dialogView.findViewById(R.id.textView5).setVisibility(View.VISIBLE);
						dialogView.findViewById(R.id.textView6).setVisibility(View.GONE);
						dialogView.findViewById(R.id.textView7).setVisibility(View.GONE);
						dialogView.findViewById(R.id.textView8).setVisibility(View.GONE);
						dialogView.findViewById(R.id.preparebt).setVisibility(View.GONE);
						dialogView.findViewById(R.id.button2).setVisibility(View.VISIBLE);
						dialogView.findViewById(R.id.button3).setVisibility(View.VISIBLE);
						dialogView.findViewById(R.id.button4).setVisibility(View.VISIBLE);

						if(job2==1){
							((TextView) dialogView.findViewById(R.id.effecttext)).setText("攻擊力上升(中)\n防禦力上升(中)");
						}else{
							((TextView) dialogView.findViewById(R.id.effecttext)).setText("攻擊力上升(大)\n防禦力上升(大)");
						}
						break;
					case 2:
					case 12:
						dialogView.findViewById(R.id.textView5).setVisibility(View.GONE);
						dialogView.findViewById(R.id.textView6).setVisibility(View.VISIBLE);
						dialogView.findViewById(R.id.textView7).setVisibility(View.GONE);
						dialogView.findViewById(R.id.textView8).setVisibility(View.GONE);
						dialogView.findViewById(R.id.preparebt).setVisibility(View.VISIBLE);
						dialogView.findViewById(R.id.button2).setVisibility(View.GONE);
						dialogView.findViewById(R.id.button3).setVisibility(View.VISIBLE);
						dialogView.findViewById(R.id.button4).setVisibility(View.VISIBLE);

						if(job2==2){
							((TextView) dialogView.findViewById(R.id.effecttext)).setText("火屬性上升(中)\n水屬性上升(中)\n風屬性上升(中)");
						}else{
							((TextView) dialogView.findViewById(R.id.effecttext)).setText("火屬性上升(大)\n水屬性上升(大)\n風屬性上升(大)");
						}
						break;
					case 3:
					case 13:
						dialogView.findViewById(R.id.textView5).setVisibility(View.GONE);
						dialogView.findViewById(R.id.textView6).setVisibility(View.GONE);
						dialogView.findViewById(R.id.textView7).setVisibility(View.VISIBLE);
						dialogView.findViewById(R.id.textView8).setVisibility(View.GONE);
						dialogView.findViewById(R.id.preparebt).setVisibility(View.VISIBLE);
						dialogView.findViewById(R.id.button2).setVisibility(View.VISIBLE);
						dialogView.findViewById(R.id.button3).setVisibility(View.GONE);
						dialogView.findViewById(R.id.button4).setVisibility(View.VISIBLE);

						if(job2==3){
							((TextView) dialogView.findViewById(R.id.effecttext)).setText("MP上升(大)\n攻擊力上升(小)\n闇屬性上升(中)");
						}else{
							((TextView) dialogView.findViewById(R.id.effecttext)).setText("MP上升(超)\n攻擊力上升(中)\n闇屬性上升(大)");
						}
						break;
					case 4:
					case 14:
						dialogView.findViewById(R.id.textView5).setVisibility(View.GONE);
						dialogView.findViewById(R.id.textView6).setVisibility(View.GONE);
						dialogView.findViewById(R.id.textView7).setVisibility(View.GONE);
						dialogView.findViewById(R.id.textView8).setVisibility(View.VISIBLE);
						dialogView.findViewById(R.id.preparebt).setVisibility(View.VISIBLE);
						dialogView.findViewById(R.id.button2).setVisibility(View.VISIBLE);
						dialogView.findViewById(R.id.button3).setVisibility(View.VISIBLE);
						dialogView.findViewById(R.id.button4).setVisibility(View.GONE);
						
						if(job2==4){
							((TextView) dialogView.findViewById(R.id.effecttext)).setText("HP上升(大)\n防禦力上升(小)\n光屬性上升(中)");
						}else{
							((TextView) dialogView.findViewById(R.id.effecttext)).setText("HP上升(超)\n防禦力上升(中)\n光屬性上升(大)");
						}
						break;
				}

				((Button) dialogView.findViewById(R.id.preparebt)).setOnClickListener(new Button.OnClickListener() {
					// Writes sub-job 1 at tier 0 or 11 at tier 1, then redraws the dialog the same
					// way as case 1 of the switch above, so the display matches what was stored.
					// At any other tier nothing is written and the dialog is unchanged.
					public void onClick(View v) {
						SQLiteDatabase dbUser = DbUtil.getDb("idlebrave", TrainingActivity.this);
						if(advJob2==0) {
							dbUser.execSQL("update OTHER_ATTRIBUTE set value=1 where id=11");
							dialogView.findViewById(R.id.textView5).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.textView6).setVisibility(View.GONE);
							dialogView.findViewById(R.id.textView7).setVisibility(View.GONE);
							dialogView.findViewById(R.id.textView8).setVisibility(View.GONE);
							dialogView.findViewById(R.id.preparebt).setVisibility(View.GONE);
							dialogView.findViewById(R.id.button2).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.button3).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.button4).setVisibility(View.VISIBLE);
							((TextView) dialogView.findViewById(R.id.effecttext)).setText("攻擊力上升(中)\n防禦力上升(中)");
						}else if(advJob2==1) {
							dbUser.execSQL("update OTHER_ATTRIBUTE set value=11 where id=11");
							dialogView.findViewById(R.id.textView5).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.textView6).setVisibility(View.GONE);
							dialogView.findViewById(R.id.textView7).setVisibility(View.GONE);
							dialogView.findViewById(R.id.textView8).setVisibility(View.GONE);
							dialogView.findViewById(R.id.preparebt).setVisibility(View.GONE);
							dialogView.findViewById(R.id.button2).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.button3).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.button4).setVisibility(View.VISIBLE);
							((TextView) dialogView.findViewById(R.id.effecttext)).setText("攻擊力上升(大)\n防禦力上升(大)");
						}

						dbUser.close();
					}
				});

				((Button) dialogView.findViewById(R.id.button2)).setOnClickListener(new Button.OnClickListener() {
					// Same pattern for the second option: stores 2 or 12 and shows textView6 with
					// preparebt visible again and button2 hidden.
					public void onClick(View v) {
						SQLiteDatabase dbUser = DbUtil.getDb("idlebrave", TrainingActivity.this);
						if(advJob2==0) {
							dbUser.execSQL("update OTHER_ATTRIBUTE set value=2 where id=11");
							dialogView.findViewById(R.id.textView5).setVisibility(View.GONE);
							dialogView.findViewById(R.id.textView6).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.textView7).setVisibility(View.GONE);
							dialogView.findViewById(R.id.textView8).setVisibility(View.GONE);
							dialogView.findViewById(R.id.preparebt).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.button2).setVisibility(View.GONE);
							dialogView.findViewById(R.id.button3).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.button4).setVisibility(View.VISIBLE);
							((TextView) dialogView.findViewById(R.id.effecttext)).setText("火屬性上升(中)\n水屬性上升(中)\n風屬性上升(中)");
						}else if(advJob2==1) {
							dbUser.execSQL("update OTHER_ATTRIBUTE set value=12 where id=11");
							dialogView.findViewById(R.id.textView5).setVisibility(View.GONE);
							dialogView.findViewById(R.id.textView6).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.textView7).setVisibility(View.GONE);
							dialogView.findViewById(R.id.textView8).setVisibility(View.GONE);
							dialogView.findViewById(R.id.preparebt).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.button2).setVisibility(View.GONE);
							dialogView.findViewById(R.id.button3).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.button4).setVisibility(View.VISIBLE);
							((TextView) dialogView.findViewById(R.id.effecttext)).setText("火屬性上升(大)\n水屬性上升(大)\n風屬性上升(大)");
						}
						
						dbUser.close();
					}
				});

				((Button) dialogView.findViewById(R.id.button3)).setOnClickListener(new Button.OnClickListener() {
					// Same pattern for the third option: stores 3 or 13 and shows textView7 with
					// button3 hidden.
					public void onClick(View v) {
						SQLiteDatabase dbUser = DbUtil.getDb("idlebrave", TrainingActivity.this);
						if(advJob2==0) {
							dbUser.execSQL("update OTHER_ATTRIBUTE set value=3 where id=11");
							dialogView.findViewById(R.id.textView5).setVisibility(View.GONE);
							dialogView.findViewById(R.id.textView6).setVisibility(View.GONE);
							dialogView.findViewById(R.id.textView7).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.textView8).setVisibility(View.GONE);
							dialogView.findViewById(R.id.preparebt).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.button2).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.button3).setVisibility(View.GONE);
							dialogView.findViewById(R.id.button4).setVisibility(View.VISIBLE);
							((TextView) dialogView.findViewById(R.id.effecttext)).setText("MP上升(大)\n攻擊力上升(小)\n闇屬性上升(中)");
						}else if(advJob2==1) {
							dbUser.execSQL("update OTHER_ATTRIBUTE set value=13 where id=11");
							dialogView.findViewById(R.id.textView5).setVisibility(View.GONE);
							dialogView.findViewById(R.id.textView6).setVisibility(View.GONE);
							dialogView.findViewById(R.id.textView7).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.textView8).setVisibility(View.GONE);
							dialogView.findViewById(R.id.preparebt).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.button2).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.button3).setVisibility(View.GONE);
							dialogView.findViewById(R.id.button4).setVisibility(View.VISIBLE);
							((TextView) dialogView.findViewById(R.id.effecttext)).setText("MP上升(超)\n攻擊力上升(中)\n闇屬性上升(大)");
						}
						
						dbUser.close();
					}
				});

				((Button) dialogView.findViewById(R.id.button4)).setOnClickListener(new Button.OnClickListener() {
					// Same pattern for the fourth option: stores 4 or 14 and shows textView8 with
					// button4 hidden.
					public void onClick(View v) {
						SQLiteDatabase dbUser = DbUtil.getDb("idlebrave", TrainingActivity.this);
						if(advJob2==0) {
							dbUser.execSQL("update OTHER_ATTRIBUTE set value=4 where id=11");
							dialogView.findViewById(R.id.textView5).setVisibility(View.GONE);
							dialogView.findViewById(R.id.textView6).setVisibility(View.GONE);
							dialogView.findViewById(R.id.textView7).setVisibility(View.GONE);
							dialogView.findViewById(R.id.textView8).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.preparebt).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.button2).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.button3).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.button4).setVisibility(View.GONE);
							((TextView) dialogView.findViewById(R.id.effecttext)).setText("HP上升(大)\n防禦力上升(小)\n光屬性上升(中)");
						}else if(advJob2==1) {
							dbUser.execSQL("update OTHER_ATTRIBUTE set value=14 where id=11");
							dialogView.findViewById(R.id.textView5).setVisibility(View.GONE);
							dialogView.findViewById(R.id.textView6).setVisibility(View.GONE);
							dialogView.findViewById(R.id.textView7).setVisibility(View.GONE);
							dialogView.findViewById(R.id.textView8).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.preparebt).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.button2).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.button3).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.button4).setVisibility(View.GONE);
							((TextView) dialogView.findViewById(R.id.effecttext)).setText("HP上升(超)\n防禦力上升(中)\n光屬性上升(大)");
						}

						dbUser.close();
					}
				});

				((Button) dialogView.findViewById(R.id.button5)).setOnClickListener(new Button.OnClickListener() {
					// Clears the sub-job to 0 whatever the tier, hides all four descriptions,
					// shows all four select buttons and sets the placeholder effect text.
					public void onClick(View v) {
						SQLiteDatabase dbUser = DbUtil.getDb("idlebrave", TrainingActivity.this);
						dbUser.execSQL("update OTHER_ATTRIBUTE set value=0 where id=11");
						dialogView.findViewById(R.id.textView5).setVisibility(View.GONE);
						dialogView.findViewById(R.id.textView6).setVisibility(View.GONE);
						dialogView.findViewById(R.id.textView7).setVisibility(View.GONE);
						dialogView.findViewById(R.id.textView8).setVisibility(View.GONE);
						dialogView.findViewById(R.id.preparebt).setVisibility(View.VISIBLE);
						dialogView.findViewById(R.id.button2).setVisibility(View.VISIBLE);
						dialogView.findViewById(R.id.button3).setVisibility(View.VISIBLE);
						dialogView.findViewById(R.id.button4).setVisibility(View.VISIBLE);
						((TextView) dialogView.findViewById(R.id.effecttext)).setText("未設定");
						dbUser.close();
					}
				});

				((Button) dialogView.findViewById(R.id.button6)).setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						// Builds a confirmation dialog over the sub-job dialog, showing the coins
						// needed against the coins held.
						final View upgradeView = LayoutInflater.from(TrainingActivity.this).inflate(R.layout.layout_upgradejob2, null);
						final AlertDialog upgradeDialog = new AlertDialog.Builder(TrainingActivity.this).setView(upgradeView).create();
						upgradeDialog.setTitle("強化副職業");

						int haveCoin = CommonUtil.getCharaCoin(TrainingActivity.this);
						int needCoin = 0;
						// Only tier 0 costs 5 coins; at any other tier needCoin stays 0, so the
						// check below passes whenever haveCoin is 0 or more.
						if (advJob2 == 0) needCoin = 5;
						
						((TextView) upgradeView.findViewById(R.id.coinneedtext)).setText("x" + needCoin);
						((TextView) upgradeView.findViewById(R.id.coinhavetext)).setText("x" + haveCoin + (haveCoin < needCoin ? " (不足)" : ""));

						// Too few coins: the positive button only dismisses, and nothing is
						// written.
						if (haveCoin < needCoin) {
							upgradeDialog.setButton(DialogInterface.BUTTON_POSITIVE, "條件不符", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int arg1) {
									dialog.dismiss();
								}
							});
						} else {
							upgradeDialog.setButton(DialogInterface.BUTTON_POSITIVE, "強化副職業", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int arg1) {
									SQLiteDatabase dbUser = DbUtil.getDb("idlebrave", TrainingActivity.this);
									// Raises the stored tier by one, e.g. 0 becomes 1.
									dbUser.execSQL("update OTHER_ATTRIBUTE_2 set value=" + (advJob2+1) + " where id=1");
									Cursor cursor = dbUser.rawQuery("select * from OTHER_ATTRIBUTE where id=11", null);
									if (cursor.getCount() != 0) {
										cursor.moveToFirst();
										// Column 1 of the OTHER_ATTRIBUTE row is its value. A
										// basic sub-job 1 to 4 is promoted to 11 to 14 so the
										// stored code matches the new tier; 0 or a code already at
										// 11 to 14 is left as is.
										switch (cursor.getInt(1)) {
											case 1:
												dbUser.execSQL("update OTHER_ATTRIBUTE set value=11 where id=11");
												break;
											case 2:
												dbUser.execSQL("update OTHER_ATTRIBUTE set value=12 where id=11");
												break;
											case 3:
												dbUser.execSQL("update OTHER_ATTRIBUTE set value=13 where id=11");
												break;
											case 4:
												dbUser.execSQL("update OTHER_ATTRIBUTE set value=14 where id=11");
												break;
										}
									}
									cursor.close();
									dbUser.close();
									// The upgrade dialog is closed before the success dialog is
									// shown.
									dialog.dismiss();

									final AlertDialog alertOK = new AlertDialog.Builder(TrainingActivity.this).create();
									alertOK.setTitle("副職業強化為進階職業！");
									alertOK.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int arg1) {
											dialog.dismiss();
											// Also closing the sub-job dialog forces the next
											// click on job2bt to rebuild it from the database,
											// which picks up the new tier and labels.
											alert.dismiss();
										}
									});

									alertOK.show();
								}
							});
						}
						upgradeDialog.show();
					}
				});

				// Sizes charaheadimg to 90% of the screen width and 55% of its height in pixels;
				// e.g. 1080x1920 gives 972x1056.
				double w = (double)getResources().getDisplayMetrics().widthPixels*0.90;
				double h = (double)getResources().getDisplayMetrics().heightPixels*0.55;
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int)w, (int)h);
				dialogView.findViewById(R.id.charaheadimg).setLayoutParams(rlp);

				// Sets the sizes of the reset and upgrade buttons of the dialog.
				UIUtil.setViewSize_Linear(TrainingActivity.this, dialogView.findViewById(R.id.button5), 0.35, 0.07);
				UIUtil.setViewSize_Linear(TrainingActivity.this, dialogView.findViewById(R.id.button6), 0.35, 0.07);
				
				// The upgrade button shows when charaJob is above 100 with tier below 2, or above
				// 10 with tier below 1; e.g. charaJob 12 at tier 0 shows it, at tier 1 both tests
				// fail and the layout's own visibility is kept.
				if (charaJob > 100 && advJob2 < 2) dialogView.findViewById(R.id.button6).setVisibility(View.VISIBLE);
				if (charaJob > 10 && advJob2 < 1) dialogView.findViewById(R.id.button6).setVisibility(View.VISIBLE);

				// The dialog is shown only after all labels, visibility and handlers have been set
				// from the database.
				alert.show();
			}
		});

		// getStageProgress returns 0 when a map has no MAP_STATUS row, so these buttons stay
		// hidden until the row's complete value reaches 30.
		if (getStageProgress(5703) < 30) findViewById(R.id.myteambt).setVisibility(View.GONE);
		if (getStageProgress(6003) < 30) findViewById(R.id.ruinbossbt).setVisibility(View.GONE);
	}

	/**
	 * Reads gold from the first ATTRIBUTE row into both the label and haveGold; with an empty
	 * table both keep their previous values.
	 */
	public void refreshGold() {
			
		SQLiteDatabase dbUser = DbUtil.getDb("idlebrave", this);
		Cursor cursor = dbUser.rawQuery("select gold from ATTRIBUTE ", null);
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			haveGoldText.setText(cursor.getString(0));
			haveGold = cursor.getInt(0);
		}
		cursor.close();
		dbUser.close();
		
	}

	/**
	 * Builds the skill list in two consecutive groups: skills not yet learned that fit the job and
	 * level, then, for charaJob above 10, LV2 entries for skills already learned. The click
	 * handler tells the groups apart by position, so the new group must come first.
	 */
	public void refreshSkill() {
		// Shows the first tag row and hides the second before the list is filled.
		findViewById(R.id.tagll1).setVisibility(View.VISIBLE);
		findViewById(R.id.tagll2).setVisibility(View.GONE);

		String skillidlist = "";
		String skillidlist2 = "";
		SQLiteDatabase dbUser = DbUtil.getDb("idlebrave", this);

		Cursor charaCursor = dbUser.rawQuery("select job,lv from ATTRIBUTE", null);
		String where = "";
		if (charaCursor.getCount() != 0) {
			charaCursor.moveToFirst();
			charaJob = Integer.parseInt(charaCursor.getString(0));
			where = " and job in (0,"+charaJob+","+(charaJob-10)+") and level<=" + charaCursor.getString(1);
		}

		String where2 = "";
		// Learned skills carry learned value 1, 11 or 111 in the user SKILL table.
		Cursor cursor = dbUser.rawQuery("select id,learned from SKILL where learned in (1,11,111)", null);
		// learned count first; replaced by the LV2 candidate count for advanced jobs
		int learnedCnt = cursor.getCount();
		System.out.println("learned Skill cnt="+learnedCnt);
		if (cursor.getCount() != 0) {
			where2 = " and id not in(";
			cursor.moveToFirst();
			for (int i=0; i<cursor.getCount(); i++) {
				// skillidlist collects every learned id, while skillidlist2 leaves out those with
				// learned 11; e.g. rows (5,1), (7,11), (9,111) give "5,7,9" and "5,9".
				if (cursor.getInt(1) != 11) skillidlist2 += cursor.getString(0) + ",";
				skillidlist += cursor.getString(0) + ",";
				cursor.moveToNext();
			}
			
			// Trims the trailing comma so each list can go straight into an SQL in(...) clause.
			if(!skillidlist2.equals("")) skillidlist2 = skillidlist2.substring(0, skillidlist2.length()-1);
			
			if (!skillidlist.equals("")) skillidlist = skillidlist.substring(0, skillidlist.length()-1);
			where2 += skillidlist + ")";
		}
		cursor.close();
		
		SQLiteDatabase dbCode = DbUtil.getDbAsset("idlebrave_asset", this);
		// Skill definitions come from the asset database; where2 excludes every learned id, so
		// only new skills remain.
		cursor = dbCode.rawQuery("select * from SKILL where 1=1 "+where+where2+" order by id ", null);
		int cursorCnt = cursor.getCount();
		Cursor cursor2 = null;
		
		// LV2 candidates are the learned ids in skillidlist2 that fit the job filter; unlike the
		// first query, this one has no level limit.
		if (charaJob > 10 && learnedCnt != 0) {
			cursor2 = dbCode.rawQuery("select * from SKILL where id in ("+skillidlist2+") and job in (0,"+charaJob+","+(charaJob-10)+") order by id ", null);
			System.out.println("cursor2.cnt="+cursor2.getCount());
			// learnedCnt now holds the LV2 count, which sizes the arrays below.
			learnedCnt = cursor2.getCount();
		}
		// For codes above 10 the "no skills" text shows only when both groups are empty; otherwise
		// only the new group counts.
		if(charaJob > 10){
			if ((cursor.getCount()+learnedCnt) != 0) findViewById(R.id.noitemtext).setVisibility(View.GONE);
			else ((TextView) findViewById(R.id.noitemtext)).setText("沒有可學習的技能");
		}else{
			if (cursor.getCount() != 0) findViewById(R.id.noitemtext).setVisibility(View.GONE);
			else ((TextView) findViewById(R.id.noitemtext)).setText("沒有可學習的技能");	
		}
		
		// On an empty cursor moveToFirst returns false and the loop below does not run.
		cursor.moveToFirst();
		
		final String[] skillSerialArr;
		String[] skill = null;
		Integer[] skillIcon = null;
		Integer[] skillLevel = null;
		String[] skillEffectStr = null;
		if (charaJob > 10) {
			// Arrays hold the new skills plus the LV2 entries, so the second loop can append at
			// index cursor.getCount().
			skill = new String[cursor.getCount()+learnedCnt];
			skillIcon = new Integer[cursor.getCount()+learnedCnt];
			skillSerialArr = new String[cursor.getCount()+learnedCnt];
			skillLevel = new Integer[cursor.getCount()+learnedCnt];
			skillEffectStr = new String[cursor.getCount()+learnedCnt];
		}else {
			skill = new String[cursor.getCount()];
			skillIcon = new Integer[cursor.getCount()];
			skillSerialArr = new String[cursor.getCount()];
			skillLevel = new Integer[cursor.getCount()];
			skillEffectStr = new String[cursor.getCount()];
		}
		
		System.out.println("array length="+skill.length);
		for (int i=0; i<cursor.getCount(); i++) {
			System.out.println(cursor.getString(1));
			skill[i] = cursor.getString(1);
			skillSerialArr[i] = cursor.getString(0);
			// Column indices follow the asset SKILL table: 0 id, 1 name, 2 and 3 effect parts, 6
			// icon name, 10 level.
			skillLevel[i] = cursor.getInt(10);
			skillEffectStr[i] = CommonUtil.buildEffectString(cursor.getString(2), cursor.getString(3));

			// getIdentifier returns 0 when no drawable has that name.
			int resourceId = getResources().getIdentifier(cursor.getString(6), "drawable", getPackageName());
			skillIcon[i] = resourceId;
			cursor.moveToNext();
		}
		
		// Number of new skills; list positions from this value on are LV2 entries.
		final int newSkillCnt = cursorCnt;
		
		if (charaJob > 10 && cursor2 != null) {
			cursor2.moveToFirst();
			for (int i=0; i<cursor2.getCount(); i++) {
				System.out.println(cursor2.getString(1));
				// LV2 entries take the base name with " LV2" appended, placed after all new
				// skills.
				skill[cursor.getCount()+i] = cursor2.getString(1) + " LV2";
				skillSerialArr[cursor.getCount()+i] = cursor2.getString(0);
				// The shown level is the base level plus half of it, rounded down by integer
				// division; e.g. 10 becomes 15 and 7 becomes 10.
				skillLevel[cursor.getCount()+i] = cursor2.getInt(10) + (cursor2.getInt(10)/2);
				skillEffectStr[cursor.getCount()+i] = CommonUtil.buildEffectString(cursor2.getString(2), cursor2.getString(3), 2);

				int resourceId = getResources().getIdentifier(cursor2.getString(6), "drawable", getPackageName());
				skillIcon[cursor.getCount()+i] = resourceId;
				cursor2.moveToNext();
			}
			
			cursor2.close();
		}
		
		// The main cursor is closed only now, since its count serves as the offset in the LV2
		// loop.
		cursor.close();
		dbCode.close();
		charaCursor.close();
		dbUser.close();

		ListView lv = (ListView) findViewById(R.id.shoplist);
		SkillListAdapter slAdapter = new SkillListAdapter(this, skillSerialArr, skill, skillIcon, skillLevel, skillEffectStr);
		lv.setAdapter(slAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				String skillSerial = skillSerialArr[arg2];
				final Intent intent = new Intent(TrainingActivity.this, LearnSkillActivity.class);

				Bundle bundle = new Bundle();
				bundle.putString("skillSerial", skillSerial);
				// Positions at or past newSkillCnt are LV2 entries and ask LearnSkillActivity to
				// level up; e.g. with 3 new skills and 2 LV2, positions 3 and 4 set lvup.
				if (arg2 >= newSkillCnt)
					bundle.putBoolean("lvup", true);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
			}
		});
	}
	
	/**
	 * Any child started with code 1 that returns RESULT_OK passes RESULT_OK to this screen's
	 * caller and finishes it, so a learned skill or a finished record screen leaves training.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}	
	
	
	/**
	 * Returns the complete value of the map's MAP_STATUS row, or 0 when no row exists.
	 */
	public double getStageProgress(int mapid) {
		SQLiteDatabase dbUser = DbUtil.getDb("idlebrave", this);
		Cursor cursor = dbUser.rawQuery("select complete from MAP_STATUS where mapid="+mapid, null);
		double complete = 0;
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			complete = cursor.getDouble (0);
			System.out.println(mapid+":"+complete);
		}
		cursor.close();
		dbUser.close();
		return complete;
	}
}
