/*
 * Posts a status-bar notification that opens TitleActivity when tapped: one method for the return
 * from an expedition, and an overload for the return from training. Each method branches on the
 * API level. Below Android O it builds the notification with the platform Notification.Builder,
 * with auto-cancel, sound and vibration. From O onward it first registers a low-importance
 * channel, then builds through NotificationCompat with a back stack from TaskStackBuilder. Both
 * methods post under the same id, so a later call replaces the notification from an earlier one.
 */
package org.solvotro.idlebrave;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

/**
 * Suppresses the warnings for the deprecated Notification constructor,
 * Notification.Builder(Context) and getNotification() used on the pre-O path.
 */
@SuppressWarnings("deprecation")
public class NotificationHelper {
		private Context mContext;
		private Notification mNotification;
	    /**
	     * One id is shared by every post from both methods, so posting again replaces the
	     * notification already shown instead of adding a second one.
	     */
	    private int NOTIFICATION_ID = 1;
	    private CharSequence mContentTitle;
	    private PendingIntent mContentIntent;
	    private Notification.Builder builder;

		public NotificationHelper(Context context) {
	        mContext = context;
	    }
		
		/**
		 * 創建通知
		 */
		public void createNotification(String notificationText) {
			// Channels exist only from Android O, so older releases take the builder path, which
			// has no channel id.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
				NotificationManager mNotificationManger = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
	        
		        long when = System.currentTimeMillis();
		        
		        builder = new Notification.Builder(mContext);
		        mNotification = new Notification (R.drawable.idleicon, "探險歸來了！", when);
		        mNotification.defaults |= Notification.DEFAULT_SOUND;  
		        mNotification.defaults |= Notification.DEFAULT_VIBRATE; 
		        
		        mContentTitle = "探險歸來了！";
		        Intent notificationIntent = new Intent(mContext, TitleActivity.class);
		        
		        // CLEAR_TOP with SINGLE_TOP brings an existing TitleActivity to the front and
		        // delivers the intent to it, instead of stacking a new copy on top.
		        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        
		        
		        mContentIntent = PendingIntent.getActivity(mContext,0 ,notificationIntent ,0);
		        
		        
		        builder.setContentTitle(mContentTitle);
		        builder.setContentText("");
		        builder.setSmallIcon(R.drawable.idleicon);
		        builder.setContentIntent(mContentIntent);
		        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		        // getNotification() returns a fresh notification from the builder and replaces the
		        // one made with the constructor above, so the title, icon, intent, sound and
		        // vibration all come from the builder calls.
		        mNotification=builder.getNotification();
		        // Plain assignment replaces any flags the builder set, and FLAG_AUTO_CANCEL
		        // removes the notification once it is tapped.
		        mNotification.flags=Notification.FLAG_AUTO_CANCEL;
		        System.out.println("show the notification");
		        mNotificationManger.notify(NOTIFICATION_ID, mNotification); 
			}else{
				NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
				 
		        // Registering a channel id that already exists leaves its importance unchanged, so
		        // this call can repeat on every post; IMPORTANCE_LOW posts without sound.
		        NotificationChannel channel = new NotificationChannel("channel_1", "任務通知", NotificationManager.IMPORTANCE_LOW);
		        mNotificationManager.createNotificationChannel(channel);
		        NotificationCompat.Builder builder2 = new NotificationCompat.Builder(mContext, "channel_1")
		        		.setSmallIcon(R.drawable.idleicon)
		                .setContentText("探險歸來了");
		        Intent notificationIntent = new Intent(mContext, TitleActivity.class);
		        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
		        // Adds any parent activities declared for TitleActivity in the manifest, so Back
		        // from the opened screen walks that chain.
		        stackBuilder.addParentStack(TitleActivity.class);
		        stackBuilder.addNextIntent(notificationIntent);
		        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
		        // it on each call.
		        PendingIntent pendingIntent =  stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		        builder2.setContentIntent(pendingIntent);

		        mNotificationManager.notify(NOTIFICATION_ID, builder2.build());
			}
		}
		
		/**
		 * 創建通知
		 */
		public void createNotification(String notificationText,int type) {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
				NotificationManager mNotificationManger = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
	        
		        long when = System.currentTimeMillis();
		        
		        builder = new Notification.Builder(mContext);
		        mNotification = new Notification (R.drawable.idleicon, "訓練歸來了！", when);
		        mNotification.defaults |= Notification.DEFAULT_SOUND;  
		        mNotification.defaults |= Notification.DEFAULT_VIBRATE; 
		        
		        mContentTitle = "訓練歸來了！";  
		        Intent notificationIntent = new Intent(mContext, TitleActivity.class);
		        
		        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        
		        
		        mContentIntent = PendingIntent.getActivity(mContext,0 ,notificationIntent ,0);
		        
		        
		        builder.setContentTitle(mContentTitle);
		        builder.setContentText("");
		        builder.setSmallIcon(R.drawable.idleicon);
		        builder.setContentIntent(mContentIntent);
		        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		        mNotification=builder.getNotification();
		        mNotification.flags=Notification.FLAG_AUTO_CANCEL;
		        mNotificationManger.notify(NOTIFICATION_ID, mNotification); 
			}else{
				NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
				 
		        NotificationChannel channel = new NotificationChannel("channel_1", "任務通知", NotificationManager.IMPORTANCE_LOW);
		        mNotificationManager.createNotificationChannel(channel);
		        NotificationCompat.Builder builder2 = new NotificationCompat.Builder(mContext, "channel_1")
		        		.setSmallIcon(R.drawable.idleicon)
		                .setContentText("訓練歸來了");
		        Intent notificationIntent = new Intent(mContext, TitleActivity.class);
		        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
		        stackBuilder.addParentStack(TitleActivity.class);
		        stackBuilder.addNextIntent(notificationIntent);
		        PendingIntent pendingIntent =  stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		        builder2.setContentIntent(pendingIntent);

		        mNotificationManager.notify(NOTIFICATION_ID, builder2.build());
			}
		}
}
