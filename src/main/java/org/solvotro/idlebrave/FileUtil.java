/*
 * Copies files on Android, chiefly the app's "idlebrave" SQLite database. exportDb writes a
 * timestamped copy of it to the public external storage root, and importDb overwrites it with a
 * file chosen through an Intent. Both go through copyFile and report the result in a Toast instead
 * of throwing. copy is a separate stream-based copy that also creates the destination's folders.
 */
package org.solvotro.idlebrave;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtil
{
	public static void copyFile(FileInputStream fromFile, FileOutputStream toFile) throws IOException
    {
        FileChannel fromChannel = null;
        FileChannel toChannel = null;
        try
        {
            fromChannel = fromFile.getChannel();
            toChannel = toFile.getChannel();
            // Copies the whole source, from position 0 up to its size, in one channel-to-channel
            // call.
            fromChannel.transferTo(0, fromChannel.size(), toChannel);
        }
        finally
        {
            // The nested finally still closes the destination channel when closing the source
            // channel throws.
            try
            {
                if (fromChannel != null)
                {
                    fromChannel.close();
                }
            }
            finally
            {
                if (toChannel != null)
                {
                    toChannel.close();
                }
            }
        }
    }
	
	public static void copy(File src, File dst) throws IOException
	{
		// Missing parent folders are created first. A null parent means dst has no folder part.
		File parent = dst.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		dst.createNewFile();
	    InputStream in = new FileInputStream(src);
	    try {
	        OutputStream out = new FileOutputStream(dst);
	        try {
	            // Transfer bytes from in to out
	            byte[] buf = new byte[1024];
	            int len;
	            // read returns -1 at end of stream, which ends the loop. Each pass writes only the
	            // len bytes actually read.
	            while ((len = in.read(buf)) > 0) {
	                out.write(buf, 0, len);
	            }
	        } finally {
	            out.close();
	        }
	    } finally {
	        in.close();
	    }
	}
	
	public static void exportDb(Context context, String tag)
	{
		String dbPath=context.getDatabasePath("idlebrave").getAbsolutePath();
		// The per-second timestamp in the name keeps successive exports from overwriting one
		// another.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    	String time=sdf.format(new Date());
		String externalPath=Environment.getExternalStoragePublicDirectory("").getAbsolutePath()+"/idlebrave_"+time+".db";
		File src=new File(dbPath);
		File dst=new File(externalPath);
		try
		{
			FileInputStream in = new FileInputStream(src);
			try
			{
				// The FileOutputStream made here is closed through its channel inside copyFile.
				copyFile(in, new FileOutputStream(dst));
			} finally
			{
				in.close();
			}
			Toast.makeText(context, "匯出至 內部儲存空間\n/idlebrave_"+time+".db　成功", Toast.LENGTH_LONG).show();
		} catch(Exception e)
		{
			// Any exception from opening or copying ends here and is only shown to the user.
			Toast.makeText(context, "失敗："+e.toString(), Toast.LENGTH_SHORT).show();
		}
	}
	
	public static void importDb(Context context, Intent data, String tag)
	{
		try
		{
			
			// The chosen document's URI is turned into a File by the file chooser library, and the
			// database file is then replaced with its bytes.
			File src=FileUtils.getFile(data.getData());
			
			String dbPath=context.getDatabasePath("idlebrave").getAbsolutePath();
			String fromPath=src.getAbsolutePath();
			File newFile=new File(fromPath);
			File oldFile=new File(dbPath);
			try
			{
				FileInputStream in = new FileInputStream(newFile);
				try
				{
					copyFile(in, new FileOutputStream(oldFile));
				} finally
				{
					in.close();
				}
			} catch(FileNotFoundException e)
			{
				Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
			} catch(IOException e)
			{
				Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
			}
		} catch(Exception e)
		{
			// Errors outside the copy itself, such as from resolving the chosen file, are shown
			// with an "exception=" prefix.
			Toast.makeText(context, "exception="+e.toString(), Toast.LENGTH_LONG).show();
		}
	}
}
