/*
 * Runs the title screen of an idle RPG. The screen is a hub: it routes the player to the game or
 * to character creation, manages Google sign-in and achievements, backs up and restores the local
 * "idlebrave" SQLite database through cloud saved-game snapshots, and offers reset, export/import,
 * sound and rename actions. Most flows are started from onClick, and results come back through
 * onActivityResult with the request codes declared below. Nearly every helper opens the database
 * with DbUtil.getDb, runs a query, and closes it again, so no connection is shared between
 * methods. Cloud save uploads run on an AsyncTask because they block on await(), while downloads
 * use a result callback.
 */
package org.solvotro.idlebrave;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.ipaulpro.afilechooser.FileChooserActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * The activity is its own click listener for every button and its own connection callback for the
 * GoogleApiClient, so onClick, onConnected and onConnectionFailed all dispatch on view ids or
 * state flags held in this class.
 */
public class TitleActivity extends Activity implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Short press sound; the erase and setting handlers release and recreate it on each use, and
     * onDestroy releases whatever instance remains.
     */
    MediaPlayer buttonMp;
    MediaPlayer startMp;

    /**
     * Request codes that onActivityResult uses to tell apart the account picker, the snapshot
     * chooser and the achievements screen; 2 (file import) and 1 (Q&A) are passed as bare literals
     * in onClick.
     */
    private static final int REQUEST_CODE_EMAIL = 4;
    private static final int RC_SELECT_SNAPSHOT = 9002;
    private static final int RC_ACHIEVEMENT_UI = 9003;
    /**
     * Shared by the newer GoogleSignInClient flow in startSignInIntent and the legacy resolution
     * in onConnectionFailed, so both kinds of sign-in result arrive in the same branch of
     * onActivityResult.
     */
    private static int RC_SIGN_IN = 9001;
    /**
     * Built in onCreate, connected in onStart and disconnected in onStop; it stays null when
     * onCreate finishes early, which is why the lifecycle methods null-check it.
     */
    GoogleApiClient mGoogleApiClient;

    /**
     * Copy of the stored sound setting, loaded in onCreate and flipped by the sound button; it
     * gates the start and press sounds.
     */
    boolean sndOn = true;
    /**
     * Set while a connection-failure resolution is in progress, so repeated onConnectionFailed
     * calls do not start a second resolution UI.
     */
    private boolean mResolvingConnectionFailure = false;
    /**
     * True only until the first connection failure is handled, so the automatic sign-in prompt
     * appears at most once per activity instance.
     */
    private boolean mAutoStartSignInflow = true;
    private boolean mSignInClicked = false;
    /**
     * Overwritten in onActivityResult with the unique name of a picked snapshot, or with a random
     * name when the chooser asks for a new save.
     */
    private String mCurrentSaveName = "snapshotTemp";


    // Progress dialog shown while pushing or pulling saved games.
    private ProgressDialog mProgressDialog;
    /**
     * Request code for the chooser opened by showSavedGamesUI; onActivityResult has no dedicated
     * branch for it, so only the generic snapshot-extras handling applies.
     */
    private static final int RC_SAVED_GAMES = 9009;
    public static final String TAG = "SavedGames";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title);
        // When this activity is not the root of its task, a task already exists behind it, so it
        // finishes at once instead of stacking a second title screen; returning here skips all
        // setup, leaving the client and media players null.
        if(!isTaskRoot()){
            System.out.println("not task root");
            finish();
            return;
        }else{
            System.out.println("task root");
        }

        findViewById(R.id.sign_in_button).setOnClickListener(this);
        findViewById(R.id.sign_out_button).setOnClickListener(this);

        findViewById(R.id.loadbt).setOnClickListener(this);
        findViewById(R.id.savebt).setOnClickListener(this);
        findViewById(R.id.achievementbt).setOnClickListener(this);
        findViewById(R.id.viewachievementbt).setOnClickListener(this);
        findViewById(R.id.gearbt).setOnClickListener(this);
        findViewById(R.id.changenamebt).setOnClickListener(this);

        findViewById(R.id.sndbt).setOnClickListener(this);


        // The client asks for the legacy profile, games and app-folder scopes, and is also stored
        // on the application object so other screens can reach the same connection.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Plus.API)
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .addApi(Games.API)
                    .addScope(Games.SCOPE_GAMES)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .build();
        ExtendedApplication.getInstance().setClient(mGoogleApiClient);
        // Cancels notification id 1, so a notification still showing when the title screen opens
        // is removed.
        NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(1);


        // Opens the asset database once, then writes -1 as its stored schema version so it no
        // longer matches the helper's version 1 on the next open; the handles are closed before
        // CommonUtil.buildDb runs.
        DbAssetInterface dbAssetInterface = new DbAssetInterface(this, "idlebrave_asset", 1);
        dbAssetInterface.setForcedUpgradeVersion(1);
        SQLiteDatabase db = dbAssetInterface.getWritableDatabase();
        db.setVersion(-1);
        db.close();
        dbAssetInterface.close();
        CommonUtil.buildDb(this);




        Button startgamebt = (Button) findViewById(R.id.startgamebt);
        startgamebt.setBackgroundResource(R.drawable.imgbuttonstyle);
        startgamebt.setOnClickListener(this);

        Button erasebt = (Button) findViewById(R.id.erasebt);
        erasebt.setBackgroundResource(R.drawable.imgbuttonstyle);
        erasebt.setOnClickListener(this);

        Button settingbt = (Button) findViewById(R.id.settingbt);
        settingbt.setBackgroundResource(R.drawable.imgbuttonstyle);
        settingbt.setOnClickListener(this);

        Button qabt = (Button) findViewById(R.id.qabt);
        qabt.setBackgroundResource(R.drawable.imgbuttonstyle);
        qabt.setOnClickListener(this);


        // Positions are fractions of the screen as left, top, width and height; for example 0.25,
        // 0.68, 0.50, 0.08 centres the start button at half the screen width, with its top at 68%
        // of the screen height.
        UIUtil.setViewBounds(this, R.id.startgamebt, 0.25, 0.68, 0.50, 0.08);
        UIUtil.setViewBounds(this, R.id.versiontext, 0, 0.65, 1, 0.2);
        UIUtil.setViewBounds(this, R.id.gearbt, 0.05, 0.75, 0.16, 0.09);
        UIUtil.setViewBounds(this, R.id.erasebt, 0.05, 0.88, 0.30, 0.06);
        UIUtil.setViewBounds(this, R.id.settingbt, 0.65, 0.80, 0.30, 0.06);
        UIUtil.setViewBounds(this, R.id.qabt, 0.05, 0.80, 0.30, 0.06);

        UIUtil.setViewBounds(this, R.id.titletext, 0, 0.20, 1, 0.2);
        UIUtil.setViewBounds(this, R.id.titleimage, 0.1, 0.20, 0.8, 0.2);
        UIUtil.setViewBounds(this, R.id.updatescroll, 0.18, 0.42, 0.64, 0.2);
        UIUtil.setViewSize_Linear(this, R.id.updaterl, 0.64, 0.2);
        UIUtil.setViewSize_Linear(this, R.id.loadbt, 0.16, 0.09);
        UIUtil.setViewSize_Linear(this, R.id.viewachievementbt, 0.16, 0.09);
        ((ImageButton) findViewById(R.id.loadbt)).setImageResource(R.drawable.title_floppy);
        ((ImageButton) findViewById(R.id.viewachievementbt)).setImageResource(R.drawable.title_badge);

        UIUtil.setViewBounds(this, R.id.background_title, 0, 0, 1, 1);
        UIUtil.setViewBounds(this, R.id.playbt, 0.57, 0.88, 0.12, 0.0675);
        UIUtil.setViewBounds(this, R.id.fbbt, 0.7, 0.88, 0.12, 0.0675);
        UIUtil.setViewBounds(this, R.id.twitchbt, 0.83, 0.88, 0.12, 0.0675);
        findViewById(R.id.playbt).setOnClickListener(this);
        findViewById(R.id.fbbt).setOnClickListener(this);
        findViewById(R.id.twitchbt).setOnClickListener(this);

        // Both players are created up front; the start sound is replayed from this same instance,
        // while the press sound is recreated per click.
        buttonMp = MediaPlayer.create(this, R.raw.pressbt);
        startMp = MediaPlayer.create(this, R.raw.gamestart);

        // Requests account, contact and storage permissions in one batch. The account picker below
        // is launched straight away, without waiting for the permission answer.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        11037);
        // Ask the user to pick a Google account
        try {
            // Filters the picker to Google accounts; its result comes back under
            // REQUEST_CODE_EMAIL. If no activity can handle the intent, the exception is ignored
            // and the screen continues without a picked account.
            Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                    new String[]{"com.google"}, false, null, null, null, null);
            startActivityForResult(intent, REQUEST_CODE_EMAIL);
        } catch (ActivityNotFoundException e) {
        }

        if (!CommonUtil.debugMode) {//非debug版隱藏版本號
            findViewById(R.id.versiontext).setVisibility(View.GONE);
        }

        findViewById(R.id.loginll).setVisibility(View.VISIBLE);

        // Reads the saved sound preference so the icon and sndOn match what the sound button last
        // stored in OTHER_ATTRIBUTE id 19.
        sndOn = CommonUtil.sndOnOff(this);
        if (sndOn) {
            ((ImageButton) findViewById(R.id.sndbt)).setImageResource(R.drawable.sndon);
        } else {
            ((ImageButton) findViewById(R.id.sndbt)).setImageResource(R.drawable.sndoff);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Null-checked because onCreate returns before building the client when the activity is
        // not the task root.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Starts the interactive sign-in, adding the app-folder scope that snapshots need to the
     * default games options; the outcome is handled in onActivityResult under RC_SIGN_IN.
     */
    private void startSignInIntent() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestScopes(
                Drive.SCOPE_APPFOLDER).build();
        GoogleSignInClient signInClient = GoogleSignIn.getClient(this, gso);
        Intent intent = signInClient.getSignInIntent();
        startActivityForResult(intent, RC_SIGN_IN);
    }

    /**
     * Tries to sign in without any UI; the result is only logged, and the account is not stored or
     * applied to the screen.
     */
    private void signInSilently() {
        GoogleSignInOptions signInOption = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
        GoogleSignInClient signInClient = GoogleSignIn.getClient(this, signInOption);
        signInClient.silentSignIn().addOnCompleteListener(this,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            GoogleSignInAccount signinAccount = task.getResult();
                            System.out.println("********************success sign in***********************");
                        } else {
                            System.out.println("********************fail sign in***********************");
                        }
                    }
                });
    }

    /**
     * Pairs with onStart: the client connects only while the activity is visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Either player may already be null when onCreate finished early, so each is checked before
     * release.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (buttonMp != null) {
            buttonMp.release();
            buttonMp = null;
        }
        if (startMp != null) {
            startMp.release();
            startMp = null;
        }
    }

    /**
     * Each id is tested in its own if, not in an else-if chain; since a view has a single id, at
     * most one branch runs per click.
     */
    @Override
    public void onClick(View v) {
        // Existing player data is detected by any row in ATTRIBUTE; with no row the player is sent
        // to character creation instead of the main game.
        if (v.getId() == R.id.startgamebt) {
            if(sndOn){
                startMp.start();
            }

            SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
            Cursor cur = db.rawQuery("select * from ATTRIBUTE", null);
            if (cur.getCount() != 0) {
                startActivity(new Intent(this, GameMainActivity.class));
            } else {
                startActivity(new Intent(this, CreateCharaActivity.class));
            }
            cur.close();
            db.close();
        }if(v.getId() == R.id.erasebt){
            // The previous press-sound player is released before a new one is created, so repeated
            // clicks do not pile up native players; with sound off, no new player is made.
            if (buttonMp != null) {
                buttonMp.release();
            }
            if(sndOn){
                buttonMp = MediaPlayer.create(this, R.raw.pressbt);
                buttonMp.start();
            }
            // Reset runs only after the positive button is confirmed; the negative button just
            // dismisses the dialog.
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("重設所有資料");
            alertDialog.setMessage("確定要重設所有資料？");
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "是",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Drops every game table, then rebuilds the schema with
                            // CommonUtil.buildDb; the rebuild must follow the drop, or the next
                            // screen would find missing tables.
                            clearDb();
                            CommonUtil.buildDb(TitleActivity.this);

                            // The alarm can be cancelled only if this PendingIntent matches the
                            // one used to schedule it: same receiver class and same request code.
                            Intent intent = new Intent(TitleActivity.this, AlarmReceiver.class);
                            PendingIntent sender = PendingIntent.getBroadcast(TitleActivity.this, 123636203, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                            am.cancel(sender);
                        }
                    });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "否",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alertDialog.show();
        }
        if(v.getId() == R.id.settingbt){
            if(buttonMp!=null){
                buttonMp.release();
            }
            if(sndOn){
                buttonMp = MediaPlayer.create(this, R.raw.pressbt);
                buttonMp.start();
            }
            // Option 0 exports the database file. Option 1 opens a file chooser whose result
            // arrives as request code 2 and is imported in onActivityResult.
            new AlertDialog.Builder(this).setTitle(null)
                    .setItems(R.array.setting_option,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        FileUtil.exportDb(TitleActivity.this, "idlebrave");
                                    } else if (which == 1){
                                        startActivityForResult(new Intent(TitleActivity.this, FileChooserActivity.class), 2);
                                        Toast.makeText(TitleActivity.this, "請將檔案置於內部儲存空間", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }).show();
        }
        // Plays the press sound without checking sndOn, then shows an info list whose selection
        // handler does nothing.
        if(v.getId() == R.id.gearbt){
            if(buttonMp!=null){
                buttonMp.release();
            }
            buttonMp = MediaPlayer.create(this, R.raw.pressbt);
            buttonMp.start();
            new AlertDialog.Builder(this).setTitle(null)
                    .setItems(R.array.info_option,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
        }
        // Shows the progress bar before the sign-in intent starts; onConnected or
        // onConnectionFailed hides it again.
        if(v.getId() == R.id.sign_in_button){//登入
            System.out.println("signing in");
            findViewById(R.id.loginpb).setVisibility(View.VISIBLE);
            startSignInIntent();
        }
        // Signs out through the games API and puts the login row back; mSignInClicked is cleared
        // so a later connection failure does not reopen sign-in on its own.
        if(v.getId() == R.id.sign_out_button){
            mSignInClicked = false;
            Games.signOut(mGoogleApiClient);
            System.out.println("signing out");
            findViewById(R.id.accountll).setVisibility(View.GONE);
            findViewById(R.id.loginbtll).setVisibility(View.VISIBLE);
            findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
        }
        // Loading from the floppy button goes to a separate screen; the snapshot load path in this
        // class is reached through RC_SELECT_SNAPSHOT.
        if(v.getId() == R.id.loadbt){
            startActivity(new Intent(this,SaveDataActivity.class));
        }
        if(v.getId() == R.id.savebt) {
            savedGamesUpdate();
        }
        v.getId();
        // Fetches the achievements intent asynchronously for the last signed-in account and
        // launches it only when the task succeeds; on failure nothing is shown.
        if(v.getId() == R.id.viewachievementbt){
            Games.getAchievementsClient(TitleActivity.this,GoogleSignIn.getLastSignedInAccount(TitleActivity.this))
                    .getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                        }
                    });
        }
        // Stores the inverted flag in OTHER_ATTRIBUTE row 19: turning sound off writes 1 and
        // turning it on writes 0.
        if(v.getId() == R.id.sndbt){
            SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
            if(sndOn){
                sndOn = false;
                ((ImageButton)findViewById(R.id.sndbt)).setImageResource(R.drawable.sndoff);
                db.execSQL("update OTHER_ATTRIBUTE set value=1 where id=19");
            }else{
                sndOn = true;
                ((ImageButton)findViewById(R.id.sndbt)).setImageResource(R.drawable.sndon);
                db.execSQL("update OTHER_ATTRIBUTE set value=0 where id=19");
            }
            db.close();
        }
        // Renaming costs 100000 gold. The dialog is offered only when an ATTRIBUTE row exists, and
        // the current name is filled in as the starting text.
        if(v.getId() == R.id.changenamebt){
            final EditText input;
            AlertDialog.Builder build = new AlertDialog.Builder(this);
            build.setTitle("一次10萬♥");
            build.setMessage("新名稱：");

            input = new EditText(this);
            // This handle only reads the current name; it is closed right after the dialog is
            // shown, and each button handler opens its own connection.
            SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
            Cursor cursor = db.rawQuery("select name from ATTRIBUTE",null);
            if(cursor.getCount()!=0){
                cursor.moveToFirst();
                final String oldName = cursor.getString(0);
                input.setText(oldName);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                build.setView(input);
                build.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trims the input, then removes apostrophes, ASCII spaces and full-width
                        // spaces (U+3000); for example " A 'B " becomes "AB". An input made only
                        // of such characters ends up empty.
                        final String newName = input.getText().toString().trim().replace("'","").replace(" ","").replace("\u3000","");
                        if(newName.length()==0){
                            AlertDialog.Builder builder = new AlertDialog.Builder(TitleActivity.this).setTitle("請勿空白");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            builder.show();
                        }else{
                            // Gold is read at the moment OK is pressed, not when the dialog
                            // opened.
                            SQLiteDatabase db = DbUtil.getDb("idlebrave",TitleActivity.this);
                            Cursor cursor = db.rawQuery("select gold from ATTRIBUTE",null);
                            if(cursor.getCount()!=0){
                                cursor.moveToFirst();
                                // The check is strict: with exactly 100000 gold the rename is
                                // allowed and gold drops to 0, while 99999 shows the
                                // not-enough-money message.
                                if(cursor.getInt(0)<100000){
                                    AlertDialog.Builder builder4 = new AlertDialog.Builder(TitleActivity.this).setTitle("錢不夠喔");
                                    builder4.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    builder4.show();
                                }else{
                                    // An unchanged name closes the cursor and database here and
                                    // returns without asking, so no gold is taken; the closes
                                    // below are skipped by this return.
                                    if(newName.equals(oldName)){
                                        cursor.close();
                                        db.close();
                                        return;
                                    }
                                    AlertDialog.Builder builder3 = new AlertDialog.Builder(TitleActivity.this);
                                    builder3.setTitle("確定花費10萬元改名？");
                                    builder3.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SQLiteDatabase db = DbUtil.getDb("idlebrave",TitleActivity.this);
                                            // The new name is placed directly inside a quoted SQL
                                            // literal, relying on the apostrophe removal above.
                                            // Both updates have no WHERE clause and change every
                                            // ATTRIBUTE row.
                                            db.execSQL("update ATTRIBUTE set name='"+newName+"'");
                                            // Subtracts in SQL from the stored value; for example
                                            // 250000 gold becomes 150000.
                                            db.execSQL("update ATTRIBUTE set gold=(gold-100000)");
                                            db.close();
                                        }
                                    });
                                    builder3.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    builder3.show();
                                }
                            }
                            cursor.close();
                            db.close();
                        }
                    }
                });
                build.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                build.show();
            }
            // Runs whether or not the dialog was shown; the dialog callbacks do not use this
            // cursor or database.
            cursor.close();
            db.close();
        }
        // The three social buttons each open a fixed web page through goToUrl.
        if(v.getId() == R.id.playbt){
            goToUrl( "https://play.google.com/store/apps/developer?id=samplestudio");
        }
        if(v.getId() == R.id.fbbt){
            goToUrl("https://www.facebook.com/samplestudio.live");
        }
        if(v.getId() == R.id.twitchbt){
            goToUrl("http://www.twitch.tv/samplestudio");
        }
        // Maps list positions 0 to 7 onto qaId 1 to 8; any other position leaves the bundle empty.
        if(v.getId() == R.id.qabt){
        new AlertDialog.Builder(this)
                .setItems(R.array.qa_option,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(TitleActivity.this, QAActivity.class);
                                Bundle data = new Bundle();
                                if(which == 0){
                                    data.putInt("qaId",1);
                                }else if(which == 1){
                                    data.putInt("qaId",2);
                                }else if(which == 2){
                                    data.putInt("qaId",3);
                                }else if(which == 3){
                                    data.putInt("qaId",4);
                                }else if(which == 4){
                                    data.putInt("qaId",5);
                                }else if(which == 5){
                                    data.putInt("qaId",6);
                                }else if(which == 6){
                                    data.putInt("qaId",7);
                                }else if(which == 7){
                                    data.putInt("qaId",8);
                                }
                                intent.putExtras(data);
                                startActivityForResult(intent,1);
                            }
                        }).create().show();
        }
    }

    /**
     * Opens the URL with an ACTION_VIEW intent; if no app can handle it, startActivity throws
     * ActivityNotFoundException, which is not caught here.
     */
    private void goToUrl ( String url ) {
        Uri uriUrl = Uri.parse( url );
        Intent launchBrowser = new Intent( Intent.ACTION_VIEW, uriUrl );
        startActivity( launchBrowser );
    }

    /**
     * Drops each table in its own try, so one missing table does not stop the remaining drops; the
     * schema is recreated afterwards by CommonUtil.buildDb.
     */
    public void clearDb(){
        SQLiteDatabase db = DbUtil.getDb("idlebrave",this);
        try{db.execSQL("drop table ITEM");}catch(Exception e){}
        try{db.execSQL("drop table EQUIP");}catch(Exception e){}
        try{db.execSQL("drop table ATTRIBUTE");}catch(Exception e){}
        try{db.execSQL("drop table BACKPACK");}catch(Exception e){}
        try{db.execSQL("drop table ADVENTURE_MAIN");}catch(Exception e){}
        try{db.execSQL("drop table ADVENTURE_SUB");}catch(Exception e){}
        try{db.execSQL("drop table ADVENTURE_RECORD");}catch(Exception e){}
        try{db.execSQL("drop table MAP_STATUS");}catch(Exception e){}
        try{db.execSQL("drop table SHOP_STATUS");}catch(Exception e){}
        try{db.execSQL("drop table BONUS_STATUS");}catch(Exception e){}
        try{db.execSQL("drop table HELPER");}catch(Exception e){}
        try{db.execSQL("drop table ONLINE_HELPER");}catch(Exception e){}
        try{db.execSQL("drop table SISTER_STATUS");}catch(Exception e){}
        try{db.execSQL("drop table OTHER_ATTRIBUTE");}catch(Exception e){}
        try{db.execSQL("drop table OTHER_ATTRIBUTE_2");}catch(Exception e){e.printStackTrace();}
        try{db.execSQL("drop table SKILL");}catch(Exception e){}
        try{db.execSQL("drop table FARM_STATUS");}catch(Exception e){}
        try{db.execSQL("drop table MINERAL_STATUS");}catch(Exception e){e.printStackTrace();}
        try{db.execSQL("drop table BOOK_STATUS");}catch(Exception e){e.printStackTrace();}
        try{db.execSQL("drop table PET_STATUS");}catch(Exception e){e.printStackTrace();}
        try{db.execSQL("drop table CROSS_MISSION");}catch(Exception e){e.printStackTrace();}
        try{db.execSQL("drop table CROSS_RECORD");}catch(Exception e){e.printStackTrace();}
        try{db.execSQL("drop table FRIEND_STATUS");}catch(Exception e){e.printStackTrace();}
        try{db.execSQL("drop table MY_TEAM");}catch(Exception e){e.printStackTrace();}
        try{db.execSQL("drop table DUNGEON_MISSION");}catch(Exception e){e.printStackTrace();}
        try{db.execSQL("drop table BOSS_MISSION");}catch(Exception e){e.printStackTrace();}
        db.close();
    }

    public void rebuildDb(){
    }

    /**
     * Finishes the activity directly on back, ending the title screen.
     */
    public void onBackPressed() {
        finish();
    }

    /**
     * First routes every result that carries an Intent (picked account, snapshot choice, file
     * import), then handles sign-in separately, since a sign-in result must be processed even when
     * data is null.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        System.out.println("**********************"+requestCode);
        // A result that comes back without an Intent skips this whole block, including the cancel
        // message for RC_SELECT_SNAPSHOT.
        if(data!=null){
            if (requestCode == REQUEST_CODE_EMAIL && resultCode == RESULT_OK) {
                String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                System.out.println("email="+email);

                // The picked email is only logged; the settings button is revealed based on
                // CommonUtil.getAccount, and only for two specific account names.
                String account = CommonUtil.getAccount(this);
                if (account.equals("samplestudio") || account.equals("samplestudio.alt")) {
                    findViewById(R.id.settingbt).setVisibility(View.VISIBLE);
                }
            }else{
                // Every non-account result passes through here, including the snapshot chooser and
                // the file import; it only updates mCurrentSaveName when snapshot extras are
                // present.
                if (data.hasExtra(Snapshots.EXTRA_SNAPSHOT_METADATA)) {
                    // Remember the name of the selected snapshot
                    SnapshotMetadata snapshotMetadata = data.getParcelableExtra(Snapshots.EXTRA_SNAPSHOT_METADATA);
                    mCurrentSaveName = snapshotMetadata.getUniqueName();
                    System.out.println("********************************************");
                    System.out.println("mCurrentSaveName="+mCurrentSaveName);
                    System.out.println("********************************************");
                } else if (data.hasExtra(Snapshots.EXTRA_SNAPSHOT_NEW)) {
                    //表示選空資料
                    BigInteger nextId = new BigInteger(281, new Random());
                    // Builds a random name from a 281-bit random value written in base 13 after
                    // the prefix.
                    mCurrentSaveName = "snapshotTemp-" + nextId.toString(13);
                }
            }

            if(requestCode==RC_SELECT_SNAPSHOT){
                System.out.println("********************************************");
                System.out.println("list snapshot list");
                System.out.println("********************************************");
                if (resultCode == Activity.RESULT_OK) {
                    System.out.println("1");
                    if (data != null) {
                        System.out.println("2");
                        Bundle extras = data.getExtras();
                        SnapshotMetadata snapshotMetadata = Games.Snapshots.getSnapshotFromBundle(
                                extras);
                        // A missing snapshot in the returned bundle is reported as failure, and
                        // the data and metadata views are cleared.
                        if (snapshotMetadata == null) {
                            System.out.println("3");
                            displayMessage("失敗", true);
                            setData(null);
                            displaySnapshotMetadata(null);
                        } else {
                            System.out.println("4");
                            // Use the data from the intent.
                            String save_unique_name = snapshotMetadata.getUniqueName();
                            System.out.println("**************snapshot name="+save_unique_name);
                            // Downloads the chosen snapshot and overwrites the local database with
                            // it.
                            savedGamesLoad(save_unique_name);
                        }
                    }
                } else {
                    System.out.println("5");
                    displayMessage("取消", true);
                    setData(null);
                    displaySnapshotMetadata(null);
                }
            }else if(requestCode==2){
                final ProgressDialog dialog = ProgressDialog.show(this, "匯入資料庫", "匯入中", true);
                try{
                    FileUtil.importDb(this, data, "idlebrave");
                    dialog.dismiss();
                    Toast.makeText(this, "匯入完畢", Toast.LENGTH_LONG).show();
                    finish();
                    startActivity(getIntent());
                }catch(Exception e){
                    dialog.dismiss();
                    Toast.makeText(this, "exception="+e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }

        // The resolution flag is cleared first, so a later connection failure can start a new
        // resolution even if this result turns out empty.
        if (requestCode == RC_SIGN_IN) {
            mResolvingConnectionFailure = false;
            GoogleSignInResult result = Auth.GoogleSignInApi
                    .getSignInResultFromIntent(data);
            if (result == null) {
                return;
            }

            // On success the login row is swapped for the account row, the legacy client
            // reconnects, and achievements are re-checked against local progress.
            if (result.isSuccess()) {
                // The signed in account is stored in the result.
                GoogleSignInAccount signedInAccount = result.getSignInAccount();
                findViewById(R.id.accountll).setVisibility(View.VISIBLE);
                findViewById(R.id.loginbtll).setVisibility(View.GONE);
                mGoogleApiClient.connect();
                refreshAchievement();
            } else {
                // Shows the status message when there is one; a null or empty message becomes a
                // generic error text.
                String message = result.getStatus().getStatusMessage();
                if (message == null || message.isEmpty()) {
                    message = "sign in error";
                }
                new AlertDialog.Builder(this).setMessage(message)
                        .setNeutralButton(android.R.string.ok, null).show();
            }
        }
    }

    /**
     * Formats the current local time as year/month/day hours:minutes:seconds, e.g. "2020/01/31
     * 14:05:09".
     */
    public String getDateString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        return sdf.format(date);
    }

    /**
     * Starts a resolution only when auto sign-in is still allowed or the sign-in button set
     * mSignInClicked; both flags are cleared first, so the automatic prompt happens at most once.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        System.out.println("onConnectionFailed:" + connectionResult);
        if (mResolvingConnectionFailure) {
            // already resolving
            return;
        }

        // if the sign-in button was clicked or if auto sign-in is enabled,
        // launch the sign-in flow
        if (mSignInClicked || mAutoStartSignInflow) {
            mAutoStartSignInflow = false;
            mSignInClicked = false;
            mResolvingConnectionFailure = true;

            // Attempt to resolve the connection failure using BaseGameUtils.
            if (!BaseGameUtils.resolveConnectionFailure(this, mGoogleApiClient,
                    connectionResult, RC_SIGN_IN,
                    "登入失敗")) {
                // BaseGameUtils could not start a resolution, so the guard is dropped and a later
                // failure may try again.
                mResolvingConnectionFailure = false;
            }else{
                System.out.println("enter else");
            }
        }
        // Hides the spinner on every failure, whether or not a resolution was started.
        findViewById(R.id.loginpb).setVisibility(View.GONE);

    }
    /**
     * Picks which row to show from the client's current state rather than assuming success, since
     * the callback can run while the client is no longer connected.
     */
    @Override
    public void onConnected(Bundle bundle) {
        System.out.println("signed in");
        findViewById(R.id.loginpb).setVisibility(View.GONE);
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            findViewById(R.id.accountll).setVisibility(View.VISIBLE);
            findViewById(R.id.sign_in_button).setVisibility(View.GONE);
        } else {
            findViewById(R.id.accountll).setVisibility(View.GONE);
            findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
        }
        boolean cloudConnected = ExtendedApplication.getInstance().getClient().isConnected();
    }

    /**
     * Compares local progress against fixed thresholds and unlocks the matching achievements for
     * the last signed-in account. Unlocks are sent again on every call, and any achievement
     * already earned stays earned.
     */
    public void refreshAchievement() {
        // Stage checks use mapids 303 to 6603 in steps of 300 and need a completion value of at
        // least 30; a missing row counts as 0 and unlocks nothing.
        if (getStageProgress(303) >= 30) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQAw");
        }
        if (getStageProgress(603) >= 30) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQBA");
        }
        if (getStageProgress(903) >= 30) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQBQ");
        }
        if (getStageProgress(1203) >= 30) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQBg");
        }
        if (getStageProgress(1503) >= 30) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQBw");
        }
        if (getStageProgress(1803) >= 30) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQDA");
        }
        if (getStageProgress(2103) >= 30) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQDQ");
        }
        if (getStageProgress(2403) >= 30) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQFA");
        }
        if (getStageProgress(2703) >= 30) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQHQ");
        }
        if (getStageProgress(3003) >= 30) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQHg");
        }
        if (getStageProgress(3303) >= 30) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQJQ");
        }
        if (getStageProgress(3603) >= 30) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQJg");
        }
        if (getStageProgress(3903) >= 30) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQJw");
        }
        if (getStageProgress(4203) >= 30) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQMA");
        }
        if (getStageProgress(4503) >= 30) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQOA");
        }
        if (getStageProgress(4803) >= 30) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQQQ");
        }
        if (getStageProgress(5103) >= 30) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQQw");
        }
        if (getStageProgress(5403) >= 30) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQRA");
        }
        if (getStageProgress(5703) >= 30) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQRw");
        }
        if (getStageProgress(6003) >= 30) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQSQ");
        }
        if (getStageProgress(6303) >= 30) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQSg");
        }
        // The last stage unlocks two achievements.
        if (getStageProgress(6603) >= 30) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQSw");
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQTA");
        }
        // Level thresholds are cumulative: for example, level 45 passes the 10, 20, 30 and 40
        // checks and unlocks four achievements.
        int lv = getLv();
        if (lv >= 10) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQDg");
        }
        if (lv >= 20) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQDw");
        }
        if (lv >= 30) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQEA");
        }
        if (lv >= 40) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQEQ");
        }
        if (lv >= 50) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQEg");
        }
        if (lv >= 60) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQEw");
        }
        if (lv >= 70) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQHw");
        }
        if (lv >= 80) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQIA");
        }
        if (lv >= 90) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQIQ");
        }
        if (lv >= 99) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQIg");
        }

        // Each query below lists nine mapids and unlocks only when exactly nine rows have
        // complete=100, so every stage of the block must be finished.
        SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
        Cursor cursor = db.rawQuery("select id from map_status where mapid in (101,102,103,201,202,203,301,302,303) and complete=100", null);
        if (cursor.getCount() == 9) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQFQ");
        }
        cursor.close();

        cursor = db.rawQuery("select id from map_status where mapid in (401,402,403,501,502,503,601,602,603) and complete=100", null);
        if (cursor.getCount() == 9) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQFg");
        }
        cursor.close();

        cursor = db.rawQuery("select id from map_status where mapid in (701,702,703,801,802,803,901,902,903) and complete=100", null);
        if (cursor.getCount() == 9) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQFw");
        }
        cursor.close();

        cursor = db.rawQuery("select id from map_status where mapid in (1001,1002,1003,1101,1102,1103,1201,1202,1203) and complete=100", null);
        if (cursor.getCount() == 9) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQGA");
        }
        cursor.close();

        cursor = db.rawQuery("select id from map_status where mapid in (1301,1302,1303,1401,1402,1403,1501,1502,1503) and complete=100", null);
        if (cursor.getCount() == 9) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQGQ");
        }
        cursor.close();

        cursor = db.rawQuery("select id from map_status where mapid in (1601,1602,1603,1701,1702,1703,1801,1802,1803) and complete=100", null);
        if (cursor.getCount() == 9) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQGg");
        }
        cursor.close();

        cursor = db.rawQuery("select id from map_status where mapid in (1901,1902,1903,2001,2002,2003,2101,2102,2103) and complete=100", null);
        if (cursor.getCount() == 9) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQGw");
        }
        cursor.close();

        cursor = db.rawQuery("select id from map_status where mapid in (2201,2202,2203,2301,2302,2303,2401,2402,2403) and complete=100", null);
        if (cursor.getCount() == 9) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQHA");
        }
        cursor.close();

        cursor = db.rawQuery("select id from map_status where mapid in (2501,2502,2503,2601,2602,2603,2701,2702,2703) and complete=100", null);
        if (cursor.getCount() == 9) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQIw");
        }
        cursor.close();

        cursor = db.rawQuery("select id from map_status where mapid in (2801,2802,2803,2901,2902,2903,3001,3002,3003) and complete=100", null);
        if (cursor.getCount() == 9) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQJA");
        }
        cursor.close();

        cursor = db.rawQuery("select id from map_status where mapid in (3101,3102,3103,3201,3202,3203,3301,3302,3303) and complete=100", null);
        if (cursor.getCount() == 9) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQKA");
        }
        cursor.close();

        cursor = db.rawQuery("select id from map_status where mapid in (3401,3402,3403,3501,3502,3503,3601,3602,3603) and complete=100", null);
        if (cursor.getCount() == 9) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQKQ");
        }
        cursor.close();

        cursor = db.rawQuery("select id from map_status where mapid in (3701,3702,3703,3801,3802,3803,3901,3902,3903) and complete=100", null);
        if (cursor.getCount() == 9) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQKg");
        }
        cursor.close();

        cursor = db.rawQuery("select id from map_status where mapid in (4001,4002,4003,4101,4102,4103,4201,4202,4203) and complete=100", null);
        if (cursor.getCount() == 9) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQMQ");
        }
        cursor.close();

        cursor = db.rawQuery("select id from map_status where mapid in (4301,4302,4303,4401,4402,4403,4501,4502,4503) and complete=100", null);
        if (cursor.getCount() == 9) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQOQ");
        }
        cursor.close();

        cursor = db.rawQuery("select id from map_status where mapid in (4601,4602,4603,4701,4702,4703,4801,4802,4803) and complete=100", null);
        if (cursor.getCount() == 9) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQQg");
        }
        cursor.close();

        cursor = db.rawQuery("select id from map_status where mapid in (4901,4902,4903,5001,5002,5003,5101,5102,5103) and complete=100", null);
        if (cursor.getCount() == 9) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQRQ");
        }
        cursor.close();

        cursor = db.rawQuery("select id from map_status where mapid in (5201,5202,5203,5301,5302,5303,5401,5402,5403) and complete=100", null);
        if (cursor.getCount() == 9) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQRg");
        }
        cursor.close();

        cursor = db.rawQuery("select id from map_status where mapid in (5501,5502,5503,5601,5602,5603,5701,5702,5703) and complete=100", null);
        if (cursor.getCount() == 9) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQSA");
        }
        cursor.close();

        cursor = db.rawQuery("select id from map_status where mapid in (5801,5802,5803,5901,5902,5903,6001,6002,6003) and complete=100", null);
        if (cursor.getCount() == 9) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQTQ");
        }
        cursor.close();

        cursor = db.rawQuery("select id from map_status where mapid in (6101,6102,6103,6201,6202,6203,6301,6302,6303) and complete=100", null);
        if (cursor.getCount() == 9) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQTg");
        }
        cursor.close();

        cursor = db.rawQuery("select id from map_status where mapid in (6401,6402,6403,6501,6502,6503,6601,6602,6603) and complete=100", null);
        if (cursor.getCount() == 9) {
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQTw");
        }
        cursor.close();


        // Column 1 of OTHER_ATTRIBUTE row 16 is compared against rising thresholds; a value of
        // 100, for example, passes 10, 30, 50 and 80.
        cursor = db.rawQuery("select * from OTHER_ATTRIBUTE where id=16", null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            if (cursor.getInt(1) >= 10) {
                Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQKw");
            }
            if (cursor.getInt(1) >= 30) {
                Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQLA");
            }
            if (cursor.getInt(1) >= 50) {
                Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQLQ");
            }
            if (cursor.getInt(1) >= 80) {
                Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQLg");
            }
            if (cursor.getInt(1) >= 120) {
                Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQLw");
            }
            if (cursor.getInt(1) >= 180) {
                Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQPw");
            }
            if (cursor.getInt(1) >= 250) {
                Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQQA");
            }
        }

        cursor.close();
        db.close();

        // Cross-mission record achievements
        if(getCrossRecord(1)>=5000){
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQOg");
        }
        // Each record id gets two tiers, 5000 and 10000. getCrossRecord opens the database again
        // on every call, so these checks run after the shared handle above is closed.
        if(getCrossRecord(1)>=10000){
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQMg");
        }

        if(getCrossRecord(2)>=5000){
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQOw");
        }
        if(getCrossRecord(2)>=10000){
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQMw");
        }
        if(getCrossRecord(3)>=5000){
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQPA");
        }
        if(getCrossRecord(3)>=10000){
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQNA");
        }
        if(getCrossRecord(4)>=5000){
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQPQ");
        }
        if(getCrossRecord(4)>=10000){
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQNQ");
        }
        if(getCrossRecord(5)>=5000){
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQPg");
        }
        if(getCrossRecord(5)>=10000){
            Games.getAchievementsClient(TitleActivity.this, GoogleSignIn.getLastSignedInAccount(TitleActivity.this)).unlock("CgkI69ODr9sKEAIQNg");
        }
    }


    /**
     * Only logged; the client's own reconnection behaviour is left unchanged.
     */
    @Override
    public void onConnectionSuspended(int i) {
        System.out.println("onConnectionSuspended");
    }

    /**
     * Opens the newer client's snapshot chooser with add and delete allowed and at most 3 saves
     * listed; the intent is launched only when the task succeeds.
     */
    private void showSavedGamesUI() {
        SnapshotsClient snapshotsClient =
                Games.getSnapshotsClient(this, GoogleSignIn.getLastSignedInAccount(this));
        int maxNumberOfSavedGamesToShow = 3;
        Task<Intent> intentTask = snapshotsClient.getSelectSnapshotIntent(
                "先前的遊戲紀錄", true, true, maxNumberOfSavedGamesToShow);

        intentTask.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                startActivityForResult(intent, RC_SAVED_GAMES);
            }
        });
    }

    /**
     * The legacy chooser lists every save. Because startActivityForResult returns without waiting,
     * the progress dialog is dismissed right after it is shown.
     */
    private void savedGamesSelect() {
        System.out.println("*****request snapshot list");

        Intent intent = Games.Snapshots.getSelectSnapshotIntent(mGoogleApiClient,
                "先前的遊戲紀錄", true, true, Snapshots.DISPLAY_LIMIT_NONE);

        showProgressDialog("讀取紀錄...");
        startActivityForResult(intent, RC_SELECT_SNAPSHOT);
        dismissProgressDialog();

    }

    /**
     * Returns the text of the game-data field on the layout.
     */
    private String getData() {
        EditText editor = (EditText) findViewById(R.id.edit_game_data);
        return editor.getText().toString();
    }

    /**
     * Returns the raw bytes of the "idlebrave" database file, or null if the file cannot be
     * opened.
     */
    private byte[] getDBData(){
        InputStream stream;
        byte[] buf;
        try {
            File file = getDatabasePath("idlebrave");
            stream = new FileInputStream(file);
            // The buffer is sized to the file length at the time of opening, so bytes appended
            // later are not read.
            buf = new byte[(int) file.length()];
        } catch (Exception e) {
            //Not found
            return null;
        }
        try {
            int offset = 0;
            // Loops because read may return fewer bytes than requested. An early end of stream
            // leaves the rest of the buffer as zeros.
            while (offset < buf.length) {
                int read = stream.read(buf, offset, buf.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            stream.close();
        } catch (Exception e) {
            // Keep whatever was read so far
        }
        return buf;
    }

    /**
     * Builds a description from local data, advances the save counter, captures the file bytes,
     * then uploads them as a new snapshot; all database work finishes before the bytes are read.
     */
    private void savedGamesUpdate() {
        String desc = "";

        SQLiteDatabase db = DbUtil.getDb("idlebrave",this);
        Cursor cursor = db.rawQuery("select * from ATTRIBUTE",null);
        if(cursor.getCount()!=0){
            cursor.moveToFirst();
            // Reads columns by position: 0 is the name, 2 the level and 1 the class; e.g. name
            // "Ann", level 12 and class 3 give "Ann LV12" followed by the third class name.
            desc = cursor.getString(0)+" LV"+cursor.getInt(2);
            switch(cursor.getInt(1)){
                case 1:desc += "劍士";break;
                case 2:desc += "獵人";break;
                case 3:desc += "法師";break;
                case 4:desc += "祭司";break;
            }
        }
        cursor.close();
        // A SUM without GROUP BY always returns one row, so this branch always runs; an empty
        // table yields NULL, which getInt reads as 0.
        cursor = db.rawQuery("select sum(completephase) from ADVENTURE_MAIN",null);
        if(cursor.getCount()!=0){
            cursor.moveToFirst();
            // Each completed phase counts as 5 minutes; a sum of 12 reports 60 minutes.
            desc += " 總遊戲時間:"+(cursor.getInt(0)*5)+"分鐘";
        }
        cursor.close();

        int snapshotNum = 0;
        // Row 5 of OTHER_ATTRIBUTE is a running save counter: a stored 3 becomes 4, is written
        // back, and names the snapshot "Snapshot-4".
        cursor = db.rawQuery("select value from OTHER_ATTRIBUTE where id=5",null);
        if(cursor.getCount()!=0){

            cursor.moveToFirst();
            snapshotNum = cursor.getInt(0) + 1;

            db.execSQL("update OTHER_ATTRIBUTE set value="+snapshotNum+" where id =5");
        }
        cursor.close();

        final String desc_fin = desc;
        // If row 5 is missing, the counter stays 0 and every such upload targets "Snapshot-0".
        final String snapshotName = "Snapshot-" + snapshotNum;
        db.close();
        // Read after the connection is closed, so the uploaded copy already holds the incremented
        // counter.
        final byte[] dbData = getDBData();

        // The work runs on a background thread because the snapshot calls below block on await();
        // the pre- and post-execute hooks run on the UI thread and manage the dialogs.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                showProgressDialog("上傳遊戲紀錄...");
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Opens or creates the snapshot by name, waiting for the result; a failed open
                // ends the upload with false before anything is written.
                Snapshots.OpenSnapshotResult result = Games.Snapshots.open(mGoogleApiClient,
                        snapshotName, true).await();


                if (!result.getStatus().isSuccess()) {
                    Log.w(TAG, "Could not open Snapshot for update.");
                    return false;
                }

                // Write the database bytes into the snapshot
                Snapshot snapshot = result.getSnapshot();
                // Writes the whole database image. If getDBData returned null, the null array is
                // passed through as is.
                snapshot.getSnapshotContents().writeBytes(dbData);


                SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                        .setDescription(desc_fin)
                        .build();

                // Commits the contents together with the description, then closes the snapshot;
                // the upload succeeds only if this commit succeeds.
                Snapshots.CommitSnapshotResult commitResult = Games.Snapshots.commitAndClose(
                        mGoogleApiClient, snapshot, metadataChange).await();

                if (!commitResult.getStatus().isSuccess()) {
                    Log.w(TAG, "Failed to commit Snapshot.");
                    return false;
                }


                // No failures
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // On success a dialog asks the player to wait a few minutes before downloading the
                // new save; on failure a toast reports it.
                if (success) {
                    displayMessage("成功", false);
                    AlertDialog alertDialog = new AlertDialog.Builder(TitleActivity.this).create();
                    alertDialog.setTitle("上傳成功!");
                    alertDialog.setMessage("上傳的紀錄請過幾分鐘後再做下載以免造成記錄錯誤問題");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }  else {
                    displayMessage("失敗", true);
                    Toast.makeText(TitleActivity.this, "上傳失敗", Toast.LENGTH_LONG).show();
                }
                // The progress dialog is dismissed and the data views cleared on both outcomes.
                dismissProgressDialog();
                clearDataUI();
            }
        }.execute();
    }

    /**
     * Writes bytes plus a cover image and description to an already opened snapshot through the
     * newer client, and returns the commit task without waiting; the caller must observe the task
     * to learn the result.
     */
    private Task<SnapshotMetadata> writeSnapshot(Snapshot snapshot,
                                                 byte[] data, Bitmap coverImage, String desc) {

        snapshot.getSnapshotContents().writeBytes(data);

        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                .setCoverImage(coverImage)
                .setDescription(desc)
                .build();

        SnapshotsClient snapshotsClient = Games.getSnapshotsClient(this, GoogleSignIn.getLastSignedInAccount(this));
        Task<SnapshotMetadata> commitAndCloseTask =
                snapshotsClient.commitAndClose(snapshot, metadataChange);

        return commitAndCloseTask;
    }

    /**
     * Opens an existing snapshot (creation disabled), replaces the local database file with its
     * contents, then normalizes the restored data.
     */
    private void savedGamesLoad(String name) {
        // Open the named snapshot and restore the database from it.

        System.out.println("savedGamesLoad");

        // The open call returns at once; the progress dialog shown next is dismissed in the
        // callback on each path.
        PendingResult<Snapshots.OpenSnapshotResult> result = Games.Snapshots.open(
                mGoogleApiClient, name, false);

        showProgressDialog("下載遊戲紀錄...");
        result.setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>() {
            @Override
            public void onResult(final Snapshots.OpenSnapshotResult result) {
                // A failed open leaves the local database untouched, reports the failure and
                // clears the data views.
                if (result.getStatus().isSuccess()) {
                    // The empty array is only a placeholder: a read error returns early, so
                    // setDBData always gets the bytes from readFully.
                    byte[] strBytes = new byte[0];
                    try {
                        strBytes = result.getSnapshot().getSnapshotContents().readFully();
                    } catch (IOException e) {
                        displayMessage("Exception reading snapshot: "
                                + e.getMessage(), true);
                        dismissProgressDialog();
                        return;
                    }
                    // This overwrites the database file with the downloaded bytes. It is reached
                    // only when readFully succeeded.
                    setDBData(strBytes);
                    displaySnapshotMetadata(result.getSnapshot().getMetadata());
                    displayMessage("下載成功", false);
                    Toast.makeText(TitleActivity.this, "下載成功", Toast.LENGTH_LONG).show();

                    // End running adventures and reset pending skills in the restored data
                    SQLiteDatabase db = DbUtil.getDb("idlebrave", TitleActivity.this);
                    // Ends every adventure and resets skills with learned=2 back to 0, so the
                    // restored save does not resume work that was in progress.
                    db.execSQL("update ADVENTURE_MAIN set isend=1");
                    db.execSQL("update SKILL set learned=0 where learned=2");
                    db.close();

                    // Runs after the restored file is in place, so schema setup applies to the
                    // downloaded data.
                    CommonUtil.buildDb(TitleActivity.this);

                } else {
                    displayMessage("下載失敗", true);
                    Toast.makeText(TitleActivity.this, "下載失敗", Toast.LENGTH_LONG).show();
                    clearDataUI();
                }

                dismissProgressDialog();

            }
        });

    }

    /**
     * One dialog instance is created lazily and reused; each call only replaces its message and
     * shows it again.
     */
    private void showProgressDialog(String message) {
        if (mProgressDialog == null) {
            // Create the spinner on the first call
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIndeterminate(true);
        }

        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    /**
     * Checks isShowing so it can be called on paths where no dialog is visible.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Shows the message in the status text view, red for errors and black otherwise.
     */
    private void displayMessage(String msg, boolean error) {
        TextView textView = (TextView) findViewById(R.id.text_message);
        textView.setText(msg);
        if (error) {
            textView.setTextColor(Color.RED);
        } else {
            textView.setTextColor(Color.BLACK);
        }
    }

    /**
     * Empties both the data field and the metadata field.
     */
    private void clearDataUI() {
        // Clear the data from the UI
        EditText dataField = (EditText) findViewById(R.id.edit_game_data);
        TextView metadataField = (TextView) findViewById(R.id.text_metadata);
        dataField.setText("");
        metadataField.setText("");
    }

    /**
     * A null value clears the field instead of being passed to setText.
     */
    private void setData(String data) {
        EditText dataField = (EditText) findViewById(R.id.edit_game_data);
        if (data == null) {
            dataField.setText("");
        } else {
            dataField.setText(data);
        }
    }

    /**
     * Overwrites the database file in place with the given bytes; any exception is swallowed, so
     * callers go on whether or not the write succeeded.
     */
    private void setDBData(byte[] data){
        try{

            String dbPath = this.getDatabasePath("idlebrave").getAbsolutePath();

            FileOutputStream fos = new FileOutputStream(dbPath);
            fos.write(data);
            fos.close();
        }catch(Exception e){
        }
    }

    /**
     * A null metadata clears the field; otherwise it lists description, name, last-modified
     * timestamp, played time and cover URL, one per line.
     */
    private void displaySnapshotMetadata(SnapshotMetadata metadata) {
        TextView metadataField = (TextView) findViewById(R.id.text_metadata);
        if (metadata == null) {
            metadataField.setText("");
            return;
        }

        String desc = "Source: Saved Games";
        desc += "\nDescription: " + metadata.getDescription();
        desc += "\nName: " + metadata.getUniqueName();
        desc += "\nLast Modified: " + metadata.getLastModifiedTimestamp();
        desc += "\nPlayed Time: " + metadata.getPlayedTime();
        desc += "\nCover Image URL: " + metadata.getCoverImageUrl();
        metadataField.setText(desc);
    }

    /**
     * Returns the completion value of the first MAP_STATUS row for the stage, or 0 when there is
     * none; the id is added straight into the query.
     */
    public double getStageProgress(int stageId) {
        double complete = 0;
        SQLiteDatabase db = DbUtil.getDb("idlebrave", this);
        Cursor cursor = db.rawQuery("select complete from MAP_STATUS where mapid=" + stageId, null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            complete = cursor.getDouble(0);
            System.out.println(stageId + ":" + complete);
        }
        cursor.close();
        db.close();
        return complete;
    }
    /**
     * Returns the level from the first ATTRIBUTE row, or 0 when no character exists.
     */
    public int getLv() {
        int lv = 0;
        SQLiteDatabase db = DbUtil.getDb("idlebrave",this);
        Cursor cursor = db.rawQuery("select lv from ATTRIBUTE",null);
        if(cursor.getCount()!=0){
            cursor.moveToFirst();
            lv = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return  lv;
    }

    /**
     * Returns column 2 of the CROSS_RECORD row with the given id, or 0 when there is no such row.
     */
    public int getCrossRecord(int id){
        int score = 0;
        SQLiteDatabase db = DbUtil.getDb("idlebrave",this);
        Cursor cursor = db.rawQuery("select * from CROSS_RECORD where id="+id ,null);

        if(cursor.getCount()!=0){
            cursor.moveToFirst();
            score = cursor.getInt(2);
        }
        cursor.close();
        db.close();
        return score;
    }
}
