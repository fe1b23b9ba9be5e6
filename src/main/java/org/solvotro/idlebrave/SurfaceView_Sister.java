/*
 * Shows an animated sister sprite on a transparent surface above other views, and turns horizontal
 * strokes over the upper middle of the screen into head-pat levels. Touch events set press and
 * move flags. update() adds points while both flags are set, and each thousand-point boundary
 * crossed raises the level by one in SISTER_STATUS and bumps a counter in OTHER_ATTRIBUTE.
 * initSister() restores the level and computes the cap from the stored max plus the number of
 * dolls found. The Thread_Sister is started in surfaceCreated, then joined and replaced in
 * surfaceDestroyed.
 */
package org.solvotro.idlebrave;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SurfaceView_Sister extends SurfaceView implements
		SurfaceHolder.Callback {

	public Painter_Sister fpainter; // 绘制人物
	public Thread_Sister thread;
	float touchX, touchY;
	/**
	 * Set only by an ACTION_DOWN inside the pat rectangle and cleared by UP or CANCEL.
	 */
	boolean pressInArea = false;
	boolean moveInArea = false;
	boolean satisfied = false; // 心情好不好
	/**
	 * Each 1000 points is one level. It is restored as sisterLvNow*1000 and clamped to
	 * headPointLimit.
	 */
	int headPoint = 0;// 摸头計點器
	int headPointLimit = 0;// 摸头點數上限
	int sisterLvMax = 0;
	int sisterLvNow = 0;
	int dollShown = 3;
	int dollHave = 0;

	double patXBefore, patXAfter;
	/**
	 * Points added per update() while the finger is stroking inside the area.
	 */
	int pointUnit = 0;
	Context context;

	int scrnWidth, scrnHeight;
	/**
	 * scrnWidth/50 pixels, for example 21 px on a 1080 px wide screen.
	 */
	int patInterval;// 一次摸头需要的滑动距离

	public SurfaceView_Sister(Context cn) {
		super(cn);
		context = cn;
		scrnWidth = cn.getResources().getDisplayMetrics().widthPixels;
		scrnHeight = cn.getResources().getDisplayMetrics().heightPixels;
		patInterval = scrnWidth / 50;
		this.getHolder().addCallback(this);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		fpainter = new Painter_Sister(BitmapFactory.decodeResource(getResources(),
				R.drawable.sister_02_l,options), 32, 32, 5, 3, 0, scrnWidth, scrnHeight,this);

		thread = new Thread_Sister(getHolder(), this);
		// 将该组件设置为可被获得焦点状态
		this.setFocusable(true);
		setZOrderOnTop(true); //在顶部，防止影响其他部位的绘制
		this.getHolder().setFormat(PixelFormat.TRANSPARENT); 
		// This runs last because it needs the context assigned above to open the database.
		initSister();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	/**
	 * Constructor used when the view is inflated from a layout. It mirrors the single-argument
	 * constructor, so any change must be made in both.
	 */
	public SurfaceView_Sister(Context cn, AttributeSet attrs) { // 增加一个带有布局管理属性的构造器
		super(cn, attrs);
		context = cn;
		scrnWidth = cn.getResources().getDisplayMetrics().widthPixels;
		scrnHeight = cn.getResources().getDisplayMetrics().heightPixels;
		patInterval = scrnWidth / 50;
		this.getHolder().addCallback(this);
		BitmapFactory.Options options=new  BitmapFactory.Options();
		options.inScaled = false;
		fpainter = new Painter_Sister(BitmapFactory.decodeResource(getResources(),
				R.drawable.sister_02_l,options), 32, 32, 5, 3, 0, scrnWidth, scrnHeight,this);

		thread = new Thread_Sister(getHolder(), this);
		// 将该组件设置为可被获得焦点状态
		this.setFocusable(true);
		setZOrderOnTop(true); //在顶部，防止影响其他部位的绘制
		this.getHolder().setFormat(PixelFormat.TRANSPARENT); 
	
		initSister();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// 启动线程
		thread.setRunning(true);
		try {
			// A repeated start() throws on an already started thread. It is caught so that only
			// the running flag is updated.
			thread.start();
		} catch (Exception ex) {
			// 线程已启动时再次start会抛出异常，忽略
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		thread.setRunning(false);
		boolean retry = true;
		while (retry) {
			// The join is retried until the thread has really ended, even across interruptions.
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
		// A finished Thread cannot restart, so a fresh one is made ready for the next
		// surfaceCreated.
		thread = new Thread_Sister(getHolder(), this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		touchX = e.getX();
		touchY = e.getY();
		System.out.println("point: ("+(int)touchX+","+(int)touchY+")");
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			System.out.println("screen: ("+(int)scrnHeight+","+(int)scrnWidth+")");
			// The pat rectangle is x 20–80% and y 10–50% of the screen. For 1080x1920 that is x
			// 216..864 and y 192..960.
			if (touchX >= 0.2 * scrnWidth && touchX <= 0.8 * scrnWidth
					&& touchY >= 0.1 * scrnHeight && touchY <= 0.5 * scrnHeight) {
				pressInArea = true;
				patXBefore = touchX;
			}
			System.out.println("in area: "+pressInArea);
			break;
		case MotionEvent.ACTION_UP:
			pressInArea = false;
			moveInArea = false;
			// Unfinished progress is floored to a whole thousand, for example 2370 becomes 2000.
			// The thousand digit does not change, so no level is counted here.
			headPoint=headPoint/1000*1000;//剩余未动画的点数全部舍弃
			break;
		case MotionEvent.ACTION_CANCEL:
			pressInArea = false;
			moveInArea = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (pressInArea) {
				if (touchX >= 0.2 * scrnWidth && touchX <= 0.8 * scrnWidth
						&& touchY >= 0.1 * scrnHeight && touchY <= 0.5 * scrnHeight) {
					// The distance is taken from the last X that counted, so small movements add
					// up until they pass patInterval.
					if (Math.abs(patXBefore - touchX) > patInterval) {
						moveInArea = true;
						patXBefore = touchX;
					} else {
						moveInArea = false;
					}
				} else {
					moveInArea = false;
				}
			} else {
				moveInArea = false;
			}
			break;
		}
		// Consuming the DOWN is what makes later MOVE and UP events of the gesture arrive here.
		return true;
	}

	public void render(Canvas canvas) {

		fpainter.draw(canvas);
	}

	public void update() {
		int nowPoint=headPoint;
		if (pressInArea) {
			if (moveInArea && headPoint < headPointLimit) {
				// Points are only added below the cap, and the clamp below trims any overshoot.
				headPoint += pointUnit;
			}
		}
		if(headPoint>headPointLimit){
			headPoint=headPointLimit;
		}
		// A level is counted only when the thousand digit changes and the current level is below
		// the max, so one update adds at most one level.
		if(headPoint/1000!=nowPoint/1000&&sisterLvNow<sisterLvMax){
			sisterLvNow++;
			SQLiteDatabase sqd = DbUtil.getDb("idlebrave", context);
			sqd.execSQL("update SISTER_STATUS set nowlv=(nowlv+1)");
			// Each level gained also increments the value of OTHER_ATTRIBUTE row id=16.
			sqd.execSQL("update OTHER_ATTRIBUTE set value=(value+1) where id=16");
			sqd.close();
		}
		// The sprite is re-centred on the view's current size on every update.
		fpainter.setX(getWidth() / 2);
		fpainter.setY(getHeight() / 2);
		fpainter.update(System.currentTimeMillis());
		System.out.println("head point="+headPoint);
		
	}
	public void initSister() {
		SQLiteDatabase sqd = DbUtil.getDb("idlebrave", context);
		//從表SISTER_STATUS里面取出属性
		Cursor sisterAtt = sqd
				.rawQuery("select maxlv,nowlv from SISTER_STATUS", null);
		if (sisterAtt.getCount() != 0) {
			sisterAtt.moveToFirst();
			sisterLvMax = sisterAtt.getInt(0);
			sisterLvNow = sisterAtt.getInt(1);
			// The restored level sets the starting points, for example level 2 starts at 2000.
			headPoint=sisterLvNow*1000; //還原點數
		}
		sisterAtt.close();
		//读取已获取的人偶数，每个人偶提升一级上限
		Cursor doll = sqd
				.rawQuery(
						"select count(id) from MAP_STATUS where mapid in (502,2201,3302) and rareitem=2",
						null);
		if (doll.getCount() != 0) {
			doll.moveToFirst();
			dollHave = doll.getInt(0);
			// Each doll raises the max by one. For example, a stored max of 2 with 1 doll gives a
			// max of 3 and a limit of 3000. The limit is only set inside this branch.
			sisterLvMax += dollHave;
			headPointLimit = sisterLvMax * 1000;
		}

		doll.close();
		sqd.close();
	}

}
