/*
 * Runs the antique shop screen, where the player picks an unopened book page to have appraised and
 * then waits for the appraisal to finish. Static content such as NPC lines, pages and item prices
 * is read from the "idlebrave_asset" database. Player state is read from and written to the
 * "idlebrave" database. OTHER_ATTRIBUTE row 3 holds the page being appraised (0 means none) and
 * row 4 holds its progress. loadUndonePage builds one button for each page type that is still
 * available. loadMissionProgress turns rows 3 and 4 into the progress view and picks the
 * ViewFlipper child. Each method opens its own database handles rather than sharing one.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

/**
 * Controls the ViewFlipper: child 0 holds the ask and cancel buttons, child 1 is shown after the
 * ask button, child 2 is shown while an appraisal is running, and child 3 is shown once it is
 * complete.
 */
public class AntiqueShopActivity extends Activity {
    ViewFlipper buttonFlipper;
    TextView msgText;
    LinearLayout buttonLL2;
    MediaPlayer buyMp;
    Button askBt;
    /**
     * Compared against an item's price in buyItem to decide whether the purchase goes ahead.
     */
    int haveGold;
    TextView haveGoldText;
    /**
     * Counts the page buttons that loadUndonePage added on its last run (0 to 3) and decides
     * whether the no-page text is shown.
     */
    int pageNum;
    MediaPlayer errorMp;
    ImageView backgroundImg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_antiqueshop);
        msgText = (TextView) findViewById(R.id.msgtext);
        SQLiteDatabase dbAsset = DbUtil.getDbAsset("idlebrave_asset", AntiqueShopActivity.this);
        SQLiteDatabase db = DbUtil.getDb("idlebrave", AntiqueShopActivity.this);

        // Random ordering plus taking only the first row picks one active line for this NPC on
        // each visit.
        Cursor cursor = dbAsset.rawQuery(
                "select * from NPC_LINES where npc='antiqueshop' and status=1 order by random()", null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            // Column 3 holds the line text, and every "@#@" marker in it becomes a line break.
            msgText.setText(cursor.getString(3).replace("@#@", "\n"));
        }
        cursor.close();

        askBt = (Button) findViewById(R.id.askbt);
        buttonFlipper = (ViewFlipper) findViewById(R.id.buttonflipper);
        // The slide animations are set here so that every later setDisplayedChild call on the
        // flipper animates, including the one in the ask button's handler.
        buttonFlipper.setInAnimation(AntiqueShopActivity.this, android.R.anim.slide_in_left);
        buttonFlipper.setOutAnimation(AntiqueShopActivity.this, android.R.anim.slide_out_right);

        askBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonFlipper.setDisplayedChild(1);
            }
        });
        // buttonLL2 must be assigned before loadUndonePage runs, because that method clears it and
        // adds buttons to it.
        buttonLL2 = (LinearLayout) findViewById(R.id.buttonll2);

        haveGoldText = (TextView) findViewById(R.id.havegoldtext);
        refreshTime();

        String jobReq = "";
        // 過濾條件
        Cursor cursorA = db.rawQuery("select job,lv from ATTRIBUTE", null);
        // In debug mode the filter stays empty. Otherwise the first ATTRIBUTE row is used: job 2
        // and level 10 give " and job in (0,2) and level<=10".
        if (cursorA.getCount() != 0 && CommonUtil.debugMode == false) {
            cursorA.moveToFirst();
            String haveJob = cursorA.getString(0);
            String haveLv = cursorA.getString(1);
            jobReq = " and job in (" + "0," + haveJob + ") and level<=" + haveLv;
        }
        cursorA.close();

        loadUndonePage();

        Button cancelBt = (Button) findViewById(R.id.cancelbt);
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation before cancelling, so progress is only discarded when the
                // player chooses the positive button.
                final AlertDialog confirmDialog = new AlertDialog.Builder(AntiqueShopActivity.this).create();
                confirmDialog.setTitle("確定取消委託？");
                confirmDialog.setMessage("鑑定進度將被捨棄");
                confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, "是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SQLiteDatabase db = DbUtil.getDb("idlebrave", AntiqueShopActivity.this);
                        // Zeroing both row 3 (the current page) and row 4 (its progress) means no
                        // appraisal is active. The loadMissionProgress call that follows then
                        // hides the progress layout.
                        db.execSQL("update OTHER_ATTRIBUTE set value=0 where id in(3,4)");
                        db.close();
                        loadMissionProgress();
                        dialogInterface.dismiss();
                        // The animations are set again before switching back to child 0, so the
                        // return slides the same way as the opening switch.
                        buttonFlipper.setInAnimation(AntiqueShopActivity.this, android.R.anim.slide_in_left);
                        buttonFlipper.setOutAnimation(AntiqueShopActivity.this, android.R.anim.slide_out_right);
                        buttonFlipper.setDisplayedChild(0);
                    }
                });
                confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                confirmDialog.show();
            }
        });
        dbAsset.close();
        db.close();

        ImageView npcImg = (ImageView) findViewById(R.id.npcimg);
        UIUtil.setViewBounds(AntiqueShopActivity.this, R.id.npcimg, -0.15, 0.25, 1.0, 0.75);
        UIUtil.setViewBounds(AntiqueShopActivity.this, R.id.msgtext, 0.0, 0.05, 1.0, 0.2);

        UIUtil.setViewBounds(AntiqueShopActivity.this, R.id.backgroundimg, 0.0, 0.0, 1.0, 1.0);
        backgroundImg = (ImageView) findViewById(R.id.backgroundimg);
        backgroundImg.setImageResource(R.drawable.background_antiqueshop);
        UIUtil.setViewBounds(AntiqueShopActivity.this, R.id.buttonflipper, 0.5, 0.4, 0.5, 0.4);
        UIUtil.setViewSize_Linear(AntiqueShopActivity.this, R.id.askbt, 0.38, 0.08);
        UIUtil.setViewSize_Linear(AntiqueShopActivity.this, R.id.cancelbt, 0.38, 0.08);

        UIUtil.setViewBounds(AntiqueShopActivity.this, R.id.progressll, 0.15, 0.7, 0.7, 0.2);
        UIUtil.setViewSize_Linear(AntiqueShopActivity.this, R.id.bookimg, 0.24, 0.135);

        // Kept for the lifetime of the activity so buyItem can replay it without creating a new
        // player, and released in onDestroy.
        errorMp = MediaPlayer.create(AntiqueShopActivity.this, R.raw.error);
        loadUndonePage();
        // Runs last so that an appraisal already in progress or finished overrides the default
        // flipper child, showing child 2 or 3 right away.
        loadMissionProgress();
    }

    public void refreshTime() {
        SQLiteDatabase db = DbUtil.getDb("idlebrave", AntiqueShopActivity.this);
        Cursor cursor = db.rawQuery("select * from OTHER_ATTRIBUTE where id=4", null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
        }
        cursor.close();

        db.close();
    }

    /**
     * Looks up the item's price and level in the asset database, then either refuses the purchase
     * or charges the gold and adds the item. If the id matches no ITEM row, nothing happens apart
     * from closing the cursor and database.
     */
    public void buyItem(int itemId) {
        SQLiteDatabase dbAsset = DbUtil.getDbAsset("idlebrave_asset", AntiqueShopActivity.this);
        Cursor cursor = dbAsset.rawQuery(
                "select price,level from ITEM where id=" + itemId, null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            int price = cursor.getInt(0);
            int level = cursor.getInt(1);

            // The check uses the haveGold field, not the stored gold, and debug mode skips it
            // entirely. For example, a price of 300 against haveGold 200 shows the
            // not-enough-money dialog and plays the error sound.
            if (price > haveGold && CommonUtil.debugMode == false) {
                final AlertDialog notEnoughDialog = new AlertDialog.Builder(this).create();
                notEnoughDialog.setMessage("錢不夠喔");
                notEnoughDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                notEnoughDialog.show();
                errorMp.start();
            } else {
                SQLiteDatabase db = DbUtil.getDb("idlebrave", AntiqueShopActivity.this);
                try {
                    // The subtraction is done inside SQL on the stored value, so with stored gold
                    // 500 and price 300 the row becomes 200. The inserted ITEM row copies the
                    // level from the catalog.
                    db.execSQL("update ATTRIBUTE set gold=(gold-" + price + ")");
                    System.out.println("update ATTRIBUTE set gold=(gold-" + price + ")");
                    db.execSQL("insert into  ITEM (itemid,level) values (" + itemId + "," + level + ")");
                    System.out.println("insert into  ITEM (itemid,level) values (" + itemId + "," + level + ")");

                    refreshTime();
                    // Releasing the previous player before creating a new one means at most one
                    // buy sound player is held at a time.
                    if(buyMp!=null) buyMp.release();
                    buyMp = MediaPlayer.create(AntiqueShopActivity.this, R.raw.buystuff);
                    buyMp.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                db.close();
            }
        }
        cursor.close();
        dbAsset.close();
        refreshTime();
    }

    @Override
    public void onBackPressed() {
        // Back from the page list (child 1) returns to the main buttons. From any other child it
        // falls through to the default back behaviour, which leaves the screen.
        if (buttonFlipper.getDisplayedChild() == 1) {
            buttonFlipper.setDisplayedChild(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Rebuilds the page buttons, offering for each type 1, 2 and 3 the unopened page with the
     * lowest id. Each button asks for confirmation and then records its page as the current
     * appraisal.
     */
    public void loadUndonePage() {
        // 清空按鈕再重新加
        buttonLL2.removeAllViews();

        SQLiteDatabase dbAsset = DbUtil.getDbAsset("idlebrave_asset", AntiqueShopActivity.this);
        SQLiteDatabase db = DbUtil.getDb("idlebrave", AntiqueShopActivity.this);

        String openedPage = "";
        // Reset on every call, because each of the three queries below adds one when it finds a
        // page.
        pageNum = 0;
        // 檢查未開啟的頁面
        Cursor cursorB = db.rawQuery("select id from BOOK_STATUS where opened=0", null);
        if (cursorB.getCount() != 0) {
            cursorB.moveToFirst();
            String openedIdStr = "";
            for (int i = 0; i < cursorB.getCount(); i++) {
                // Builds a comma list from the unopened ids. For ids 2, 5 and 7 this gives
                // "2,5,7,", which is trimmed to "2,5,7" and wrapped as " and id in(2,5,7) ".
                openedIdStr = openedIdStr + cursorB.getInt(0) + ",";
                cursorB.moveToNext();
            }
            if (openedIdStr.length() != 0) {
                openedIdStr = openedIdStr.substring(0, openedIdStr.length() - 1);
            }
            // If BOOK_STATUS has no unopened rows, openedPage stays empty and the queries below
            // are not narrowed by id at all.
            openedPage = " and id in(" + (openedIdStr) + ") ";
        }
        cursorB.close();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The min(id) subquery yields NULL when no page of the type matches. "id=NULL" then
        // returns no rows, so no button is added for that type.
        Cursor cursorC = dbAsset.rawQuery(
                "select id,name,need_phase from BOOK_PAGE where id=(select min(id) from BOOK_PAGE where type=1 " + openedPage + ")",
                null);
        if (cursorC.getCount() != 0) {
            pageNum++;
            cursorC.moveToFirst();
            Button wBt = new Button(AntiqueShopActivity.this);
            // The button's view id is set to the page id, and that value is captured in tmpPage
            // for the confirm handler.
            wBt.setId(cursorC.getInt(0));
            wBt.setText(cursorC.getString(1));
            wBt.setBackgroundResource(R.drawable.imgbuttonstyle);
            final int tmpPage = wBt.getId();
            final int tmpPhase = cursorC.getInt(2);
            wBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final AlertDialog confirmDialog = new AlertDialog.Builder(AntiqueShopActivity.this).create();
                    // need_phase is turned into minutes at 5 per phase, so a page with need_phase
                    // 6 shows 30 minutes.
                    confirmDialog.setMessage("所需探險時間:" + tmpPhase * 5 + "分鐘");
                    confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, "是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            SQLiteDatabase db = DbUtil.getDb("idlebrave", AntiqueShopActivity.this);
                            // Only row 3 is written here. Row 4 keeps whatever progress value it
                            // already holds, and loadMissionProgress then works from that value.
                            db.execSQL("update OTHER_ATTRIBUTE set value=" + tmpPage + " where id=3");
                            db.close();
                            loadMissionProgress();
                            dialogInterface.dismiss();
                        }
                    });
                    confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "否", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    confirmDialog.show();
                }
            });
            buttonLL2.addView(wBt, lp);
        }
        cursorC.close();

        // Same steps as for type 1, applied to type 2 pages.
        cursorC = dbAsset.rawQuery(
                "select id,name,need_phase from BOOK_PAGE where id=(select min(id) from BOOK_PAGE where type=2 " + openedPage + ")",
                null);
        if (cursorC.getCount() != 0) {
            pageNum++;
            cursorC.moveToFirst();
            Button wBt = new Button(AntiqueShopActivity.this);
            wBt.setId(cursorC.getInt(0));
            wBt.setText(cursorC.getString(1));
            wBt.setBackgroundResource(R.drawable.imgbuttonstyle);
            final int tmpPage = wBt.getId();
            final int tmpPhase = cursorC.getInt(2);
            wBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final AlertDialog confirmDialog = new AlertDialog.Builder(AntiqueShopActivity.this).create();
                    confirmDialog.setMessage("所需探險時間:" + tmpPhase * 5 + "分鐘");
                    confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, "是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            SQLiteDatabase db = DbUtil.getDb("idlebrave", AntiqueShopActivity.this);
                            db.execSQL("update OTHER_ATTRIBUTE set value=" + tmpPage + " where id=3");
                            db.close();
                            loadMissionProgress();
                            dialogInterface.dismiss();
                        }
                    });
                    confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "否", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    confirmDialog.show();
                }
            });
            buttonLL2.addView(wBt, lp);
        }
        cursorC.close();

        // Same steps again for type 3 pages. Which shop the completion message names depends on
        // the page id modulo 3, not on this type.
        cursorC = dbAsset.rawQuery(
                "select id,name,need_phase from BOOK_PAGE where id=(select min(id) from BOOK_PAGE where type=3 " + openedPage + ")",
                null);
        if (cursorC.getCount() != 0) {
            pageNum++;
            cursorC.moveToFirst();
            Button wBt = new Button(AntiqueShopActivity.this);
            wBt.setId(cursorC.getInt(0));
            wBt.setText(cursorC.getString(1));
            wBt.setBackgroundResource(R.drawable.imgbuttonstyle);
            final int tmpPage = wBt.getId();
            final int tmpPhase = cursorC.getInt(2);
            wBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final AlertDialog confirmDialog = new AlertDialog.Builder(AntiqueShopActivity.this).create();
                    confirmDialog.setMessage("所需探險時間:" + tmpPhase * 5 + "分鐘");
                    confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, "是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            SQLiteDatabase db = DbUtil.getDb("idlebrave", AntiqueShopActivity.this);
                            db.execSQL("update OTHER_ATTRIBUTE set value=" + tmpPage + " where id=3");
                            db.close();
                            loadMissionProgress();
                            dialogInterface.dismiss();
                        }
                    });
                    confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "否", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    confirmDialog.show();
                }
            });
            buttonLL2.addView(wBt, lp);
        }
        cursorC.close();

        // The no-page text is visible only when none of the three types produced a button.
        if (pageNum == 0) {
            findViewById(R.id.nopagetext).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.nopagetext).setVisibility(View.GONE);
        }

        db.close();
        dbAsset.close();
    }
    /**
     * Reads OTHER_ATTRIBUTE rows 3 and 4 and shows the progress layout only while row 3 is
     * nonzero. It then switches the flipper to child 2 (still running) or child 3 (finished).
     */
    public void loadMissionProgress() {
        SQLiteDatabase db = DbUtil.getDb("idlebrave", AntiqueShopActivity.this);
        SQLiteDatabase dbAsset = DbUtil.getDbAsset("idlebrave_asset", AntiqueShopActivity.this);
        Cursor cursor = db.rawQuery("select * from OTHER_ATTRIBUTE where id in(3,4)", null);
        int currentMission = 0;
        int missionProgress = 0;
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                // Column 0 is read as the row id and column 1 as its value. The loop does not rely
                // on the two rows coming back in any particular order.
                if (cursor.getInt(0) == 3) {
                    currentMission = cursor.getInt(1);
                } else if (cursor.getInt(0) == 4) {
                    missionProgress = cursor.getInt(1);
                }

                cursor.moveToNext();
            }
        }
        cursor.close();
        if (currentMission != 0) {
            findViewById(R.id.progressll).setVisibility(View.VISIBLE);
            Cursor cursorB = dbAsset.rawQuery("select * from BOOK_PAGE where id=" + currentMission, null);
            if (cursorB.getCount() != 0) {
                cursorB.moveToFirst();
                // Column 2 of BOOK_PAGE is read as the phase count and column 1 as the page name.
                int timeReq = cursorB.getInt(2);
                int tmpPage = currentMission;

                TextView missionText = (TextView) findViewById(R.id.missiontext);
                missionText.setText((cursorB.getString(1)) + "\n所需探險時間:" + (timeReq * 5) + "分");
                TextView timeLeftText = (TextView) findViewById(R.id.timelefttext);
                if (timeReq > missionProgress) {
                    // With a requirement of 6 phases and progress of 3, this shows (6 - 3) * 5 =
                    // 15 minutes left. The bar is sized to 0.7 * 3 / 6 = 0.35.
                    timeLeftText.setText("再探險" + (timeReq - missionProgress) * 5 + "分後完成");
                    UIUtil.setViewSize_Linear(AntiqueShopActivity.this, R.id.completell, 0.7 * ((double) missionProgress / (double) timeReq), 0.03);
                    buttonFlipper.setDisplayedChild(2);
                } else {
                    timeLeftText.setText("已鑑定完畢");
                    UIUtil.setViewSize_Linear(AntiqueShopActivity.this, R.id.completell, 0.7 * ((double) missionProgress / (double) timeReq), 0.03);
                    Button end = (Button) findViewById(R.id.endbt);
                    // setOnClickListener replaces any earlier listener, so repeated calls leave
                    // one handler bound to the current page.
                    end.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SQLiteDatabase db = DbUtil.getDb("idlebrave", AntiqueShopActivity.this);
                            // Clears the current appraisal and marks the page opened, so the next
                            // loadUndonePage leaves it out of the unopened-id list.
                            db.execSQL("update OTHER_ATTRIBUTE set value=0 where id in(3,4)");
                            db.execSQL("update BOOK_STATUS set opened=1 where id =" + tmpPage);
                            db.close();
                            String completeMsg = "";
                            // Pages with id modulo 3 equal to 1 or 2 report the weapon shop
                            // message, and multiples of 3 report the item shop message. For
                            // example, page 4 gives 1 (weapon shop) and page 6 gives 0 (item
                            // shop).
                            if (tmpPage % 3 == 1 || tmpPage % 3 == 2) {
                                completeMsg = "武器屋已可製作新物品";
                            } else {
                                completeMsg = "道具屋已可製作新物品";
                            }
                            final AlertDialog msgDialog = new AlertDialog.Builder(AntiqueShopActivity.this).create();
                            msgDialog.setMessage(completeMsg);
                            msgDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            msgDialog.show();
                            // Rebuilds the page buttons first, then reloads the progress. Row 3 is
                            // now 0, so that hides the progress layout before the flipper returns
                            // to child 0.
                            loadUndonePage();
                            loadMissionProgress();
                            buttonFlipper.setDisplayedChild(0);
                        }
                    });
                    buttonFlipper.setDisplayedChild(3);
                }
            }
        } else {
            findViewById(R.id.progressll).setVisibility(View.GONE);
        }
        db.close();
    }

    @Override
    protected void onDestroy() {
        // Both players are released and nulled so their native resources are freed when the
        // activity goes away. The null check on buyMp covers a visit with no purchase.
        if(errorMp!=null){
            errorMp.release();
            errorMp = null;
        }
        if(buyMp!=null){
            buyMp.release();
            buyMp = null;
        }
        super.onDestroy();
    }
}
