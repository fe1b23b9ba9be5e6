/*
 * Turns parallel battle-record arrays into list rows showing damage, losses, date and time. Only
 * the damage, killed, critical and time arrays are read when drawing. A critical flag of "1" adds
 * a highlighted prefix to the damage line.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class SoldierLogAdapter extends ArrayAdapter<String>{
	private final Activity context;
    private final String[] idArr;
    private final String[] mainIdArr;
    private final String[] damageArr;
    private final String[] killedArr;
    private final String[] criticalArr;
    private final String[] formatTimeArr;
    int job;

    MediaPlayer paperMp;
    boolean sndOn = true;


    
    /**
     * idArr is handed to ArrayAdapter, so its length sets the row count; the other arrays must be
     * at least as long.
     */
    public SoldierLogAdapter(Activity context, String[] idArr, String[] mainIdArr, String[] damageArr,
    		String[] killedArr, String[] criticalArr, String[] formatTimeArr) {
        super(context, R.layout.layout_adventurelog, idArr);
        this.context = context;
        this.idArr = idArr;
        this.mainIdArr = mainIdArr;
        this.damageArr = damageArr;
        this.killedArr = killedArr;
        this.criticalArr = criticalArr;
        this.formatTimeArr = formatTimeArr;

    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        
        //只設一個inflated的任意名字view;
        View rowView= inflater.inflate(R.layout.layout_soldierlogitem, null, true);
         
        TextView datetext = (TextView) rowView.findViewById(R.id.datetext);
        TextView timetext = (TextView) rowView.findViewById(R.id.timetext);
        TextView damagetext = (TextView) rowView.findViewById(R.id.damagetext);
        TextView killedtext = (TextView) rowView.findViewById(R.id.killedtext);
        
        // Only the exact string "1" counts as critical; any other value shows the plain damage
        // line.
        if( criticalArr[position].equals("1")){
        	damagetext.setText("(大成功!)\n造成BOSS傷害" + damageArr[position]);
        }else{
        	damagetext.setText("造成BOSS傷害" + damageArr[position]);
        }
        

        // The time string is split on single spaces: the first part goes to the date view and the
        // second to the time view. Without a space, index 1 throws ArrayIndexOutOfBoundsException.
        datetext.setText(formatTimeArr[position].split(" ")[0]);
        timetext.setText(formatTimeArr[position].split(" ")[1]);
        killedtext.setText("(折損" + killedArr[position] + "名人員)" );

        return rowView;
    }


}
