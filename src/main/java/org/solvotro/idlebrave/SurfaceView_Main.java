/*
 * Draws the main character's sprite, loaded from one fixed drawable without density scaling, on a
 * transparent surface layered above other views. Each surfaceCreated builds and starts a new
 * Thread_Main bound to this view. surfaceDestroyed only clears its running flag. update()
 * re-centres the painter on the view and advances it, and render() draws it onto the given canvas.
 */
package org.solvotro.idlebrave;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

//此类用于绘制主角图像

public class SurfaceView_Main extends SurfaceView implements
		SurfaceHolder.Callback {

	public Painter_Main fpainter; // 绘制人物
	public Thread_Main thread;
	int scrnWidth, scrnHeight;

	public SurfaceView_Main(Context context) {
		super(context);
		// 记录设备的宽和高
		scrnWidth = context.getResources().getDisplayMetrics().widthPixels;
		scrnHeight = context.getResources().getDisplayMetrics().heightPixels;
		this.getHolder().addCallback(this);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// 取消缩放，不然像素会发虚
		options.inScaled = false;
		// Scaling is disabled so each sprite frame keeps its exact pixel size.
		fpainter = new Painter_Main(BitmapFactory.decodeResource(getResources(),
				R.drawable.actor004, options), 32, 32, 5, 3, 0, scrnWidth,
				scrnHeight);
		// 将该组件设置为可被获得焦点状态
		this.setFocusable(true);
		setZOrderOnTop(true); // 在顶部，防止影响其他部位的绘制
		this.getHolder().setFormat(PixelFormat.TRANSPARENT);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	public SurfaceView_Main(Context context, AttributeSet attrs) { // 增加一个带有布局管理属性的构造器
		super(context, attrs);
		scrnWidth = context.getResources().getDisplayMetrics().widthPixels;
		scrnHeight = context.getResources().getDisplayMetrics().heightPixels;
		this.getHolder().addCallback(this);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		fpainter = new Painter_Main(BitmapFactory.decodeResource(getResources(),
				R.drawable.actor004, options), 32, 32, 5, 3, 0, scrnWidth,
				scrnHeight);
		// 将该组件设置为可被获得焦点状态
		this.setFocusable(true);

		setZOrderOnTop(true); // 在顶部，防止影响其他部位的绘制
		this.getHolder().setFormat(PixelFormat.TRANSPARENT);

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// 创建SurfaceView时，启动内层线程
		try {
			// A new thread is created on every surface creation, so a thread that has already run
			// is never restarted. Any failure during creation or start is swallowed.
			thread = new Thread_Main(getHolder(), this);
			thread.setRunning(true);
			thread.start();
		} catch (Exception ex) {
			// 启动失败时忽略
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The thread is not joined here. It stops on its own pace once it sees the cleared flag.
		thread.setRunning(false);
	}

	public void update() {

		// The sprite is centred using the view's current size, not the screen size stored in the
		// constructor.
		fpainter.setX(getWidth() / 2);
		fpainter.setY(getHeight() / 2);
		fpainter.update();
	}

	public void render(Canvas canvas) {
		fpainter.draw(canvas);
	}

}
