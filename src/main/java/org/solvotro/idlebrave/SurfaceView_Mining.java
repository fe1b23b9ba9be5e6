/*
 * Shows the player's character sprite on a transparent surface above other views, for the mining
 * screen. Each constructor first builds the painter with a fixed placeholder drawable. It then
 * reads the avatar name from the ATTRIBUTE table, resolves it to a drawable in this package, and
 * swaps that bitmap in. A Thread_Mining is created up front. It is replaced on surface creation if
 * it is not running, and joined when the surface is destroyed. update() advances the painter by
 * the current time, and all touches are consumed without effect.
 */
package org.solvotro.idlebrave;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SurfaceView_Mining extends SurfaceView implements
		SurfaceHolder.Callback {

	public Painter_Mining fpainter; // 绘制人物
	public Thread_Mining thread;
	int scrnWidth, scrnHeight;

	public SurfaceView_Mining(Context context) {
		super(context);
		// 记录设备的宽和高
		scrnWidth = context.getResources().getDisplayMetrics().widthPixels;
		scrnHeight = context.getResources().getDisplayMetrics().heightPixels;
		this.getHolder().addCallback(this);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// 取消缩放，不然像素会发虚
		options.inScaled = false;
		fpainter = new Painter_Mining(BitmapFactory.decodeResource(
				getResources(), R.drawable.actor004, options), 32, 32, 5, 3,
				0, scrnWidth, scrnHeight, context);
		// 创建内层线程
		thread = new Thread_Mining(getHolder(), this);

		// 将该组件设置为可被获得焦点状态
		this.setFocusable(true);
		setZOrderOnTop(true); // 在顶部，防止影响其他部位的绘制
		this.getHolder().setFormat(PixelFormat.TRANSPARENT);
		SQLiteDatabase sqd = DbUtil.getDb("idlebrave", context);
		// Only the first row's avatar is used. moveToFirst's result is not checked, so an empty
		// table makes getString fail.
		Cursor playerAtt = sqd.rawQuery("select avatar from ATTRIBUTE", null);
		playerAtt.moveToFirst();
		String playerAvatar = playerAtt.getString(0);
		// The avatar text is treated as a drawable resource name and looked up in this app's
		// package.
		int picId = getResources().getIdentifier(playerAvatar,
				"drawable",
				context.getPackageName());
		Bitmap bp = BitmapFactory.decodeResource(getResources(), picId, options);
		fpainter.setBitmap(bp);
		playerAtt.close();
		sqd.close();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	/**
	 * Constructor used when the view is inflated from a layout. It performs the same steps as the
	 * single-argument constructor.
	 */
	public SurfaceView_Mining(Context context, AttributeSet attrs) { // 增加一个带有布局管理属性的构造器
		super(context, attrs);
		scrnWidth = context.getResources().getDisplayMetrics().widthPixels;
		scrnHeight = context.getResources().getDisplayMetrics().heightPixels;
		this.getHolder().addCallback(this);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		fpainter = new Painter_Mining(BitmapFactory.decodeResource(
				getResources(), R.drawable.actor004, options), 32, 32, 5, 3,
				0, scrnWidth, scrnHeight, context);
		// 创建内层线程
		thread = new Thread_Mining(getHolder(), this);
		// 将该组件设置为可被获得焦点状态
		this.setFocusable(true);

		setZOrderOnTop(true); // 在顶部，防止影响其他部位的绘制
		this.getHolder().setFormat(PixelFormat.TRANSPARENT);
		// 从表ATTRIBUTE中提取头像名称，用于加载显示图片
		SQLiteDatabase sqd = DbUtil.getDb("idlebrave", context);
		Cursor playerAtt = sqd.rawQuery("select avatar from ATTRIBUTE", null);
		playerAtt.moveToFirst();
		String playerAvatar = playerAtt.getString(0);
		int picId = getResources().getIdentifier(playerAvatar,
				"drawable",
				context.getPackageName());
		Bitmap bp = BitmapFactory.decodeResource(getResources(), picId, options);
		fpainter.setBitmap(bp);
		playerAtt.close();
		sqd.close();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// 使内层绘制线程工作
		if (!thread.isAlive()) {
			thread = new Thread_Mining(getHolder(), this);
		}
		thread.setRunning(true);
		try {
			thread.start();
		} catch (Exception ex) {
			// 线程已启动时再次start会抛出异常，忽略
		}
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		thread.setRunning(false);
		// Blocks until the drawing thread exits, retrying after each interruption, so no drawing
		// continues on a destroyed surface.
		boolean retry = true;
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
				// 等待绘制线程结束
			}
		}
	}

	public void render(Canvas canvas) {

		fpainter.draw(canvas);
	}

	public void update() {

		// Unlike the other views, the painter is not re-centred here. It is only advanced by the
		// current time.
		fpainter.update(System.currentTimeMillis());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes every touch so that it does not reach views underneath.
		return true;
	}
}
