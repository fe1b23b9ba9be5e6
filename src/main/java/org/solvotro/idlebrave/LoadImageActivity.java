/*
 * Lets the user add pictures from the gallery picker or the camera and shows them as a stack of
 * table rows, one picture per row. The Select button opens a context menu, and the two plain
 * buttons start the same two actions. Each action starts another screen with request code 1 (pick)
 * or 2 (capture), and onActivityResult routes the answer to updateImageTableFromUri, which decodes
 * and scales the picture, appends it and redraws the whole table. The path field carries the
 * camera's target file from takePhoto to the result, and it is saved and restored across
 * recreation because the activity can be destroyed while the camera app is in front.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class LoadImageActivity extends Activity {
	Activity activity = null;
	Context context = null;
	Button header_left_btn, header_right_btn, take_photo, choose_gallery;
	TextView header_text;
	TableLayout image_table;
	
	/**
	 * File paths of added pictures: the gallery path comes from the MediaStore DATA column and the
	 * camera path from the path field. The table is drawn only from image_drawable, so this list
	 * is appended to and cleared but not read for display.
	 */
	ArrayList<String> image_list = new ArrayList<String>();
	ArrayList<Drawable> image_drawable = new ArrayList<Drawable>();
	String path = "";
	
	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loadimage);
		// Restores the camera target path saved by onSaveInstanceState, so a photo taken while
		// this activity was recreated can still be found in onActivityResult.
		if(savedInstanceState != null && savedInstanceState.getString("path") != null){
			path = savedInstanceState.getString("path");
		}

		activity = this;
		context = this;
		
		header_left_btn = (Button) findViewById(R.id.header_left_btn);
		header_right_btn = (Button) findViewById(R.id.header_right_btn);
		image_table = (TableLayout) findViewById(R.id.image_table);
		take_photo = (Button) findViewById(R.id.take_photo);
		choose_gallery = (Button) findViewById(R.id.choose_gallery);
		
		header_left_btn.setText("Select");
		header_right_btn.setText("Clear");
		
		// Registering lets the openContextMenu call below show the menu on an ordinary tap, not
		// only on a long press.
		registerForContextMenu(header_left_btn);
		header_left_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				openContextMenu(header_left_btn);
			}
        });
		
		header_right_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clear empties both lists and the visible rows, then deletes the files in the
				// LoadImg folder, so later additions start from an empty table.
				image_list.clear();
				image_drawable.clear();
				image_table.removeAllViews();
				deletePhotos();
			}
        });
		
		take_photo.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			    takePhoto();
			}
        });
		
		choose_gallery.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");//相片类型  
                // Request code 1 selects the gallery branch in onActivityResult.
                startActivityForResult(intent, 1);
			}
        });
    }
	
	/**
	 * Deletes every entry listed directly inside LoadImg on external storage, building each full
	 * path from the folder path and the trimmed file name. Nested folders are not walked.
	 */
	public void deletePhotos() {
		String file_path = Environment.getExternalStorageDirectory()+"/" + "LoadImg";
		File root_dir = new File(file_path);
		
		if (root_dir.isDirectory()) {
			File da[] = root_dir.listFiles();
			Log.v("Load Image", "Total Files To Delete=====>>>>>"+da.length);
			for (int d = 0; d < da.length; d++) {
				String path = file_path + File.separator
						+ da[d].getName().trim();
				System.out.println("File Full Path======>>>"+ path);
				File delete_file = new File(path);
				if(delete_file.exists()){
					delete_file.delete();
				}
			}
		}
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Post Image");
		MenuInflater inflater = getMenuInflater();
		// The menu item ids reuse R.id.choose_gallery and R.id.take_photo, which is how
		// onContextItemSelected tells them apart.
		inflater.inflate(R.menu.load_image, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.choose_gallery:
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");//相片类型  
				startActivityForResult(intent, 1);
				break;
			case R.id.take_photo:
				takePhoto();
				break;
			default:
				// Any other item is passed to the framework, and its answer becomes the return
				// value.
				result = super.onContextItemSelected(item);
				break;
		}
		return result;
	}
	
	public void takePhoto(){
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		File dir  = new File(Environment.getExternalStorageDirectory()+"/LoadImg");
		if(!dir.exists()){
			// mkdir creates only this last folder level, not missing parents.
			dir.mkdir();
		}
		
		Calendar cal = Calendar.getInstance();
		// Builds DAY-MONTH-YEAR HOUR-MINUTE-SECOND. MONTH is raised by one because Calendar months
		// start at 0, so January is written as 1. HOUR is Calendar's 12-hour field.
		String date = cal.get(Calendar.DAY_OF_MONTH)+"-"
				+(cal.get(Calendar.MONTH)+1) + "-"
				+cal.get(Calendar.YEAR)+ " "
				+cal.get(Calendar.HOUR) + "-"
				+cal.get(Calendar.MINUTE) + "-"
				+cal.get(Calendar.SECOND);
		String name = "LoadImg("+date+")";
		
		// Stored in the field, and not only in a local, because onActivityResult needs the same
		// file after the camera returns. EXTRA_OUTPUT tells the camera to write the full picture
		// there.
		path = String.format(Environment.getExternalStorageDirectory()+"/LoadImg/%s.png",name);
		File file = new File(path);
		
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		// Request code 2 selects the camera branch, which runs only on RESULT_OK.
		startActivityForResult(intent, 2);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		Uri uri;
		super.onActivityResult(requestCode, resultCode, data);
		Toast.makeText(this, "requestCode="+requestCode, Toast.LENGTH_SHORT).show();
		// 从相册选择照片
		if (requestCode == 1) {
			// This branch does not test resultCode. A cancelled pick gives null data, so uri stays
			// null and nothing is added.
			uri = data != null ? data.getData() : null;
			Toast.makeText(this, "photoUri="+uri, Toast.LENGTH_SHORT).show();
			if(uri != null){
			// Asks the content resolver for the DATA column of the picked item and reads its first
			// row to get a file path for image_list.
			String [] proj={MediaStore.Images.Media.DATA};
			Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(proj[0]);
			String imagePath = cursor.getString(columnIndex);
			cursor.close();
			Log.v("Load Image", "Gallery File Path=====>>>"+ imagePath);
			image_list.add(imagePath);
			Log.v("Load Image", "Image List Size=====>>>"+ image_list.size());
			// Display uses the content uri itself, not the file path just looked up.
			updateImageTableFromUri(uri);
			}
		}
		// execute after take photo by camera
		if(requestCode == 2 && resultCode == RESULT_OK){
			Log.v("Load Image", "Camera File Path=====>>>"+path);
			Log.v("Load Image", "Image List Size=====>>>"+image_list.size());
			image_list.add(path);
			// Wraps the saved file path as a file uri so the same decoder used for gallery picks
			// can read it.
			Uri photoUri = Uri.fromFile(new File(path));
			Toast.makeText(activity, "path="+path, Toast.LENGTH_SHORT).show();
			updateImageTableFromUri(photoUri);
		}
	}
	
	public void updateImageTableFromUri(Uri photoUri){
		try {
			Toast.makeText(activity, "updateImageTable", Toast.LENGTH_SHORT).show();
				Bitmap bm = null;
				// Decodes the full-size picture through the content resolver. Any failure here
				// skips the add below and lands in the catch block.
				bm = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
				Toast.makeText(activity, "bitmap="+bm, Toast.LENGTH_SHORT).show();
				// Scales to exactly 500 by 500 with filtering, so the aspect ratio is not kept. A
				// 4000x3000 photo becomes a 500x500 square.
				Drawable drawable = (Drawable) loadImagefromurl(Bitmap.createScaledBitmap(bm, 500, 500, true));
				image_drawable.add(drawable);
			
			// The table is rebuilt from scratch on each call, so with n stored drawables there are
			// n rows afterwards.
			image_table.removeAllViews();
			if(image_drawable.size() > 0){
				for(int dr = 0; dr < (image_drawable.size()); dr++ ){
					// Create the table row
			         TableRow tableRow = new TableRow(this);              
			         tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT) );
			         tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
			         tableRow.setPadding(5, 5, 5, 5);
			         
			      // ////////// Displaying images in rows ///////////// //
						for (int i = 0; i < 1; i++) {
							// Creating an image view
							ImageView img = new ImageView(this);
							// These layout params are replaced by the 200 by 200 size given to
							// addView below.
							img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
							
							// The drawable is set as the background, so it is stretched to fill
							// the view.
							img.setBackgroundDrawable(image_drawable.get(dr));
							
							// Each row holds one 200 by 200 cell whatever the scaled bitmap size.
							tableRow.addView(img,200,200);
						}
						// add the row to the table
						image_table.addView(tableRow);
				}
			}
		} catch (Exception e) {
			// Any exception, such as a decode failure or a null bitmap, is printed and shown as a
			// toast. The table is rebuilt only when the add succeeds first.
			System.out.println(e);
			Toast.makeText(this, "updateImageTable:"+e, Toast.LENGTH_SHORT).show();
		}
	}
	
	public Drawable loadImagefromurl(Bitmap bm){
	   // Wraps the bitmap in a BitmapDrawable using the constructor that takes no Resources.
	   Drawable d = new BitmapDrawable(bm);  
	   return d;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Saves the pending camera path so onCreate can restore it.
		outState.putString("path", path);
	}
}
