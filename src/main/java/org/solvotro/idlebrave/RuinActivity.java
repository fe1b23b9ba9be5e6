/*
 * Runs a timed mining screen for one ruin. onCreate sizes the views, reads the ruin id and tool
 * from the launching intent, hooks touch handlers that set direction and hit flags, and starts
 * three MaterialThread workers plus one TextThread. Each MaterialThread owns one slot of
 * materialObj and respawns and counts down a material in 50 ms ticks, while TextThread pings a
 * main-thread Handler that copies equipcnt, itemcnt and farmcnt into the text views. Leaving by
 * the quit button or the back key opens MinerCalActivity with request code 1, and an OK result
 * from it clears threadGoing, stops the mining view's thread and finishes.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class RuinActivity extends Activity {
    boolean justLeft = true;
    boolean justRight = true;
    boolean justUp = true;
    boolean justDown = true;
    boolean justHit = true;

    MediaPlayer miningMp;

    //退出按钮
    Button quitBt;

    //挖矿动画的surfaceview
    SurfaceView_Mining miningAnime;

    /**
     * Ruin id from the "ruinId" extra; 1 and 2 choose a background image, any other value keeps
     * the layout's image, and it is passed on to MinerCalActivity as "mapLv".
     */
    int mapLv;
    int useTool;

    //监控按钮的状态
    int moveLeft;
    /**
     * While its pad is held, left and up are -1 and right and down are 1, and each returns to 0 on
     * release, so every direction field carries its own sign.
     */
    int moveRight;
    int moveUp;
    int moveDown;
    int moveUnit;
    boolean hitPressed;

    TextView equipMatText;
    TextView itemMatText;
    TextView farmMatText;

    /**
     * Counters that the Handler writes to the screen every 50 ms; the exit paths parse the shown
     * text, not these fields, so the bundle holds the last value that reached the screen.
     */
    int equipcnt = 0;
    int itemcnt = 0;
    int farmcnt = 0;

    /**
     * Shared run flag: TextThread and each MaterialThread keep looping while it is true; onDestroy
     * and an OK result from MinerCalActivity set it false.
     */
    boolean threadGoing;

    //矿物对象
    MaterialObj[] materialObj;
    //积分对象
    ScoreObj score;

    //屏幕宽度和高度
    int scrnWidth;
    int scrnHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ruin);

        UIUtil.setViewSize_Linear(this, R.id.animesurface, 1, 0.5);
        UIUtil.setViewSize_Linear(this, R.id.lefttext, 0.2, 0.1125);
        UIUtil.setViewSize_Linear(this, R.id.uptext, 0.2, 0.1125);
        UIUtil.setViewSize_Linear(this, R.id.righttext, 0.2, 0.1125);
        UIUtil.setViewSize_Linear(this, R.id.downtext, 0.2, 0.1125);
        UIUtil.setViewBounds(this, R.id.quitbt, 0.03, 0.86, 0.28, 0.07);
        UIUtil.setViewSize_Linear(this, R.id.uplefttext, 0.2, 0.1125);
        UIUtil.setViewSize_Linear(this, R.id.hittext, 0.2, 0.1125);
        UIUtil.setViewSize_Linear(this, R.id.uprighttext, 0.2, 0.1125);
        UIUtil.setViewSize_Linear(this, R.id.downrighttext, 0.2, 0.1125);
        UIUtil.setViewSize_Linear(this, R.id.downlefttext, 0.2, 0.1125);
        UIUtil.setViewBounds(this, R.id.bgimg, 0, 0, 1, 0.5);
        UIUtil.setViewBounds(this, R.id.bgframe, 0, 0, 1, 0.5);
        UIUtil.setViewBounds(this, R.id.ctrlframe, 0, 0.5, 1, 0.5);
        UIUtil.setViewSize_Linear(this, R.id.equipmaticon, 0.12, 0.0675);
        UIUtil.setViewSize_Linear(this, R.id.itemmaticon, 0.12, 0.0675);
        UIUtil.setViewSize_Linear(this, R.id.farmmaticon, 0.12, 0.0675);
        UIUtil.setViewSize_Linear(this, R.id.equipmattext, 0.17, 0.0675);
        UIUtil.setViewSize_Linear(this, R.id.itemmattext, 0.17, 0.0675);
        UIUtil.setViewSize_Linear(this, R.id.farmmattext, 0.17, 0.0675);

        miningAnime = (SurfaceView_Mining) findViewById(R.id.animesurface);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // One step is a fiftieth of the screen width, e.g. a 1080 px wide screen gives 21 px.
        moveUnit = dm.widthPixels / 50;

        threadGoing = true;

        materialObj = new MaterialObj[3];
        materialObj[0] = new MaterialObj();
        materialObj[1] = new MaterialObj();
        materialObj[2] = new MaterialObj();

        score = new ScoreObj();

        // These must be set before the MaterialThread constructors run further down, since they
        // place the materials from the screen size.
        scrnWidth = getResources().getDisplayMetrics().widthPixels;
        scrnHeight = getResources().getDisplayMetrics().heightPixels;

        equipMatText = (TextView) findViewById(R.id.equipmattext);
        itemMatText = (TextView) findViewById(R.id.itemmattext);
        farmMatText = (TextView) findViewById(R.id.farmmattext);

        Bundle bundle = getIntent().getExtras();
        // Bundle.getInt returns 0 for a missing key, and 0 matches neither background branch
        // below.
        mapLv = bundle.getInt("ruinId");
        useTool = bundle.getInt("tool");

        if (mapLv == 1) {
            ImageView bgImg = (ImageView) findViewById(R.id.bgimg);
            bgImg.setImageResource(R.drawable.fieldbg_ruin);
        }
        else if (mapLv == 2) {
            ImageView bgImg = (ImageView) findViewById(R.id.bgimg);
            bgImg.setImageResource(R.drawable.fieldbg_ruin_2);
        }

        //退出按钮的触发事件
        quitBt = (Button) findViewById(R.id.quitbt);
        quitBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //设置intent，准备跳转到结算Activity
                Intent intent = new Intent(RuinActivity.this, MinerCalActivity.class);
                //设置参数
                Bundle bundle = new Bundle();
                // The counts are read back from the displayed text, which the Handler always
                // writes as plain decimal numbers; request code 1 is the one onActivityResult
                // checks.
                bundle.putInt("equipMat", Integer.parseInt(equipMatText.getText().toString()));
                bundle.putInt("itemMat", Integer.parseInt(itemMatText.getText().toString()));
                bundle.putInt("farmMat", Integer.parseInt(farmMatText.getText().toString()));
                bundle.putInt("mapLv", mapLv);
                intent.putExtras(bundle);
                //跳转到结算Activity
                startActivityForResult(intent, 1);
            }
        });

        //左方向键的触发事件
        findViewById(R.id.lefttext).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    //获取按下时候的X坐标和Y坐标
                    float x = event.getX();
                    float y = event.getY();
                    // Only ACTION_DOWN and ACTION_UP change the flag; moves and other actions
                    // leave it as it is.
                    switch(event.getAction())
                    {
                        //如果是按下
                        case MotionEvent.ACTION_DOWN: {
                            System.out.println("press:" + x + "," + y);
                            moveLeft = -1;
                            break;
                        }
                        //如果是抬起
                        case MotionEvent.ACTION_UP: {
                            moveLeft = 0;
                            break;
                        }
                    }
                }
                catch (Exception e) {
                    Toast.makeText(RuinActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                }
                // Returning true consumes ACTION_DOWN, which is what lets this view receive the
                // later ACTION_UP that clears the flag.
                return true;
            }
        });

        //上方向键的触发事件
        findViewById(R.id.uptext).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    //获取按下时候的X坐标和Y坐标
                    float x = event.getX();
                    float y = event.getY();
                    switch(event.getAction())
                    {
                        //如果是按下
                        case MotionEvent.ACTION_DOWN: {
                            moveUp = -1;
                            break;
                        }
                        //如果是抬起
                        case MotionEvent.ACTION_UP: {
                            moveUp = 0;
                            break;
                        }
                    }
                }
                catch (Exception e) {
                    Toast.makeText(RuinActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        //右方向键的触发事件
        findViewById(R.id.righttext).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    //获取按下时候的X坐标和Y坐标
                    float x = event.getX();
                    float y = event.getY();
                    switch(event.getAction())
                    {
                        //如果是按下
                        case MotionEvent.ACTION_DOWN: {
                            moveRight = 1;
                            break;
                        }
                        //如果是抬起
                        case MotionEvent.ACTION_UP: {
                            moveRight = 0;
                            break;
                        }
                    }
                }
                catch (Exception e) {
                    Toast.makeText(RuinActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        //下方向键的触发事件
        findViewById(R.id.downtext).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    //获取按下时候的X坐标和Y坐标
                    float x = event.getX();
                    float y = event.getY();
                    switch(event.getAction())
                    {
                        //如果是按下
                        case MotionEvent.ACTION_DOWN: {
                            moveDown = 1;
                            break;
                        }
                        //如果是抬起
                        case MotionEvent.ACTION_UP: {
                            moveDown = 0;
                            break;
                        }
                    }

                }
                catch (Exception e) {
                    Toast.makeText(RuinActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        findViewById(R.id.hittext).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    //获取按下时候的X坐标和Y坐标
                    float x = event.getX();
                    float y = event.getY();
                    switch(event.getAction())
                    {
                        //如果是按下
                        case MotionEvent.ACTION_DOWN: {
                            // hitPressed stays true for as long as the hit pad is held down.
                            hitPressed = true;
                            break;
                        }
                        //如果是抬起
                        case MotionEvent.ACTION_UP: {
                            hitPressed = false;
                            break;
                        }
                    }

                }
                catch (Exception e) {
                    Toast.makeText(RuinActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        //启动矿物挖取刷新线程
        Thread materialThread0 = new MaterialThread(0);
        Thread materialThread1 = new MaterialThread(1);
        Thread materialThread2 = new MaterialThread(2);

        // Each thread gets its own slot index from 0 to 2, so no two threads write the same
        // MaterialObj.
        materialThread0.start();
        materialThread1.start();
        materialThread2.start();

        //启动刷新线程
        Handler handler = new Handler() {
            // Built on the main thread in onCreate, so its messages are handled there, where the
            // TextViews may be changed.
            @Override
            public void handleMessage(Message msg) {
                RuinActivity.this.equipMatText.setText("" + RuinActivity.this.equipcnt);
                RuinActivity.this.itemMatText.setText("" + RuinActivity.this.itemcnt);
                RuinActivity.this.farmMatText.setText("" + RuinActivity.this.farmcnt);
            }
        };
        // The thread only sends empty messages, and each one triggers the refresh above.
        new TextThread(handler).start();
    }

    /**
     * Background ticker that sends one message every 50 ms until threadGoing is false; an
     * interrupt during the sleep ends the loop through the catch.
     */
    class TextThread extends Thread {
        Handler handler;

        public TextThread(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                while(threadGoing) {
                    Message msg = new Message();
                    handler.sendMessage(msg);
                    Thread.sleep(50);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //挖矿刷新线程
    class MaterialThread extends Thread {
        /**
         * Index into materialObj; it also picks the row, since locY grows with area.
         */
        int area;   //3个矿点中的当前的某个

        /**
         * Runs on the main thread inside onCreate, so materialObj and the screen size must already
         * be set. initX is 0, 1 or 2 and picks a column: on a 1080x1920 screen the columns fall at
         * x 151, 507 or 864, and areas 0, 1 and 2 at y 153, 470 or 787.
         */
        public MaterialThread(int area) {
            this.area = area;
            //初始化矿物的随机坐标
            int initX = (int) (3 * Math.random());
            materialObj[area].locX = (int)(initX * 0.33 * scrnWidth + scrnWidth * 0.14);
            materialObj[area].locY = (int)(area * 0.5 * 0.33 * scrnHeight + scrnHeight * 0.08);
        }

        @Override
        public void run() {
            try {
                while(threadGoing) {
                    //generate a new material
                    materialObj[area].type = 1 + (int) (3 * Math.random());
                    materialObj[area].life = 100 + (int) (100 * Math.random());

                    // The half side is width/10, so a 1080 px screen gives a 216 px square around
                    // the material's centre.
                    Rect materialRect = new Rect(
                            materialObj[area].locX - (int)(scrnWidth / 320.0 * 32.0),
                            materialObj[area].locY - (int)(scrnWidth / 320.0 * 32.0),
                            materialObj[area].locX + (int)(scrnWidth / 320.0 * 32.0),
                            materialObj[area].locY + (int)(scrnWidth / 320.0 * 32.0));

                    // Box around the mining view's figure with half sizes of 0.06 and 0.1 of the
                    // width (64 by 108 px at 1080 px); both boxes are taken once per material,
                    // when it spawns.
                    Rect personRect = new Rect(
                            miningAnime.fpainter.x - (int)(scrnWidth / 320.0 * 19.2),
                            miningAnime.fpainter.y - (int)(scrnWidth / 320.0 * 32.0),
                            miningAnime.fpainter.x + (int)(scrnWidth / 320.0 * 19.2),
                            miningAnime.fpainter.y + (int)(scrnWidth / 320.0 * 32.0));

                    // Countdown of one tick per 50 ms that does not check threadGoing, so a thread
                    // stops only after its current material ends. From life 150, life reaches 0
                    // after 150 ticks and the material moves; five more ticks reach -5, and the
                    // thread then pauses before it spawns again.
                    while (true) {
                        //持续的挖取
                        if (materialObj[area].life <= -5)
                        {
                            // Pauses 1000 to 2960 ms, in 40 ms steps, before the next material.
                            Thread.sleep((int)(Math.random() * 50) * 40 + 1000);
                            break;
                        }
                        materialObj[area].life--;

                        // At zero the material moves to a new random column in the same row, where
                        // the next spawn will appear.
                        if (materialObj[area].life == 0) {
                            materialObj[area].locX = (int)((int) (3 * Math.random()) * 0.33 * scrnWidth + scrnWidth * 0.14);
                            materialObj[area].locY = (int)(area * 0.5 * 0.33 * scrnHeight + scrnHeight * 0.08);
                        }
                        Thread.sleep(50);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds one material: its centre in pixels, its type from 1 to 3 and its remaining life in
     * ticks, all written by the MaterialThread that owns its slot.
     */
    class MaterialObj {
        int locX = 200;
        int locY = 200;
        int type = 1;
        int life = 100;

        public MaterialObj() {
        }
    }

    class ScoreObj {
        int value = 0;
        int life = 0;

        public ScoreObj() {
        }
    }

    //因为直接用BACK键退出时也同样
    @Override
    public void onBackPressed() {
        //页面跳转到MinerCalActivity，用于同步挖到的材料数量
        //设置intent，准备跳转到结算Activity
        Intent intent = new Intent(RuinActivity.this, MinerCalActivity.class);
        //设置参数
        Bundle bundle = new Bundle();
        // Builds the same bundle as the quit button, so leaving by back also passes through the
        // settlement screen; super is not called, so back alone does not close this activity.
        bundle.putInt("equipMat", Integer.parseInt(equipMatText.getText().toString()));
        bundle.putInt("itemMat", Integer.parseInt(itemMatText.getText().toString()));
        bundle.putInt("farmMat", Integer.parseInt(farmMatText.getText().toString()));
        bundle.putInt("mapLv", mapLv);
        intent.putExtras(bundle);
        //跳转到结算Activity
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onDestroy() {
        // Lets the worker loops end, though a MaterialThread may still finish its current
        // countdown and pause first.
        threadGoing = false;
        super.onDestroy();
    }

    //其他Android主Activity跳转用的方法重载
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //从MinerCalActivity返回时结束挖矿
        if (requestCode == 1) {
            // Only an OK result ends mining; any other result returns the player to the running
            // ruin with its counts unchanged.
            if (resultCode == RESULT_OK) {
                threadGoing = false;
                miningAnime.thread.setRunning(false);
                finish();
            }
        }
    }
}
