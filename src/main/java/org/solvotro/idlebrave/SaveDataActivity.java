/*
 * Keeps three cloud save slots for the game's local SQLite database through the Play Games
 * snapshots API: the player can upload the whole database file into an empty slot, download a slot
 * over the local file, or delete a slot. On creation it reads row 5 of OTHER_ATTRIBUTE. When that
 * value is nonzero, it first copies three snapshots named Snapshot-N into the three slots, and
 * only after all three copies commit does it draw the slot list and clear the value. Every slot
 * operation shows that slot's progress bar and hides its buttons, and the matching loadSaveDataN
 * call puts them back from the snapshot's description. Uploads write that description as name,
 * level, label and play time, and the loaders split the same text apart, so the two formats must
 * change together.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class SaveDataActivity extends Activity {
    /**
     * Set once in onCreate and shared by every callback below. The button listeners are attached
     * after it is assigned, so no click can reach a null client.
     */
    SnapshotsClient snapshotsClient;

    /**
     * Snapshot names of the three slots. loadSaveDataList and the reload calls pass the same names
     * as literals, so renaming a slot means changing both places.
     */
    String snapshotName1= "savedata01";
    String snapshotName2= "savedata02";
    String snapshotName3= "savedata03";

    /**
     * Counts how many of the three startup copies have reached commit. Task listeners added
     * without an executor run on the main thread, so the increments do not interleave. The value
     * reaching 3 is the only trigger for drawing the list and clearing the flag row.
     */
    int completedData= 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_savedata);

        // Uses the last signed-in account without starting a sign-in, so an account must already
        // be signed in before this activity opens.
        snapshotsClient =
                Games.getSnapshotsClient(this, GoogleSignIn.getLastSignedInAccount(this));

        // This connection serves only the flag read below and is closed once all listeners are
        // registered. Later callbacks each open their own connection, because by then this one is
        // closed.
        SQLiteDatabase db= DbUtil.getDb("idlebrave", this);

        // Row 5 of OTHER_ATTRIBUTE holds beginSlot. A missing row leaves it at 0, the same as a
        // stored 0, and both skip the copy and load the list directly.
        Cursor c= db.rawQuery("select value from OTHER_ATTRIBUTE where id=5", null);
        int beginSlot= 0;
        if(c.getCount()!=0){
            c.moveToFirst();
            beginSlot= c.getInt(0);
        }
        c.close();

        // A nonzero value fires three independent copy chains together, each reading one
        // Snapshot-N and writing it into one slot. They can finish in any order, which is why
        // completion is tracked by a counter instead of by order.
        if(beginSlot!=0){
            int country1, country2, country3;
            // Picks the three N values. From 3 upward it takes the three values ending at
            // beginSlot, so beginSlot 5 gives 3, 4, 5. Below 3, negatives included, it takes the
            // fixed set 1, 2, 3, so beginSlot 2 gives 1, 2, 3.
            if(beginSlot>= 3){
                country1= beginSlot- 2;
                country2= beginSlot- 1;
                country3= beginSlot;
            }
            else{
                country1= 1;
                country2= 2;
                country3= 3;
            }

            {
                // The second argument lets open create the snapshot when the name does not exist,
                // so a missing Snapshot-N still reaches onSuccess as a new snapshot instead of
                // failing.
                Task<SnapshotsClient.DataOrConflict<Snapshot>> task = snapshotsClient.open("Snapshot-" + country1, true);
                task.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> snapshotDataOrConflict) {
                        try {
                            //获取到snapshot数据
                            String fileDesc = snapshotDataOrConflict.getData().getMetadata().getDescription();
                            // The bytes and description are captured first, then the source is
                            // released with discardAndClose so it is left unchanged. The inner
                            // callback writes only these captured values.
                            byte bytes[] = snapshotDataOrConflict.getData().getSnapshotContents().readFully();
                            snapshotsClient.discardAndClose(snapshotDataOrConflict.getData());

                            // The target slot is opened only after the source read has succeeded.
                            // A failure here, at the source open, or in either try block only
                            // prints and ends this chain without touching completedData.
                            Task<SnapshotsClient.DataOrConflict<Snapshot>> task2 = snapshotsClient.open(snapshotName1, true);
                            task2.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                                @Override
                                public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> free) {
                                    try {
                                        // writeBytes replaces the slot contents with the source
                                        // bytes. The source description is reused so the slot
                                        // loader can parse the same name, level and time text.
                                        free.getData().getSnapshotContents().writeBytes(bytes);

                                        // Commit the operation
                                        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                                                .setDescription(fileDesc)
                                                .build();

                                        // The returned commit task is not awaited, so the count
                                        // below rises once the commit has been requested, not once
                                        // it is confirmed.
                                        snapshotsClient.commitAndClose(free.getData(), metadataChange);

                                        // Whichever chain gets here last sees 3, draws all three
                                        // slots and writes 0 to row 5 so the next onCreate skips
                                        // the copy. If any chain fails, the count stops short of
                                        // 3, the list is not drawn by this code, and row 5 keeps
                                        // its value, so the copy is attempted again on the next
                                        // open.
                                        completedData++;
                                        if (completedData == 3) {
                                            loadSaveDataList();

                                            SQLiteDatabase db = DbUtil.getDb("idlebrave", SaveDataActivity.this);
                                            db.execSQL("update OTHER_ATTRIBUTE set value=0 where id=5");
                                            db.close();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            task2.addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    System.out.println("fail");
                                    e.printStackTrace();
                                }
                            });
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        System.out.println("fail");
                        e.printStackTrace();
                    }
                });
            }

            {
                // Same two-step chain as the block above, copying Snapshot-country2 into
                // snapshotName2.
                Task<SnapshotsClient.DataOrConflict<Snapshot>> task = snapshotsClient.open("Snapshot-" + country2, true);
                task.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> snapshotDataOrConflict) {
                        try {
                            //获取到snapshot数据
                            String fileDesc = snapshotDataOrConflict.getData().getMetadata().getDescription();
                            byte bytes[] = snapshotDataOrConflict.getData().getSnapshotContents().readFully();
                            snapshotsClient.discardAndClose(snapshotDataOrConflict.getData());

                            // Like the first chain, this target open waits for its own source read
                            // and does not wait for the other chains.
                            Task<SnapshotsClient.DataOrConflict<Snapshot>> task2 = snapshotsClient.open(snapshotName2, true);
                            task2.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                                @Override
                                public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> free) {
                                    try {
                                        free.getData().getSnapshotContents().writeBytes(bytes);

                                        // Commit the operation
                                        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                                                .setDescription(fileDesc)
                                                .build();

                                        snapshotsClient.commitAndClose(free.getData(), metadataChange);

                                        completedData++;
                                        if (completedData == 3) {
                                            loadSaveDataList();

                                            SQLiteDatabase db = DbUtil.getDb("idlebrave", SaveDataActivity.this);
                                            db.execSQL("update OTHER_ATTRIBUTE set value=0 where id=5");
                                            db.close();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            task2.addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    System.out.println("fail");
                                    e.printStackTrace();
                                }
                            });
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        System.out.println("fail");
                        e.printStackTrace();
                    }
                });
            }

            {
                // Same chain again, copying Snapshot-country3 into snapshotName3.
                Task<SnapshotsClient.DataOrConflict<Snapshot>> task = snapshotsClient.open("Snapshot-" + country3, true);
                task.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> snapshotDataOrConflict) {
                        try {
                            //获取到snapshot数据
                            String fileDesc = snapshotDataOrConflict.getData().getMetadata().getDescription();
                            byte bytes[] = snapshotDataOrConflict.getData().getSnapshotContents().readFully();
                            snapshotsClient.discardAndClose(snapshotDataOrConflict.getData());

                            // Third target open, sharing the completedData counter with the two
                            // chains above.
                            Task<SnapshotsClient.DataOrConflict<Snapshot>> task2 = snapshotsClient.open(snapshotName3, true);
                            task2.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                                @Override
                                public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> free) {
                                    try {
                                        free.getData().getSnapshotContents().writeBytes(bytes);

                                        // Commit the operation
                                        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                                                .setDescription(fileDesc)
                                                .build();

                                        snapshotsClient.commitAndClose(free.getData(), metadataChange);

                                        // This increment, in whichever of the three chains runs
                                        // last, is the one that meets the check at 3.
                                        completedData++;
                                        if (completedData == 3) {
                                            loadSaveDataList();

                                            SQLiteDatabase db = DbUtil.getDb("idlebrave", SaveDataActivity.this);
                                            db.execSQL("update OTHER_ATTRIBUTE set value=0 where id=5");
                                            db.close();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            task2.addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    System.out.println("fail");
                                    e.printStackTrace();
                                }
                            });
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        System.out.println("fail");
                        e.printStackTrace();
                    }
                });
            }
        }
        else
            loadSaveDataList();

        // Closing here is ordered before any copy callback can run, because those callbacks are
        // delivered later on the main thread.
        db.close();

        // Slot 1 download asks for confirmation first, because it replaces the entire local
        // database file.
        Button dlBt = (Button) findViewById(R.id.downloadbt1);
        dlBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on every click, so nothing carries over between
                // confirmations.
                AlertDialog alertDialog = new AlertDialog.Builder(SaveDataActivity.this).create();
                alertDialog.setTitle("從雲端下載這個存檔?");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "是",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Shows the slot's progress bar and hides all three of its buttons
                                // so the slot cannot be used again while the request is running. A
                                // later loadSaveData1 is what brings the buttons back.
                                findViewById(R.id.data1pb).setVisibility(View.VISIBLE);
                                findViewById(R.id.uploadbt1).setVisibility(View.GONE);
                                findViewById(R.id.downloadbt1).setVisibility(View.GONE);
                                findViewById(R.id.deletebt1).setVisibility(View.GONE);

                                // Opened with create-if-missing set, like every open in this
                                // class.
                                Task<SnapshotsClient.DataOrConflict<Snapshot>> task= snapshotsClient.open(snapshotName1, true);

                                task.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                                    @Override
                                    public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> snapshotDataOrConflict) {
                                        //获取到snapshot数据
                                        System.out.println("\n*************************************\n"+snapshotDataOrConflict.getData().getMetadata().getDescription()+"\n********************************************************");

                                        try {
                                            // The slot is read and then discarded, not committed,
                                            // so a download never changes the cloud copy.
                                            byte bytes[]= snapshotDataOrConflict.getData().getSnapshotContents().readFully();
                                            snapshotsClient.discardAndClose(snapshotDataOrConflict.getData());
                                            // setDBData overwrites the file at
                                            // getDatabasePath("idlebrave") with the raw snapshot
                                            // bytes. It prints and swallows its own errors, so a
                                            // failed write still goes on to the toast and the
                                            // updates below.
                                            setDBData(bytes);
                                            Toast.makeText(SaveDataActivity.this, "下載成功", Toast.LENGTH_LONG).show();

                                            // These statements run against the file just written.
                                            // Every ADVENTURE_MAIN row gets isend 1, SKILL rows
                                            // with learned 2 are set to 0, and row 5 is zeroed so
                                            // a value carried inside the downloaded file cannot
                                            // start the startup copy on the next visit.
                                            SQLiteDatabase db= DbUtil.getDb("idlebrave", SaveDataActivity.this);
                                            db.execSQL("update ADVENTURE_MAIN set isend=1");
                                            db.execSQL("update SKILL set learned=0 where learned=2");
                                            db.execSQL("update OTHER_ATTRIBUTE set value=0 where id=5");
                                            db.close();

                                            // Runs after the update connection is closed, so
                                            // CommonUtil.buildDb sees the adjusted file.
                                            CommonUtil.buildDb(SaveDataActivity.this);

                                            // The activity closes on success, so this slot's
                                            // buttons are never restored here. On an exception,
                                            // the slot row is reloaded.
                                            finish();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            loadSaveData1("savedata01");
                                        }
                                    }
                                });
                                // An open failure only prints. Nothing on this path hides the
                                // progress bar or shows the slot's buttons again.
                                task.addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        System.out.println("fail");
                                        e.printStackTrace();
                                    }
                                });
                            }
                        });
                // The negative button only dismisses the dialog and leaves the slot and its
                // buttons as they were.
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "否",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        });

        // Slot 1 upload runs without confirmation. The button is visible only while the slot shows
        // as blank, because loadSaveData1 hides it for a filled slot.
        Button ulBt = (Button) findViewById(R.id.uploadbt1);
        ulBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.data1pb).setVisibility(View.VISIBLE);
                findViewById(R.id.uploadbt1).setVisibility(View.GONE);
                findViewById(R.id.downloadbt1).setVisibility(View.GONE);
                findViewById(R.id.deletebt1).setVisibility(View.GONE);

                // The snapshot is opened for writing. Its existing contents are never read, only
                // replaced below.
                Task<SnapshotsClient.DataOrConflict<Snapshot>> task = snapshotsClient.open(snapshotName1, true);
                task.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> snapshotDataOrConflict) {
                        //获取到snapshot数据
                        System.out.println("\n*************************************\n" + snapshotDataOrConflict.getData().getMetadata().getDescription() + "\n********************************************************");
                        try {
                            // Builds the text that loadSaveData1 parses back: the first ATTRIBUTE
                            // row's column 0, then " LV" and column 2, then a label picked by
                            // column 1, then the play time. For example, "Hero", level 12, code 2
                            // and a completephase sum of 30 give "Hero LV12獵人 總遊戲時間:150分鐘".
                            String description= "";
                            SQLiteDatabase db= DbUtil.getDb("idlebrave", SaveDataActivity.this);
                            Cursor c= db.rawQuery("select * from ATTRIBUTE", null);
                            // With no ATTRIBUTE row, the description starts with the time text and
                            // has no " LV". The loader cannot split that, so the slot would show
                            // as blank even after a successful upload.
                            if(c.getCount()!=0){
                                c.moveToFirst();
                                description= c.getString(0)+" LV"+c.getInt(2);
                                // Codes 1 to 4 each append a label. Any other code appends
                                // nothing, leaving the level digits directly in front of the time
                                // text.
                                switch(c.getInt(1)){
                                    case 1: description+="劍士"; break;
                                    case 2: description+="獵人"; break;
                                    case 3: description+="法師"; break;
                                    case 4: description+="祭司"; break;
                                }
                            }
                            c.close();

                            // An aggregate without GROUP BY returns exactly one row even for an
                            // empty table, so this branch is always taken.
                            c= db.rawQuery("select sum(completephase) from ADVENTURE_MAIN", null);
                            if(c.getCount()!=0){
                                c.moveToFirst();
                                // Each unit of completephase counts as 5 minutes, so a sum of 30
                                // shows as 150. The leading space is what the loader later splits
                                // on to separate the level from the time.
                                description+= " 總遊戲時間:"+c.getInt(0)*5+"分鐘";
                            }
                            c.close();
                            db.close();

                            // The whole local database file becomes the snapshot contents. It is
                            // read after the connection above is closed.
                            byte bytes[]= getDBData();
                            snapshotDataOrConflict.getData().getSnapshotContents().writeBytes(bytes);

                            // Commit the operation
                            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                                    .setDescription(description)
                                    .build();

                            // The slot is redrawn only after the commit succeeds. The redraw hides
                            // the progress bar and shows download and delete for the now-filled
                            // slot.
                            snapshotsClient.commitAndClose(snapshotDataOrConflict.getData(), metadataChange)
                                    .addOnSuccessListener(new OnSuccessListener<SnapshotMetadata>() {
                                        @Override
                                        public void onSuccess(SnapshotMetadata snapshotMetadata) {
                                            loadSaveData1("savedata01");
                                        }
                                    });
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        System.out.println("fail");
                        e.printStackTrace();
                    }
                });
            }
        });

        // Slot 1 delete confirms first, then opens the slot only to get the metadata that delete
        // takes.
        Button deleteBt = (Button) findViewById(R.id.deletebt1);
        deleteBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog alertDialog = new AlertDialog.Builder(SaveDataActivity.this).create();
                alertDialog.setTitle("刪除這個存檔?");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "是",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                findViewById(R.id.data1pb).setVisibility(View.VISIBLE);
                                findViewById(R.id.uploadbt1).setVisibility(View.GONE);
                                findViewById(R.id.downloadbt1).setVisibility(View.GONE);
                                findViewById(R.id.deletebt1).setVisibility(View.GONE);

                                // The contents of this opened snapshot are never read or written.
                                // Only its metadata is used.
                                Task<SnapshotsClient.DataOrConflict<Snapshot>> task = snapshotsClient.open(snapshotName1, true);

                                task.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                                    @Override
                                    public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> snapshotDataOrConflict) {
                                        //获取到snapshot数据
                                        System.out.println("\n*************************************\n" + snapshotDataOrConflict.getData().getMetadata().getDescription() + "\n********************************************************");
                                        // After a successful delete, loadSaveData1 reopens the
                                        // same name with create-if-missing set, so the slot is
                                        // drawn from whatever snapshot that open returns.
                                        snapshotsClient.delete(snapshotDataOrConflict.getData().getMetadata())
                                                .addOnSuccessListener(new OnSuccessListener<String>() {
                                                    @Override
                                                    public void onSuccess(String s2) {
                                                        loadSaveData1("savedata01");
                                                    }
                                                });
                                    }
                                });
                                task.addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        System.out.println("fail");
                                        e.printStackTrace();
                                    }
                                });
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "否",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        });

        // Slot 2 download follows the same steps as slot 1, against savedata02 and the data2
        // views.
        Button dlBt2 = (Button) findViewById(R.id.downloadbt2);
        dlBt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog alertDialog = new AlertDialog.Builder(SaveDataActivity.this).create();
                alertDialog.setTitle("從雲端下載這個存檔?");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "是",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                findViewById(R.id.data2pb).setVisibility(View.VISIBLE);
                                findViewById(R.id.uploadbt2).setVisibility(View.GONE);
                                findViewById(R.id.downloadbt2).setVisibility(View.GONE);
                                findViewById(R.id.deletebt2).setVisibility(View.GONE);

                                // Uses snapshotName2, so the slot read here matches the slot that
                                // loadSaveData2 draws.
                                Task<SnapshotsClient.DataOrConflict<Snapshot>> task= snapshotsClient.open(snapshotName2, true);

                                task.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                                    @Override
                                    public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> snapshotDataOrConflict) {
                                        //获取到snapshot数据
                                        System.out.println("\n*************************************\n"+snapshotDataOrConflict.getData().getMetadata().getDescription()+"\n********************************************************");

                                        try {
                                            // Discarded before the file write, so the cloud copy
                                            // in slot 2 stays unchanged.
                                            byte bytes[]= snapshotDataOrConflict.getData().getSnapshotContents().readFully();
                                            snapshotsClient.discardAndClose(snapshotDataOrConflict.getData());
                                            setDBData(bytes);
                                            Toast.makeText(SaveDataActivity.this, "下載成功", Toast.LENGTH_LONG).show();

                                            SQLiteDatabase db= DbUtil.getDb("idlebrave", SaveDataActivity.this);
                                            // Same post-download adjustments as slot 1, including
                                            // zeroing row 5 so the startup copy does not run on
                                            // the next visit.
                                            db.execSQL("update ADVENTURE_MAIN set isend=1");
                                            db.execSQL("update SKILL set learned=0 where learned=2");
                                            db.execSQL("update OTHER_ATTRIBUTE set value=0 where id=5");
                                            db.close();

                                            CommonUtil.buildDb(SaveDataActivity.this);

                                            finish();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // On an exception in the try block, the slot 2 row is
                                            // reloaded so its progress bar is hidden and its
                                            // buttons return.
                                            loadSaveData2("savedata02");
                                        }
                                    }
                                });
                                task.addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        System.out.println("fail");
                                        e.printStackTrace();
                                    }
                                });
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "否",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        });

        // Slot 2 upload builds the same description format as slot 1 and writes the whole database
        // file into savedata02.
        Button ulBt2 = (Button) findViewById(R.id.uploadbt2);
        ulBt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.data2pb).setVisibility(View.VISIBLE);
                findViewById(R.id.uploadbt2).setVisibility(View.GONE);
                findViewById(R.id.downloadbt2).setVisibility(View.GONE);
                findViewById(R.id.deletebt2).setVisibility(View.GONE);

                // No confirmation is asked for. The button is only visible while slot 2 shows as
                // blank.
                Task<SnapshotsClient.DataOrConflict<Snapshot>> task= snapshotsClient.open(snapshotName2, true);
                task.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> snapshotDataOrConflict) {
                        //获取到snapshot数据
                        System.out.println("\n*************************************\n"+snapshotDataOrConflict.getData().getMetadata().getDescription()+"\n********************************************************");
                        try {
                            String description= "";
                            SQLiteDatabase db= DbUtil.getDb("idlebrave", SaveDataActivity.this);
                            // The first ATTRIBUTE row supplies name, label code and level for the
                            // description, as in slot 1.
                            Cursor c= db.rawQuery("select * from ATTRIBUTE", null);
                            if(c.getCount()!=0){
                                c.moveToFirst();
                                description= c.getString(0)+" LV"+c.getInt(2);
                                switch(c.getInt(1)){
                                    case 1: description+="劍士"; break;
                                    case 2: description+="獵人"; break;
                                    case 3: description+="法師"; break;
                                    case 4: description+="祭司"; break;
                                }
                            }
                            c.close();

                            c= db.rawQuery("select sum(completephase) from ADVENTURE_MAIN", null);
                            if(c.getCount()!=0){
                                c.moveToFirst();
                                description+= " 總遊戲時間:"+c.getInt(0)*5+"分鐘";
                            }
                            c.close();
                            db.close();

                            byte bytes[]= getDBData();
                            snapshotDataOrConflict.getData().getSnapshotContents().writeBytes(bytes);

                            // Commit the operation
                            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                                    .setDescription(description)
                                    .build();

                            // The data2 row is redrawn only after the commit succeeds, showing
                            // download and delete.
                            snapshotsClient.commitAndClose(snapshotDataOrConflict.getData(), metadataChange)
                                    .addOnSuccessListener(new OnSuccessListener<SnapshotMetadata>() {
                                        @Override
                                        public void onSuccess(SnapshotMetadata snapshotMetadata) {
                                            loadSaveData2("savedata02");
                                        }
                                    });
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        System.out.println("fail");
                        e.printStackTrace();
                    }
                });
            }
        });

        // Slot 2 delete confirms first, then opens savedata02 only to get the metadata needed for
        // the delete call.
        Button deleteBt2 = (Button) findViewById(R.id.deletebt2);
        deleteBt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog alertDialog = new AlertDialog.Builder(SaveDataActivity.this).create();
                alertDialog.setTitle("刪除這個存檔?");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "是",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                findViewById(R.id.data2pb).setVisibility(View.VISIBLE);
                                findViewById(R.id.uploadbt2).setVisibility(View.GONE);
                                findViewById(R.id.downloadbt2).setVisibility(View.GONE);
                                findViewById(R.id.deletebt2).setVisibility(View.GONE);

                                Task<SnapshotsClient.DataOrConflict<Snapshot>> task= snapshotsClient.open(snapshotName2, true);

                                task.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                                    @Override
                                    public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> snapshotDataOrConflict) {
                                        //获取到snapshot数据
                                        System.out.println("\n*************************************\n"+snapshotDataOrConflict.getData().getMetadata().getDescription()+"\n********************************************************");
                                        // After a successful delete, loadSaveData2 reopens the
                                        // name with create-if-missing set and draws slot 2 from
                                        // that open.
                                        snapshotsClient.delete(snapshotDataOrConflict.getData().getMetadata())
                                                .addOnSuccessListener(new OnSuccessListener<String>() {
                                                    @Override
                                                    public void onSuccess(String s2) {
                                                        loadSaveData2("savedata02");
                                                    }
                                                });
                                    }
                                });
                                task.addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        System.out.println("fail");
                                        e.printStackTrace();
                                    }
                                });
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "否",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        });


        // Slot 3 download follows the same steps as slot 1, against savedata03 and the data3
        // views.
        Button dlBt3 = (Button) findViewById(R.id.downloadbt3);
        dlBt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog alertDialog = new AlertDialog.Builder(SaveDataActivity.this).create();
                alertDialog.setTitle("從雲端下載這個存檔?");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "是",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                findViewById(R.id.data3pb).setVisibility(View.VISIBLE);
                                findViewById(R.id.uploadbt3).setVisibility(View.GONE);
                                findViewById(R.id.downloadbt3).setVisibility(View.GONE);
                                findViewById(R.id.deletebt3).setVisibility(View.GONE);

                                // Uses snapshotName3. An exception in the try block reloads slot 3
                                // through loadSaveData3.
                                Task<SnapshotsClient.DataOrConflict<Snapshot>> task= snapshotsClient.open(snapshotName3, true);

                                task.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                                    @Override
                                    public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> snapshotDataOrConflict) {
                                        //获取到snapshot数据
                                        System.out.println("\n*************************************\n"+snapshotDataOrConflict.getData().getMetadata().getDescription()+"\n********************************************************");

                                        try {
                                            byte bytes[]= snapshotDataOrConflict.getData().getSnapshotContents().readFully();
                                            snapshotsClient.discardAndClose(snapshotDataOrConflict.getData());
                                            setDBData(bytes);
                                            Toast.makeText(SaveDataActivity.this, "下載成功", Toast.LENGTH_LONG).show();

                                            SQLiteDatabase db= DbUtil.getDb("idlebrave", SaveDataActivity.this);
                                            // Same post-download adjustments as the other slots,
                                            // all run before buildDb and finish.
                                            db.execSQL("update ADVENTURE_MAIN set isend=1");
                                            db.execSQL("update SKILL set learned=0 where learned=2");
                                            db.execSQL("update OTHER_ATTRIBUTE set value=0 where id=5");
                                            db.close();

                                            CommonUtil.buildDb(SaveDataActivity.this);

                                            finish();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            loadSaveData3("savedata03");
                                        }
                                    }
                                });
                                task.addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        System.out.println("fail");
                                        e.printStackTrace();
                                    }
                                });
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "否",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        });

        // Slot 3 upload builds the same description format and writes the whole database file into
        // savedata03.
        Button ulBt3 = (Button) findViewById(R.id.uploadbt3);
        ulBt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.data3pb).setVisibility(View.VISIBLE);
                findViewById(R.id.uploadbt3).setVisibility(View.GONE);
                findViewById(R.id.downloadbt3).setVisibility(View.GONE);
                findViewById(R.id.deletebt3).setVisibility(View.GONE);

                // Only reachable while slot 3 shows as blank, because loadSaveData3 hides this
                // button for a filled slot.
                Task<SnapshotsClient.DataOrConflict<Snapshot>> task = snapshotsClient.open(snapshotName3, true);
                task.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> snapshotDataOrConflict) {
                        //获取到snapshot数据
                        System.out.println("\n*************************************\n" + snapshotDataOrConflict.getData().getMetadata().getDescription() + "\n********************************************************");
                        try {
                            String description= "";
                            SQLiteDatabase db= DbUtil.getDb("idlebrave", SaveDataActivity.this);
                            Cursor c= db.rawQuery("select * from ATTRIBUTE", null);
                            if(c.getCount()!=0){
                                c.moveToFirst();
                                description= c.getString(0)+" LV"+c.getInt(2);
                                switch(c.getInt(1)) {
                                    case 1: description+="劍士"; break;
                                    case 2: description+="獵人"; break;
                                    case 3: description+="法師"; break;
                                    case 4: description+="祭司"; break;
                                }
                            }
                            c.close();

                            c= db.rawQuery("select sum(completephase) from ADVENTURE_MAIN", null);
                            if(c.getCount()!=0){
                                c.moveToFirst();
                                // Same 5-minutes-per-unit conversion as the other upload paths, so
                                // the loaders parse all three slots alike.
                                description+= " 總遊戲時間:"+c.getInt(0)*5+"分鐘";
                            }
                            c.close();
                            db.close();

                            byte bytes[]= getDBData();
                            snapshotDataOrConflict.getData().getSnapshotContents().writeBytes(bytes);

                            // Commit the operation
                            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                                    .setDescription(description)
                                    .build();

                            // The data3 row is redrawn only after the commit succeeds.
                            snapshotsClient.commitAndClose(snapshotDataOrConflict.getData(), metadataChange)
                                    .addOnSuccessListener(new OnSuccessListener<SnapshotMetadata>() {
                                        @Override
                                        public void onSuccess(SnapshotMetadata snapshotMetadata) {
                                            loadSaveData3("savedata03");
                                        }
                                    });
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        System.out.println("fail");
                        e.printStackTrace();
                    }
                });
            }
        });

        // Slot 3 delete confirms first, then opens savedata03 only to get the metadata that delete
        // takes.
        Button deleteBt3 = (Button) findViewById(R.id.deletebt3);
        deleteBt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog alertDialog = new AlertDialog.Builder(SaveDataActivity.this).create();
                alertDialog.setTitle("刪除這個存檔?");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "是",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                findViewById(R.id.data3pb).setVisibility(View.VISIBLE);
                                findViewById(R.id.uploadbt3).setVisibility(View.GONE);
                                findViewById(R.id.downloadbt3).setVisibility(View.GONE);
                                findViewById(R.id.deletebt3).setVisibility(View.GONE);

                                Task<SnapshotsClient.DataOrConflict<Snapshot>> task= snapshotsClient.open(snapshotName3, true);

                                task.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                                    @Override
                                    public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> snapshotDataOrConflict) {
                                        //获取到snapshot数据
                                        System.out.println("\n*************************************\n"+snapshotDataOrConflict.getData().getMetadata().getDescription()+"\n********************************************************");
                                        // After a successful delete, loadSaveData3 redraws slot 3
                                        // from a fresh open of the same name.
                                        snapshotsClient.delete(snapshotDataOrConflict.getData().getMetadata())
                                                .addOnSuccessListener(new OnSuccessListener<String>() {
                                                    @Override
                                                    public void onSuccess(String s3) {
                                                        loadSaveData3("savedata03");
                                                    }
                                                });
                                    }
                                });
                                task.addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        System.out.println("fail");
                                        e.printStackTrace();
                                    }
                                });
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "否",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        });
    }

    /**
     * Replaces the database file's contents with the given bytes through a plain file stream,
     * bypassing SQLite. Errors are printed and not rethrown, so callers cannot tell whether the
     * write happened.
     */
    private void setDBData(byte[] data){
        try {
            String dbPath = getDatabasePath("idlebrave").getAbsolutePath();
            // A FileOutputStream opened without the append flag truncates the existing file, so
            // the result holds exactly the given bytes.
            FileOutputStream fos = new FileOutputStream(dbPath);
            fos.write(data);
            fos.close();
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Reads the whole database file into one array sized from the file length. It returns null
     * only when the file cannot be opened or measured. A read error partway through still returns
     * the array, with its unread tail left as zeros.
     */
    private byte[] getDBData(){
        try{
            File dbFile = getDatabasePath("idlebrave");
            InputStream is = new FileInputStream(dbFile);
            // The long length is cast to int, so the size is only correct while the file stays
            // below Integer.MAX_VALUE bytes.
            byte[] data = new byte[(int) dbFile.length()];
            try{
                int offset = 0;
                // read can return fewer bytes than requested, so the loop moves offset forward
                // until the array is full. A negative count means end of file and stops early,
                // leaving the remaining bytes zero.
                while (offset < data.length) {
                    int readBytes = is.read(data, offset, data.length - offset);
                    if (readBytes < 0)
                        break;
                    offset += readBytes;
                }
                is.close();
            }
            catch (Exception e){}

            // The inner catch has already swallowed any read error, so the array is returned
            // whether or not every byte was filled.
            return data;
        }
        catch (Exception e){
            // Reached when opening the file fails. Upload callers then pass null to writeBytes.
            return null;
        }
    }

    /**
     * Opens the named snapshot and draws slot 1 from its description. A parsable description shows
     * name, level and time with the download and delete buttons; a null or unparsable one shows
     * the blank text with only the upload button. Both outcomes hide the progress bar.
     */
    public void loadSaveData1(String filename) {
        Task<SnapshotsClient.DataOrConflict<Snapshot>> task= snapshotsClient.open(filename, true);

        task.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
            @Override
            public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> snapshotDataOrConflict) {
                // On a conflict, the conflict's getSnapshot version is kept and this same listener
                // is attached to the resolve task. The resolved result therefore comes back
                // through onSuccess and goes through these checks again. The early return skips
                // the discard below, which runs on that second pass instead.
                if(snapshotDataOrConflict.isConflict()) {
                    SnapshotsClient.SnapshotConflict conflict= snapshotDataOrConflict.getConflict();
                    snapshotsClient.resolveConflict(conflict.getConflictId(), conflict.getSnapshot()).addOnSuccessListener(this);
                    return;
                }
                // A null description is treated the same as an empty slot.
                if(snapshotDataOrConflict.getData().getMetadata().getDescription()!=null) {
                    try {
                        //获取到snapshot数据
                        String desc= snapshotDataOrConflict.getData().getMetadata().getDescription();
                        // Splits the upload format. For example, "Hero LV12獵人 總遊戲時間:150分鐘" splits
                        // on " LV" into "Hero" and "12獵人 總遊戲時間:150分鐘". That second part splits on
                        // spaces into "12獵人", shown as "LV12獵人", and the time text.
                        String name= desc.split(" LV")[0];
                        // A description with no " LV", or with no space after the level, throws
                        // ArrayIndexOutOfBoundsException here. The catch below turns that into a
                        // blank slot.
                        String lv= "LV"+desc.split(" LV")[1].split(" ")[0];
                        String time= desc.split(" LV")[1].split(" ")[1];
                        // The slot number is placed after blank lines, matching the text used for
                        // a blank slot, so the slot label keeps the same position in both states.
                        time+= "\n\n\n(save data 1)";
                        ((TextView) findViewById(R.id.name1)).setText(name);
                        ((TextView) findViewById(R.id.info1)).setText(lv);
                        ((TextView) findViewById(R.id.time1)).setText(time);
                        // A filled slot can be downloaded or deleted but not uploaded to.
                        // Replacing it takes a delete first.
                        findViewById(R.id.data1pb).setVisibility(View.GONE);
                        findViewById(R.id.uploadbt1).setVisibility(View.GONE);
                        findViewById(R.id.downloadbt1).setVisibility(View.VISIBLE);
                        findViewById(R.id.deletebt1).setVisibility(View.VISIBLE);
                    }
                    catch(Exception e){
                        // When parsing fails, shows the same blank state as a null description, so
                        // the slot stays usable for upload.
                        e.printStackTrace();

                        ((TextView) findViewById(R.id.name1)).setText("空白");
                        ((TextView) findViewById(R.id.info1)).setText("");
                        ((TextView) findViewById(R.id.time1)).setText("\n\n\n(save data 1)");
                        findViewById(R.id.data1pb).setVisibility(View.GONE);
                        findViewById(R.id.uploadbt1).setVisibility(View.VISIBLE);
                        findViewById(R.id.downloadbt1).setVisibility(View.GONE);
                        findViewById(R.id.deletebt1).setVisibility(View.GONE);
                    }
                }
                else{
                    ((TextView) findViewById(R.id.name1)).setText("空白");
                    ((TextView) findViewById(R.id.info1)).setText("");
                    ((TextView) findViewById(R.id.time1)).setText("\n\n\n(save data 1)");
                    findViewById(R.id.data1pb).setVisibility(View.GONE);
                    findViewById(R.id.uploadbt1).setVisibility(View.VISIBLE);
                    findViewById(R.id.downloadbt1).setVisibility(View.GONE);
                    findViewById(R.id.deletebt1).setVisibility(View.GONE);
                }

                System.out.println("*****************************************");
                System.out.println("*****************************************");
                System.out.println("*****************************************");
                System.out.println("*****************************************");
                System.out.println("\n*************************************\ndescription="+snapshotDataOrConflict.getData().getMetadata().getDescription()+"\n********************************************************");
                // Releases the opened snapshot without committing, so drawing a slot never changes
                // it in the cloud.
                snapshotsClient.discardAndClose(snapshotDataOrConflict.getData());
            }
        });
        // An open failure only prints. The slot keeps whatever its views last showed, including a
        // visible progress bar.
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                System.out.println("fail");
                e.printStackTrace();
            }
        });
    }

    /**
     * Same steps as loadSaveData1, for the data2 views, with "(save data 2)" appended to the time
     * text.
     */
    public void loadSaveData2(String filename) {
        Task<SnapshotsClient.DataOrConflict<Snapshot>> task= snapshotsClient.open(filename, true);

        task.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
            @Override
            public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> snapshotDataOrConflict) {
                // Conflicts are resolved to the getSnapshot version and re-enter this listener, as
                // in loadSaveData1.
                if(snapshotDataOrConflict.isConflict()) {
                    SnapshotsClient.SnapshotConflict conflict= snapshotDataOrConflict.getConflict();
                    snapshotsClient.resolveConflict(conflict.getConflictId(), conflict.getSnapshot()).addOnSuccessListener(this);
                    return;
                }
                // A null description leads to the blank state with only the upload button visible.
                if(snapshotDataOrConflict.getData().getMetadata().getDescription()!=null) {
                    try {
                        //获取到snapshot数据
                        String desc= snapshotDataOrConflict.getData().getMetadata().getDescription();
                        // Parses the same "name LVlevel+label time" layout that the upload paths
                        // write.
                        String name= desc.split(" LV")[0];
                        String lv= "LV"+desc.split(" LV")[1].split(" ")[0];
                        String time= desc.split(" LV")[1].split(" ")[1];
                        time+= "\n\n\n(save data 2)";
                        ((TextView) findViewById(R.id.name2)).setText(name);
                        ((TextView) findViewById(R.id.info2)).setText(lv);
                        ((TextView) findViewById(R.id.time2)).setText(time);
                        // Filled state: progress bar and upload button hidden, download and delete
                        // shown.
                        findViewById(R.id.data2pb).setVisibility(View.GONE);
                        findViewById(R.id.uploadbt2).setVisibility(View.GONE);
                        findViewById(R.id.downloadbt2).setVisibility(View.VISIBLE);
                        findViewById(R.id.deletebt2).setVisibility(View.VISIBLE);
                    }
                    catch(Exception e){
                        e.printStackTrace();

                        ((TextView) findViewById(R.id.name2)).setText("空白");
                        ((TextView) findViewById(R.id.info2)).setText("");
                        ((TextView) findViewById(R.id.time2)).setText("\n\n\n(save data 2)");
                        // The catch's fallback hides the progress bar, the same as the
                        // null-description branch.
                        findViewById(R.id.data2pb).setVisibility(View.GONE);
                        findViewById(R.id.uploadbt2).setVisibility(View.VISIBLE);
                        findViewById(R.id.downloadbt2).setVisibility(View.GONE);
                        findViewById(R.id.deletebt2).setVisibility(View.GONE);
                    }
                }
                else{
                    ((TextView) findViewById(R.id.name2)).setText("空白");
                    ((TextView) findViewById(R.id.info2)).setText("");
                    ((TextView) findViewById(R.id.time2)).setText("\n\n\n(save data 2)");
                    findViewById(R.id.data2pb).setVisibility(View.GONE);
                    findViewById(R.id.uploadbt2).setVisibility(View.VISIBLE);
                    findViewById(R.id.downloadbt2).setVisibility(View.GONE);
                    findViewById(R.id.deletebt2).setVisibility(View.GONE);
                }

                System.out.println("*****************************************");
                System.out.println("*****************************************");
                System.out.println("*****************************************");
                System.out.println("*****************************************");
                System.out.println("\n*************************************\n"+snapshotDataOrConflict.getData().getMetadata().getDescription()+"\n********************************************************");
                // Discards without committing, on every path except the early conflict return.
                snapshotsClient.discardAndClose(snapshotDataOrConflict.getData());
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                System.out.println("fail");
                e.printStackTrace();
            }
        });
    }

    /**
     * Same steps as loadSaveData1, for the data3 views, with "(save data 3)" appended to the time
     * text.
     */
    public void loadSaveData3(String filename) {
        Task<SnapshotsClient.DataOrConflict<Snapshot>> task= snapshotsClient.open(filename, true);

        task.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
            @Override
            public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> snapshotDataOrConflict) {
                // Conflict handling matches the other loaders: resolve, then re-enter through this
                // same listener.
                if(snapshotDataOrConflict.isConflict()) {
                    SnapshotsClient.SnapshotConflict conflict= snapshotDataOrConflict.getConflict();
                    snapshotsClient.resolveConflict(conflict.getConflictId(), conflict.getSnapshot()).addOnSuccessListener(this);
                    return;
                }
                if(snapshotDataOrConflict.getData().getMetadata().getDescription()!=null) {
                    try {
                        //获取到snapshot数据
                        String desc= snapshotDataOrConflict.getData().getMetadata().getDescription();
                        // Any description not in the upload layout falls through to the blank
                        // state in the catch.
                        String name= desc.split(" LV")[0];
                        String lv= "LV"+desc.split(" LV")[1].split(" ")[0];
                        String time= desc.split(" LV")[1].split(" ")[1];
                        time+= "\n\n\n(save data 3)";
                        ((TextView) findViewById(R.id.name3)).setText(name);
                        ((TextView) findViewById(R.id.info3)).setText(lv);
                        ((TextView) findViewById(R.id.time3)).setText(time);
                        findViewById(R.id.data3pb).setVisibility(View.GONE);
                        findViewById(R.id.uploadbt3).setVisibility(View.GONE);
                        findViewById(R.id.downloadbt3).setVisibility(View.VISIBLE);
                        findViewById(R.id.deletebt3).setVisibility(View.VISIBLE);
                    }
                    catch(Exception e){
                        e.printStackTrace();

                        ((TextView) findViewById(R.id.name3)).setText("空白");
                        ((TextView) findViewById(R.id.info3)).setText("");
                        ((TextView) findViewById(R.id.time3)).setText("\n\n\n(save data 3)");
                        // The upload button is shown again so a blank or unreadable slot can be
                        // written over.
                        findViewById(R.id.data3pb).setVisibility(View.GONE);
                        findViewById(R.id.uploadbt3).setVisibility(View.VISIBLE);
                        findViewById(R.id.downloadbt3).setVisibility(View.GONE);
                        findViewById(R.id.deletebt3).setVisibility(View.GONE);
                    }
                }
                else{
                    ((TextView) findViewById(R.id.name3)).setText("空白");
                    ((TextView) findViewById(R.id.info3)).setText("");
                    ((TextView) findViewById(R.id.time3)).setText("\n\n\n(save data 3)");
                    findViewById(R.id.data3pb).setVisibility(View.GONE);
                    findViewById(R.id.uploadbt3).setVisibility(View.VISIBLE);
                    findViewById(R.id.downloadbt3).setVisibility(View.GONE);
                    findViewById(R.id.deletebt3).setVisibility(View.GONE);
                }

                System.out.println("*****************************************");
                System.out.println("*****************************************");
                System.out.println("*****************************************");
                System.out.println("*****************************************");
                System.out.println("\n*************************************\n"+snapshotDataOrConflict.getData().getMetadata().getDescription()+"\n********************************************************");
                // Releases the snapshot unchanged once the views are set.
                snapshotsClient.discardAndClose(snapshotDataOrConflict.getData());
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                System.out.println("fail");
                e.printStackTrace();
            }
        });
    }

    /**
     * Starts the three slot loads together. Each finishes on its own, so the rows can update in
     * any order.
     */
    public void loadSaveDataList(){
        // The literal names here must stay equal to snapshotName1 through snapshotName3.
        loadSaveData1("savedata01");
        loadSaveData2("savedata02");
        loadSaveData3("savedata03");
    }
}
