/*
 * Shows an animated companion sprite on a transparent surface kept above other views, and turns
 * horizontal strokes over the upper middle of the screen into head-pat progress. Both constructors
 * read a stored flag to choose the sprite image, build the painter and a Thread_Friend, then call
 * initFriend() to restore saved pat state. Touch events only set the press and move flags.
 * update() turns those flags into points, and each thousand-point boundary crossed adds one pat to
 * FRIEND_STATUS and recomputes level, progress ratio and label. The thread is started in
 * surfaceCreated and joined and replaced in surfaceDestroyed.
 */
package org.solvotro.idlebrave;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SurfaceView_Friend extends SurfaceView implements
		SurfaceHolder.Callback {

	public Painter_Friend fpainter; // 绘制人物
	public Thread_Friend thread;
	float touchX, touchY;
	/**
	 * True from an ACTION_DOWN inside the pat rectangle until the next ACTION_UP or ACTION_CANCEL.
	 * MOVE events are ignored while it is false.
	 */
	boolean pressInArea = false;
	/**
	 * Set by each MOVE event and read by update(). It stays at its last value across updates until
	 * the next MOVE, UP or CANCEL.
	 */
	boolean moveInArea = false;
	boolean satisfied = false; // 心情好不好
	/**
	 * Every 1000 points is one pat level. It is restored as sisterLvNow*1000 and never goes above
	 * headPointLimit.
	 */
	int headPoint = 0;// 摸头計點器
	int headPointLimit = 0;// 摸头點數上限
	int sisterLvMax = 0;
	int sisterLvNow = 0;
	int dollShown = 3;
	int dollHave = 0;

	int friendSex=0;
	int patTime=0;
	/**
	 * friendLv, expRatio and nextLv are always derived together from patTime by the threshold
	 * ladder in initFriend() and update().
	 */
	int friendLv=1;
	String nextLv="";
	double expRatio=0;
	double patXBefore, patXAfter;
	Context context;
	boolean touched=false;
	int scrnWidth, scrnHeight;
	/**
	 * scrnWidth/50 pixels of horizontal travel, for example 1080 / 50 = 21 px.
	 */
	int patInterval;// 一次摸头需要的滑动距离
	public SurfaceView_Friend(Context cn) {
		super(cn);
		context = cn;
		scrnWidth = cn.getResources().getDisplayMetrics().widthPixels;
		scrnHeight = cn.getResources().getDisplayMetrics().heightPixels;
		patInterval = scrnWidth / 50;
		
		//给女主不同的立绘，需要从数据库中读取主角性别
		Resources res = getResources();
		// Column 1 of row id=1 decides the image: 1 gives sex 1 and any other value gives 2. If
		// the row is missing, friendSex stays 0, which falls to the second image below.
		SQLiteDatabase sqd = DbUtil.getDb("idlebrave", context);
		Cursor friendid = sqd.rawQuery("select * from OTHER_ATTRIBUTE where id=1", null);
		if (friendid.getCount() != 0) {
			friendid.moveToFirst();
			if(friendid.getInt(1)==1){
				this.friendSex=1;
			}
			else {
				this.friendSex=2;
			}
		}
		friendid.close();
		sqd.close();
		System.out.println("surfaceview friend="+this.friendSex);
		int friendPic=0;
		if(this.friendSex==1){
			friendPic=R.drawable.labfriend1_1;
		}
		else{
			friendPic=R.drawable.labfriend2_1;
		}

		
		// Registering the callback is what lets surfaceCreated and surfaceDestroyed start and stop
		// the thread.
		this.getHolder().addCallback(this);
		BitmapFactory.Options options =new  BitmapFactory.Options(); 
		//取消缩放，不然像素会发虚
		options.inScaled = false;
		fpainter = new Painter_Friend(
				BitmapFactory.decodeResource(res, friendPic,options),
				32, 32, 5, 3, 0, scrnWidth, scrnHeight,this,this.friendSex);

		thread = new Thread_Friend(getHolder(), this);
		// 将该组件设置为可被获得焦点状态
		this.setFocusable(true);
		setZOrderOnTop(true); //在顶部，防止影响其他部位的绘制
		this.getHolder().setFormat(PixelFormat.TRANSPARENT); 
		// This must run after context is assigned, because initFriend() opens the database through
		// it.
		initFriend();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	/**
	 * Constructor used when the view is inflated from a layout. It repeats the single-argument
	 * constructor step for step, so any change must be made in both.
	 */
	public SurfaceView_Friend(Context cn, AttributeSet attrs) { // 增加一个带有布局管理属性的构造器
		super(cn, attrs);
		context = cn;
		scrnWidth = cn.getResources().getDisplayMetrics().widthPixels;
		scrnHeight = cn.getResources().getDisplayMetrics().heightPixels;
		patInterval = scrnWidth / 50;
		//给女主不同的立绘，需要从数据库中读取主角性别
		Resources res = getResources();
		SQLiteDatabase sqd = DbUtil.getDb("idlebrave", context);
		Cursor friendid = sqd.rawQuery("select * from OTHER_ATTRIBUTE where id=1", null);
		if (friendid.getCount() != 0) {
			friendid.moveToFirst();
			if(friendid.getInt(1)==1){
				this.friendSex=1;
			}
			else {
				this.friendSex=2;
			}
		}
		friendid.close();
		sqd.close();
		System.out.println("surfaceview friend="+this.friendSex);
		int friendPic=0;
		if(this.friendSex==1){
			friendPic=R.drawable.labfriend1_1;
		}
		else{
			friendPic=R.drawable.labfriend2_1;
		}
		this.getHolder().addCallback(this);
		BitmapFactory.Options options =new  BitmapFactory.Options(); 
		options.inScaled = false;
		fpainter = new Painter_Friend(
				BitmapFactory.decodeResource(res, friendPic,options), 
				32, 32, 5, 3, 0, scrnWidth, scrnHeight,this,this.friendSex);

		thread = new Thread_Friend(getHolder(), this);
		// 将该组件设置为可被获得焦点状态
		this.setFocusable(true);
		setZOrderOnTop(true); //在顶部，防止影响其他部位的绘制
		this.getHolder().setFormat(PixelFormat.TRANSPARENT); 
		initFriend();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		thread.setRunning(true);
		// A second start() on an already started thread throws. The exception is swallowed, so
		// only the running flag changes.
		try {
			thread.start();
		} catch (Exception ex) {
			// 线程已启动时再次start会抛出异常，忽略
		}	
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		thread.setRunning(false);
		// The join is retried until the thread really ends, even if this thread is interrupted
		// while waiting.
		boolean retry = true;
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
		// A finished Thread cannot be started again, so a fresh one is prepared for the next
		// surfaceCreated.
		thread = new Thread_Friend(getHolder(), this);
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		touchX = e.getX();
		touchY = e.getY();
		System.out.println("point: ("+(int)touchX+","+(int)touchY+")");
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			System.out.println("screen: ("+(int)scrnHeight+","+(int)scrnWidth+")");
			// The pat rectangle covers 20–80% of the width and 10–50% of the height. On a
			// 1080x1920 screen that is x 216..864 and y 192..960.
			if (touchX >= 0.2 * scrnWidth && touchX <= 0.8 * scrnWidth
					&& touchY >= 0.1 * scrnHeight && touchY <= 0.5 * scrnHeight) {
				pressInArea = true;
				patXBefore = touchX;
			}
			System.out.println("in area: "+pressInArea);
			touched=true;
			break;
		case MotionEvent.ACTION_UP:
			pressInArea = false;
			moveInArea = false;
			// Partial progress is floored to a whole thousand, for example 2370 becomes 2000. The
			// thousand digit does not change, so no extra pat is recorded. CANCEL skips this step.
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
					// Distance is measured from the last counted X, not from the previous event,
					// so a slow drag still counts once it has moved far enough in total.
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
		// Every event is consumed, so the MOVE and UP events of the same gesture keep arriving
		// here.
		return true;
	}

	public void render(Canvas canvas) {

		fpainter.draw(canvas);
	}

	public void update() {
		// The snapshot is used to detect whether this update crossed a thousand boundary.
		int nowPoint=headPoint;
		if (pressInArea) {
			if (moveInArea && headPoint < headPointLimit) {
				// 15 points per update while stroking. From 0, the 67th update reaches 1005, which
				// is clamped to 1000.
				headPoint += 15;
			}
		}
		if(headPoint>headPointLimit){
			headPoint=headPointLimit;
		}
		// A pat is counted when the thousand digit changes, for example 990 to 1000, and the level
		// is still below the max.
		if(headPoint/1000!=nowPoint/1000&&sisterLvNow<sisterLvMax){
			sisterLvNow++;
			SQLiteDatabase sqd = DbUtil.getDb("idlebrave", context);
			sqd.execSQL("update FRIEND_STATUS set pattime=(pattime+1), flag=1");
			this.patTime++;
			// Thresholds are 10, 30, 60 and 100 pats. For example, 45 pats gives level 3, ratio
			// (45-30)/30 = 0.5 and the label 15/30.
			if(this.patTime>=100){
				this.friendLv=5;
				this.expRatio=1;
				this.nextLv="";
			}
			else if(this.patTime>=60){
				this.friendLv=4;
				this.expRatio=(double)(this.patTime-60)/40;
				this.nextLv="下次升級: "+(this.patTime-60)+"/"+(100-60);
			}
			else if(this.patTime>=30){
				this.friendLv=3;
				this.expRatio=(double)(this.patTime-30)/30;
				this.nextLv="下次升級: "+(this.patTime-30)+"/"+(60-30);
			}
			else if(this.patTime>=10){
				this.friendLv=2;
				this.expRatio=(double)(this.patTime-10)/20;
				this.nextLv="下次升級: "+(this.patTime-10)+"/"+(30-10);
			}
			else{
				this.friendLv=1;
				this.expRatio=(double)this.patTime/10;
				this.nextLv="下次升級: "+(this.patTime)+"/"+10;
			}
			sqd.close();
		}
		// The sprite is re-centred on the view's current size on every update.
		fpainter.setX(getWidth() / 2);
		fpainter.setY(getHeight() / 2);
		fpainter.update(System.currentTimeMillis());
		System.out.println("head point="+headPoint);
		
	}
	public void initFriend() {
		SQLiteDatabase sqd = DbUtil.getDb("idlebrave", context);
		//從表FRIEND_STATUS里面取出属性
		Cursor friendAtt = sqd.rawQuery("select * from FRIEND_STATUS", null);
		if (friendAtt.getCount() != 0) {
			friendAtt.moveToFirst();
			// Column 0 is the pat count and column 1 is the stored level, which also restores
			// headPoint.
			this.patTime=friendAtt.getInt(0);
			if(this.patTime>=100){
				this.friendLv=5;
				this.expRatio=1;
				this.nextLv="";
			}
			else if(this.patTime>=60){
				this.friendLv=4;
				this.expRatio=(double)(this.patTime-60)/40;
				this.nextLv="下次升級: "+(this.patTime-60)+"/"+(100-60);
			}
			else if(this.patTime>=30){
				this.friendLv=3;
				this.expRatio=(double)(this.patTime-30)/30;
				this.nextLv="下次升級: "+(this.patTime-30)+"/"+(60-30);
			}
			else if(this.patTime>=10){
				this.friendLv=2;
				this.expRatio=(double)(this.patTime-10)/20;
				this.nextLv="下次升級: "+(this.patTime-10)+"/"+(30-10);
			}
			else{
				this.friendLv=1;
				this.expRatio=(double)this.patTime/10;
				this.nextLv="下次升級: "+(this.patTime)+"/"+10;
			}
			this.sisterLvNow=friendAtt.getInt(1);
			headPoint=this.sisterLvNow*1000; //還原點數
		}
		friendAtt.close();
		// The max is fixed at 1 here, so headPointLimit becomes 1000. When the stored level is
		// already 1, headPoint starts at the limit and update() adds nothing.
		sisterLvMax=1;
		//读取已获取的人偶数
		Cursor doll = sqd
				.rawQuery(
						"select count(id) from MAP_STATUS where mapid in (502,2201,3302) and rareitem=2",
						null);
		if (doll.getCount() != 0) {
			doll.moveToFirst();
			// The count of rows with rareitem=2 for the listed maps is stored in dollHave.
			dollHave = doll.getInt(0);


		}

		doll.close();
			headPointLimit = sisterLvMax * 1000;
		sqd.close();
	}

}
