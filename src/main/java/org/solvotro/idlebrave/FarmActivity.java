/*
 * Shows the player's three farm plots, stored as rows of the FARM_STATUS table, above a surface
 * view that draws the animals of opened plots. onCreate offers a one-time purchase for 200000 gold
 * unless the OTHER_ATTRIBUTE row with id 2 holds value 1. It then wires each plot's open and
 * status buttons and calls loadFarm. loadFarm runs again after every change: it shows or hides
 * each plot's controls, gates the open buttons on the character level passed in the intent, and
 * rebuilds the animal array handed to the surface view.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class FarmActivity extends Activity {
	Button status1Bt;
	Button status2Bt;
	Button status3Bt;
	SurfaceView_Farm surfaceView;
	/**
	 * Index i in these view arrays is the plot whose FARM_STATUS id is i+1.
	 */
	Button openBtArr[];
	ImageView fanceArr[];
	View alertImgArr[];
	Button statusBtArr[];
	/**
	 * Recounted from zero by every loadFarm call and used only there for the open-button gating.
	 */
	int openedFarm;
	/**
	 * Read from the intent extra charaLevel; loadFarm compares it against 35 and 45.
	 */
	int charaLevel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_farm);
		openedFarm = 0;

		surfaceView = (SurfaceView_Farm) findViewById(R.id.farmanime);

		// check is first time
		final SQLiteDatabase db = DbUtil.getDb("idlebrave", this);

		if (CommonUtil.debugMode) {
			// In debug mode the purchase flag is set first, so the query below finds its row and
			// the offer is skipped.
			db.execSQL("update OTHER_ATTRIBUTE set value=1 where id=2");
		}
		Cursor firstCursor = db
				.rawQuery(
						"select * from OTHER_ATTRIBUTE where id=2 and value=1",
						null);
		// No matching row means the farm is not bought yet. The dialog does not block, so the rest
		// of onCreate still builds the screen behind it.
		if (firstCursor.getCount() == 0) {

			final AlertDialog alertDialog = new AlertDialog.Builder(this)
					.create();
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);

			alertDialog.setMessage("是否要以20萬元向地主買下農場？");
			alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, "是",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							SQLiteDatabase db = DbUtil.getDb(
									"idlebrave", FarmActivity.this);
							Cursor cur = db
									.rawQuery("select gold from ATTRIBUTE",
											null);
							cur.moveToFirst();
							int gold = cur.getInt(0);
							// A player with 250000 gold keeps 50000 and gets the flag set; with
							// 150000 nothing is written and the farm screen closes after the
							// notice.
							if (gold >= 200000) {

								db.execSQL("update ATTRIBUTE set gold=(gold-200000)");
								db.execSQL("update OTHER_ATTRIBUTE set value=1 where id=2");
							} else {
								final AlertDialog alertDialog = new AlertDialog.Builder(
										FarmActivity.this).create();
								alertDialog.setCancelable(false);
								alertDialog.setMessage("錢不夠喔！");
								alertDialog.setButton(
										android.app.AlertDialog.BUTTON_POSITIVE,
										"OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												alertDialog.dismiss();
												dialog.dismiss();
												finish();

											}
										});
								alertDialog.show();

							}
							cur.close();
							db.close();
							dialog.dismiss();
						}
					});

			alertDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, "否",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
			alertDialog.show();
		}
		firstCursor.close();

		openBtArr = new Button[3];
		openBtArr[0] = (Button) findViewById(R.id.open1bt);
		openBtArr[1] = (Button) findViewById(R.id.open2bt);
		openBtArr[2] = (Button) findViewById(R.id.open3bt);

		fanceArr = new ImageView[3];
		fanceArr[0] = (ImageView) findViewById(R.id.fence1img);
		fanceArr[1] = (ImageView) findViewById(R.id.fence2img);
		fanceArr[2] = (ImageView) findViewById(R.id.fence3img);

		// check open button
		for (int i = 0; i < 3; i++) {
			// The listener captures a final copy of the loop index; the plot id it writes is
			// tmp+1.
			final int tmp = i;
			openBtArr[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new AlertDialog.Builder(FarmActivity.this)
							.setTitle("要養什麼呢？")
							.setItems(R.array.animal_option,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											SQLiteDatabase db = DbUtil.getDb(
													"idlebrave",
													FarmActivity.this);

											// cow pig horse sheep
											if (which == 0) {
												db.execSQL("update FARM_STATUS set opened=1,type='cow' where id="
														+ (tmp + 1));
											} else if (which == 1) {
												db.execSQL("update FARM_STATUS set opened=1,type='pig' where id="
														+ (tmp + 1));
											} else if (which == 2) {
												db.execSQL("update FARM_STATUS set opened=1,type='horse' where id="
														+ (tmp + 1));
											} else if (which == 3) {
												db.execSQL("update FARM_STATUS set opened=1,type='sheep' where id="
														+ (tmp + 1));
											}
											db.close();
											// Reloading swaps this plot's open button for its
											// fence, status button and alert icon.
											loadFarm();

										}
									}).create().show();
				}
			});

			// hide fence
			fanceArr[i].setVisibility(View.GONE);
		}

		statusBtArr = new Button[3];
		status1Bt = (Button) findViewById(R.id.status1bt);
		status2Bt = (Button) findViewById(R.id.status2bt);
		status3Bt = (Button) findViewById(R.id.status3bt);

		// hidden status button
		status1Bt.setVisibility(View.GONE);
		status2Bt.setVisibility(View.GONE);
		status3Bt.setVisibility(View.GONE);

		statusBtArr[0] = status1Bt;
		statusBtArr[1] = status2Bt;
		statusBtArr[2] = status3Bt;

		alertImgArr = new View[3];
		alertImgArr[0] = findViewById(R.id.alert1img);
		alertImgArr[1] = findViewById(R.id.alert2img);
		alertImgArr[2] = findViewById(R.id.alert3img);

		// status function
		status1Bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent farmDetails = new Intent(FarmActivity.this,
						FarmDetailActivity.class);
				Bundle extras = new Bundle();
				extras.putInt("farmId", 1);
				farmDetails.putExtras(extras);

				// Request code 1 is the one onActivityResult checks before reloading.
				startActivityForResult(farmDetails, 1);

			}
		});

		status2Bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent farmDetails = new Intent(FarmActivity.this,
						FarmDetailActivity.class);
				Bundle extras = new Bundle();
				extras.putInt("farmId", 2);
				farmDetails.putExtras(extras);
				startActivityForResult(farmDetails, 1);
			}
		});

		status3Bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent farmDetails = new Intent(FarmActivity.this,
						FarmDetailActivity.class);
				Bundle extras = new Bundle();
				extras.putInt("farmId", 3);
				farmDetails.putExtras(extras);
				startActivityForResult(farmDetails, 1);
			}
		});

		// button size
		UIUtil.setViewBounds(this, R.id.open1bt, 0.25, 0.10, 0.5, 0.07);
		UIUtil.setViewBounds(this, R.id.open2bt, 0.25, 0.35, 0.5, 0.07);
		UIUtil.setViewBounds(this, R.id.open3bt, 0.25, 0.60, 0.5, 0.07);

		// fance size
		UIUtil.setViewBounds(this, R.id.fence1img, 0.03, 0.0, 0.94, 0.25);

		// status1 size
		UIUtil.setViewBounds(this, R.id.status1bt, 0.78, 0.2, 0.2, 0.05);
		UIUtil.setViewBounds(this, R.id.alert1img, 0.91, 0.19, 0.08, 0.045);

		// fance size
		UIUtil.setViewBounds(this, R.id.fence2img, 0.03, 0.25, 0.94, 0.25);

		// status2 size
		UIUtil.setViewBounds(this, R.id.status2bt, 0.78, 0.45, 0.2, 0.05);
		UIUtil.setViewBounds(this, R.id.alert2img, 0.91, 0.44, 0.08, 0.045);

		// fance size
		UIUtil.setViewBounds(this, R.id.fence3img, 0.03, 0.5, 0.94, 0.25);

		// status3 size
		UIUtil.setViewBounds(this, R.id.status3bt, 0.78, 0.7, 0.2, 0.05);
		UIUtil.setViewBounds(this, R.id.alert3img, 0.91, 0.69, 0.08, 0.045);

		// set repair all button size
		UIUtil.setViewSize_Linear(this, R.id.repairallbt, 0.24, 0.06);

		// Only the startup connection is closed here; each dialog listener opens its own.
		db.close();

		// This must be set before loadFarm below, because the gating reads it; the intent must
		// carry extras holding charaLevel.
		charaLevel = this.getIntent().getExtras().getInt("charaLevel");
		System.out.println("charaLevel=" + charaLevel);

		loadFarm();

	}

	/**
	 * Called after startup, after an animal is chosen, and after the detail screen returns OK; it
	 * rereads the table each time, so the screen always reflects the database.
	 */
	public void loadFarm() {
		// load farm
		openedFarm = 0;
		final SQLiteDatabase db = DbUtil
				.getDb("idlebrave", FarmActivity.this);
		Cursor farmCur = db
				.rawQuery("select * from FARM_STATUS order by id ", null);

		if (farmCur.getCount() != 0) {
			farmCur.moveToFirst();

			// Row i sets the views at index i, so rows ordered by id map onto plots 1 to 3 and the
			// table must hold no more than three rows.
			for (int i = 0; i < farmCur.getCount(); i++) {
				if (farmCur.getInt(1) == 1) {
					openedFarm++;
					openBtArr[i].setVisibility(View.GONE);
					fanceArr[i].setVisibility(View.VISIBLE);
					statusBtArr[i].setVisibility(View.VISIBLE);
					alertImgArr[i].setVisibility(View.VISIBLE);
				} else {
					openBtArr[i].setVisibility(View.VISIBLE);
					alertImgArr[i].setVisibility(View.GONE);
					fanceArr[i].setVisibility(View.GONE);
					statusBtArr[i].setVisibility(View.GONE);
				}

				// The two checks run in this order, so below level 35 the later LV35 label
				// overwrites LV45; for example, level 20 shows LV35 on every button.
				if (charaLevel < 45) {
					openBtArr[i].setText("未開放(LV45)");
					openBtArr[i].setEnabled(false);
				}
				if (charaLevel < 35) {
					openBtArr[i].setText("未開放(LV35)");
					openBtArr[i].setEnabled(false);
				}
				farmCur.moveToNext();
			}

			// These passes re-enable every button when another plot is allowed. At level 40 with
			// one plot open, 1 < 2 enables them; with two open they stay disabled and labelled
			// LV45.
			if (charaLevel >= 45) {
				if (openedFarm < 3) {
					for (int i = 0; i < farmCur.getCount(); i++) {
						openBtArr[i].setText("點擊開放");
						openBtArr[i].setEnabled(true);
					}
				}
			}

			if (charaLevel >= 35) {
				if (openedFarm < 2) {
					for (int i = 0; i < farmCur.getCount(); i++) {
						openBtArr[i].setText("點擊開放");
						openBtArr[i].setEnabled(true);
					}
				}
			}

			// With no plot open, every button is enabled at any level, so the first plot can
			// always be opened.
			if (openedFarm < 1) {
				for (int i = 0; i < farmCur.getCount(); i++) {
					openBtArr[i].setText("點擊開放");
					openBtArr[i].setEnabled(true);
				}
			}

			// debug all open
			if (CommonUtil.debugMode) {
				for (int i = 0; i < farmCur.getCount(); i++) {
					openBtArr[i].setText("點擊開放");
					openBtArr[i].setEnabled(true);
				}
			}

		}

		farmCur.close();

		// load farm animals

		Cursor openedFarmCur = db.rawQuery(
				"select * from FARM_STATUS where opened=1 ", null);

		AnimalInfo[] animalArr;
		// Plot 1 with a stored count of 1 yields 3 animals with k from 0 to 2; a count of 4 yields
		// 6.
		if (openedFarmCur.getCount() != 0) {
			// get all animal number;

			animalArr = new AnimalInfo[(openedFarmCur.getCount()) * 3];

			openedFarmCur.moveToFirst();

			List<AnimalInfo> animalList = new ArrayList<AnimalInfo>();

			for (int i = 0; i < openedFarmCur.getCount(); i++) {

				int animalCount = openedFarmCur.getInt(3);
				int maxAnimal = 3;

				// each farm shows its stored count plus two animals
				for (int k = 0; k < (animalCount - 1 + maxAnimal); k++) {
					// Each animal gets the plot type from column 2, the plot id from column 0 and
					// its index within that plot.
					animalList.add(new AnimalInfo(openedFarmCur.getString(2),
							openedFarmCur.getInt(0), k, FarmActivity.this));
				}

				// The first loop made the alert visible for every opened plot, so this pass can
				// only hide it; the plot is matched by its id in column 0, not by its position.
				if (openedFarmCur.getInt(0) == 1) {
					// A value of 0.6 or more in column 5 hides the alert icon for that farm; below
					// 0.6 the alert stays shown.
					if (openedFarmCur.getDouble(5) >= 0.6) {
						findViewById(R.id.alert1img).setVisibility(View.INVISIBLE);
					}
				} else if (openedFarmCur.getInt(0) == 2) {
					if (openedFarmCur.getDouble(5) >= 0.6) {
						findViewById(R.id.alert2img).setVisibility(View.INVISIBLE);
					}
				} else if (openedFarmCur.getInt(0) == 3) {
					if (openedFarmCur.getDouble(5) >= 0.6) {
						findViewById(R.id.alert3img).setVisibility(View.INVISIBLE);
					}
				}

				openedFarmCur.moveToNext();
			}

			// The final length is the sum, over opened plots, of the stored count plus two.
			animalArr = animalList.toArray(new AnimalInfo[animalList.size()]);
		} else {
			animalArr = new AnimalInfo[0];
		}
		openedFarmCur.close();
		db.close();

		// The whole array is replaced on each call rather than changed in place.
		surfaceView.fpainter.animalArray = animalArr;
	}

	// go home back button
	@Override
	public void onBackPressed() {
		// The surface's drawing loop is stopped before the activity finishes.
		surfaceView.thread.setRunning(false);
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stopping again here covers the activity ending without the back button.
		surfaceView.thread.setRunning(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The farm is reloaded only when the detail screen reports RESULT_OK; any other result
		// leaves the views as they were.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				loadFarm();
			}
		}
	}
}
