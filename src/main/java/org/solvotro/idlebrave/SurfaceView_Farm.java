/*
 * A transparent SurfaceView that draws the farm scene through a Painter_Farm on a Thread_Farm
 * render thread. Both constructors query opened FARM_STATUS rows but close the cursor unread, so
 * the painter always gets an empty animal array, along with the screen size. surfaceCreated starts
 * the thread and surfaceDestroyed only clears its running flag. The thread is expected to call
 * update and then render in turn, centering the painter on the view each frame. Touches are
 * consumed and ignored.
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

public class SurfaceView_Farm  extends SurfaceView implements SurfaceHolder.Callback {
	public Thread_Farm thread;
	public Painter_Farm fpainter;	
    AnimalInfo[] animalArray;

	//螢幕長寬
	int scrnWidth;
	int scrnHeight;

    public SurfaceView_Farm(Context context, AttributeSet attrs) {
        super(context, attrs);

		SQLiteDatabase myDb = DbUtil.getDb("idlebrave",context);//資料庫對象		
		Cursor c = myDb.rawQuery("select * from FARM_STATUS where "
				   + "opened=1 ", null);
		// This constructor passes a local empty array to the painter, so the animalArray field
		// stays null here.
		AnimalInfo[] infoarr = new AnimalInfo[0];
		c.close();
		myDb.close();	



		scrnWidth = context.getResources().getDisplayMetrics().widthPixels;//螢幕長寬
		scrnHeight = context.getResources().getDisplayMetrics().heightPixels;//螢幕長寬
		//addCallback這件事情使View與callback進行綁定，當SurfaceView建立、改變和銷分分別調用SurfaceHolder.Callback中三個方法。 
        getHolder().addCallback(this);  
        
        new BitmapFactory.Options().inScaled = false;
        // The painter receives the full screen size, not the view size; the view's own size is
        // applied later in update.
        fpainter = new Painter_Farm(infoarr, 60, 48, 2, 3, 0, scrnWidth, scrnHeight);
        
        
        
        
        setFocusable(true);
        //將SurfaceView設置為透明背景
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);	
	
    }
    	
	
    public SurfaceView_Farm(Context context) {
    	super(context);
		
		SQLiteDatabase myDb = DbUtil.getDb("idlebrave",context);//資料庫對象		
		Cursor c = myDb.rawQuery("select * from FARM_STATUS where "
				   + "opened=1 ", null);
		// This constructor stores the empty array in the field and passes that same array to the
		// painter.
		animalArray = new AnimalInfo[0];
		
		
		c.close();
		myDb.close();	



		scrnWidth = context.getResources().getDisplayMetrics().widthPixels;//螢幕長寬
		scrnHeight = context.getResources().getDisplayMetrics().heightPixels;//螢幕長寬
		//addCallback這件事情使View與callback進行綁定，當SurfaceView建立、改變和銷分分別調用SurfaceHolder.Callback中三個方法。 
        getHolder().addCallback(this);  
        
        new BitmapFactory.Options().inScaled = false;
        fpainter = new Painter_Farm(animalArray, 60, 48, 2, 3, 0, scrnWidth, scrnHeight);
        
        
        
        
        setFocusable(true);
        //將SurfaceView設置為透明背景
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);		
		
	}


	@Override  
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {  
  
    }
    
    @Override  
    public void surfaceCreated(SurfaceHolder holder) {  
    	try{  
            // Each surface creation builds a new thread, so a surface that is recreated gets a
            // fresh thread; any exception here is silently dropped.
            thread = new Thread_Farm(getHolder(), this);  
            //為了讓執行緒一開始就執行，需呼叫Thread_Farm類別的setRunning方法，並將true傳入 
            thread.setRunning(true);  
            //呼叫Thread_Farm類別的start方法 
            thread.start();  
        }catch(Exception e){} 

  
    }  
  
    @Override  
    public void surfaceDestroyed(SurfaceHolder holder) {
    	// Only the flag is cleared; the thread is not joined, so a frame may still be in progress
    	// when the surface goes away.
    	thread.setRunning(false);  
    }
    //這是遊戲更新模組:負責更新資料和運算並且更新屏幕 
    public void update(){
    	   //取得view長寬
    	   fpainter.setX(getWidth()/2);
    	   // Recentering on every update follows size changes; for example a 1080×1920 view gives
    	   // x 540 and y 960.
    	   fpainter.setY(getHeight()/2);    	   
    	   // The painter receives the wall-clock time in milliseconds and works out its animation
    	   // timing from it.
    	   fpainter.update(System.currentTimeMillis());
    } 

    //這是遊戲繪製模組:負責繪製背景 
    public void render(Canvas canvas){ 
         fpainter.draw(canvas); 
     } 

		@Override
		public boolean onTouchEvent(MotionEvent event) { 
				// Returning true claims every touch event, so views beneath get none, yet nothing
				// here reacts to them.
				return true;
			}    


}
