/*
 * Builds one list row per soldier from parallel name, level and trainer arrays, using a job code
 * that is fixed for the whole list. The job picks the portrait and a pair of class titles, and
 * level 80 or higher selects the second title. Rows are inflated fresh on each getView call.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SoldierListAdapter extends ArrayAdapter<String>{
	private final Activity context;
    private final String[] nameArr;
    private final String[] levelArr;
    private final String[] trainerArr;
    int job;

    MediaPlayer paperMp;
    boolean sndOn = true;


    
    /**
     * nameArr is handed to ArrayAdapter, so its length sets the row count; levelArr and trainerArr
     * need at least that many entries.
     */
    public SoldierListAdapter(Activity context, String[] nameArr, String[] levelArr, String[] trainerArr, int job) {
        super(context, R.layout.layout_adventurelog, nameArr);
        this.context = context;
        this.nameArr = nameArr;
        this.levelArr = levelArr;
        this.trainerArr = trainerArr;
        this.job = job;

    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        
        //只設一個inflated的任意名字view;
        View rowView= inflater.inflate(R.layout.layout_soldierdetail, null, true);

        ImageView heroimg = (ImageView) rowView.findViewById(R.id.soldierimg);
        
         
        TextView nametext = (TextView) rowView.findViewById(R.id.nametext);
        TextView leveltext = (TextView) rowView.findViewById(R.id.leveltext);
        TextView trainertext = (TextView) rowView.findViewById(R.id.trainertext);
        
        // An empty name is shown as a fixed placeholder label instead of a blank.
        if(nameArr[position].equals("") ){
        	nametext.setText("無名");
        }else{
            nametext.setText(nameArr[position]);
        }
        // Jobs 1 to 4 each set an image and a title; any other job leaves the image and level text
        // as the layout defines them.
        switch(job){
        case 1:
        	heroimg.setImageResource(R.drawable.helper_warrior1);
        	// The level string must be a whole number or parseInt throws NumberFormatException;
        	// for example "80" gives "LV80 聖騎士" and "79" gives "LV79 劍士".
        	if( Integer.parseInt( levelArr[position]) >= 80 ){
        		leveltext.setText("LV" + levelArr[position] + " 聖騎士");
        	}else{
        		leveltext.setText("LV" + levelArr[position] + " 劍士");
        	}
        	break;
        case 2:
        	heroimg.setImageResource(R.drawable.helper_hunter1);
        	if( Integer.parseInt( levelArr[position]) >= 80 ){
        		leveltext.setText("LV" + levelArr[position] + " 刺客");
        	}else{
        		leveltext.setText("LV" + levelArr[position] + " 獵人");
        	}        	
        	break;
        case 3:
        	heroimg.setImageResource(R.drawable.helper_wizard1);

        	if( Integer.parseInt( levelArr[position]) >= 80 ){
        		leveltext.setText("LV" + levelArr[position] + " 死靈法師");
        	}else{
        		leveltext.setText("LV" + levelArr[position] + " 法師");
        	}        	
        	break;
        case 4:
        	heroimg.setImageResource(R.drawable.helper_priest1);        	

        	if( Integer.parseInt( levelArr[position]) >= 80 ){
        		leveltext.setText("LV" + levelArr[position] + " 賢者");
        	}else{
        		leveltext.setText("LV" + levelArr[position] + " 祭司");
        	}
        	break;
        }
        
        // The trainer value is shown after a fixed prefix, with no check for an empty string.
        trainertext.setText("訓練者: " + trainerArr[position]);

        return rowView;
    }


}
