/*
 * Builds one row per soldier from four parallel string arrays indexed by list position. The base
 * ArrayAdapter is given nameArr, so the row count equals its length and the other arrays need at
 * least as many entries. Each call to getView inflates a new soldier-detail row and fills in the
 * name, job icon, level title and trainer.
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

public class KilledSoldierListAdapter extends ArrayAdapter<String> {

    private final Activity context;
    private final String[] nameArr;
    private final String[] levelArr;
    private final String[] trainerArr;
    private final  String[] jobArr;

    MediaPlayer paperMp;
    boolean sndOn = true;

    public KilledSoldierListAdapter(Activity context,
                                    String[] nameArr, String[] levelArr, String[] trainerArr,String[] jobArr) {
        super(context, R.layout.layout_adventurelog, nameArr);
        this.context = context;
        this.nameArr = nameArr;
        this.levelArr = levelArr;
        this.trainerArr = trainerArr;
        this.jobArr = jobArr;
    }

    /**
     * The recycled view argument is not reused; every call inflates a new row.
     */
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        final View rowView= inflater.inflate(R.layout.layout_soldierdetail, null, true);
        ImageView iconimg = (ImageView) rowView.findViewById(R.id.soldierimg);
        TextView txtname = (TextView) rowView.findViewById(R.id.nametext);
        TextView txtlevel = (TextView) rowView.findViewById(R.id.leveltext);
        TextView txttrainer = (TextView) rowView.findViewById(R.id.trainertext);
        // An empty name is shown as a fixed placeholder label.
        if(nameArr[position].equals("")){
            txtname.setText("無名");
        }else{
            txtname.setText(nameArr[position]);
        }
        // The job's last decimal digit picks the icon and class title; for example, job 23 gives 3
        // and the wizard icon. A level of 80 or more switches to the second title, so level 85
        // shows it and level 79 does not. Remainders other than 1 to 4 leave the icon and level
        // text as the layout has them. Non-numeric job or level strings throw
        // NumberFormatException.
        switch(Integer.parseInt(jobArr[position])%10){
            case 1:
                iconimg.setImageResource(R.drawable.helper_warrior1);
                if(Integer.parseInt(levelArr[position])>=80){
                    txtlevel.setText("LV"+levelArr[position]+" 聖騎士");
                }else{
                    txtlevel.setText("LV"+levelArr[position]+" 劍士");
                }
                break;
            case 2:
                iconimg.setImageResource(R.drawable.helper_hunter1);
                if(Integer.parseInt(levelArr[position])>=80){
                    txtlevel.setText("LV"+levelArr[position]+" 刺客");
                }else{
                    txtlevel.setText("LV"+levelArr[position]+" 獵人");
                }
                break;
            case 3:
                iconimg.setImageResource(R.drawable.helper_wizard1);
                if(Integer.parseInt(levelArr[position])>=80){
                    txtlevel.setText("LV"+levelArr[position]+" 死靈法師");
                }else{
                    txtlevel.setText("LV"+levelArr[position]+" 法師");
                }
                break;
            case 4:
                iconimg.setImageResource(R.drawable.helper_priest1);
                if(Integer.parseInt(levelArr[position])>=80){
                    txtlevel.setText("LV"+levelArr[position]+" 賢者");
                }else{
                    txtlevel.setText("LV"+levelArr[position]+" 祭司");
                }
                break;
            default:
        }
        // The trainer text is set for every row, whatever the job.
        txttrainer.setText("訓練者: "+trainerArr[position]);
        return rowView;
    };
}
