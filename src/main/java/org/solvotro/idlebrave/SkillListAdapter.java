/*
 * Supplies list rows for skills from parallel arrays that are indexed by the row position. Each
 * row shows the name, icon, translated effect text and MP cost. It also holds the serial in a
 * hidden view, which can be read back from the row.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SkillListAdapter extends ArrayAdapter<String>{
	private final Activity context;
	private final String[] skillSerialArr;
    private final String[] skillNameArr;
    private final Integer[] skillIconArr;
    private final Integer[] skillMpArr;
    private final String[] effectArr;
    
    /**
     * All five arrays must have at least as many entries as skillNameArr; the name array is handed
     * to ArrayAdapter, so its length sets the row count.
     */
    public SkillListAdapter(Activity context, String[] skillSerialArr, String[] skillNameArr, Integer[] skillIconArr, Integer[] skillMpArr, String[] effectArr) {
        super(context, R.layout.layout_skilllist, skillNameArr);
        this.context = context;
        this.skillSerialArr = skillSerialArr;
        this.skillNameArr = skillNameArr;
        this.skillIconArr = skillIconArr;
        this.skillMpArr = skillMpArr;
        this.effectArr = effectArr;
    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        //只設一個inflated的任意名字view;
        View rowView= inflater.inflate(R.layout.layout_skilllist, null, true);
        
        TextView skSerial = (TextView) rowView.findViewById(R.id.skillserial);
        TextView skName = (TextView) rowView.findViewById(R.id.skillname);		 		
        ImageView skWeapon = (ImageView) rowView.findViewById(R.id.skillweapon); 
        TextView skEffect = (TextView) rowView.findViewById(R.id.skilleffect); 
        TextView skMp = (TextView) rowView.findViewById(R.id.skillmp); 

        skSerial.setVisibility(View.GONE);
        System.out.println("position=" + position + "  " + skillNameArr[position]);
        
        skSerial.setText(skillSerialArr[position]);
        skName.setText(skillNameArr[position]);
        // skillIconArr holds drawable resource ids, not names.
        skWeapon.setImageResource(skillIconArr[position]);
        // effectArr already holds the combined effect string; only the translation step happens
        // here.
        skEffect.setText(CommonUtil.transEffect(effectArr[position]));
        skMp.setText("需求MP：" + skillMpArr[position]);
        
        
        return rowView;
    }


}
