/*
 * Adapts parallel shop data for a list, with one row per item name, built from either arrays or
 * Lists. The array constructor leaves the list fields unset, and the list constructor nulls every
 * array field. getView chooses the source by testing itemSerialArr for null. It fills a hidden
 * serial field, the name with its price, the icon and the effect text from CommonUtil.transEffect.
 * Every parallel collection must be at least as long as the names passed to super, which set the
 * row count.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ShopListAdapter extends ArrayAdapter<String> {
	private final Activity context;
	private final String[] itemSerialArr;
	private final String[] itemNameArr;
	private final Integer[] itemIconArr,itemPriceArr;
	private final String[] effectArr;
	List<String> itemSerialList,itemNameList;
	List<Integer> itemIconList,itemPriceList;
	List<String> effectList;

	public ShopListAdapter(Activity context,
			String[] itemSerialArr,String[] itemNameArr, Integer[] itemIconArr,Integer[] itemPriceArr,String[] effectArr) {
		super(context, R.layout.layout_shoplist, itemNameArr);
		this.context = context;
		this.itemSerialArr=itemSerialArr;
		this.itemNameArr = itemNameArr;
		this.itemIconArr = itemIconArr;
		this.itemPriceArr = itemPriceArr;
		this.effectArr=effectArr;
	}
	public ShopListAdapter(Activity context,
			List<String> itemSerialList,List<String> itemNameList, List<Integer> itemIconList,List<Integer> itemPriceList,List<String> effectList) {
		super(context, R.layout.layout_shoplist, itemNameList);
		this.context = context;
		// Nulling itemSerialArr is what steers getView to the list branch.
		itemSerialArr=null;itemNameArr=null;itemIconArr=null;itemPriceArr=null;effectArr=null;
		this.itemSerialList=itemSerialList;
		this.itemNameList = itemNameList;
		this.itemIconList = itemIconList;
		this.itemPriceList = itemPriceList;
		this.effectList=effectList;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// A new row is inflated on every call, and the recycled view argument is not used.
		View rowView = inflater.inflate(R.layout.layout_shoplist, null, true);
		if (itemSerialArr==null){
			TextView mSerialTextView = (TextView) rowView.findViewById(R.id.itemserial);
			TextView itemNameTextView = (TextView) rowView.findViewById(R.id.itemname);
			ImageView iconImageView = (ImageView) rowView.findViewById(R.id.itemicon);
			TextView itemEffectTextView = (TextView) rowView.findViewById(R.id.itemeffect);

			// The serial is stored in a hidden view, so it can still be read from the row without
			// being shown.
			mSerialTextView.setVisibility(View.GONE);
			mSerialTextView.setText(itemSerialList.get(position));

			// A price of 0 shows only the name; otherwise, for example, "Potion" with 50 shows as
			// "Potion  $50".
			itemNameTextView.setText(itemNameList.get(position)+(itemPriceList.get(position)==0?"":("  $"+itemPriceList.get(position))));
			iconImageView.setImageResource(itemIconList.get(position));
			itemEffectTextView.setText(CommonUtil.transEffect(effectList.get(position)));
		}else{
			TextView mSerialTextView = (TextView) rowView.findViewById(R.id.itemserial);
			TextView itemNameTextView = (TextView) rowView.findViewById(R.id.itemname);
			ImageView iconImageView = (ImageView) rowView.findViewById(R.id.itemicon);
			TextView itemEffectTextView = (TextView) rowView.findViewById(R.id.itemeffect);

			mSerialTextView.setVisibility(View.GONE);
			mSerialTextView.setText(itemSerialArr[position]);

			itemNameTextView.setText(itemNameArr[position]+(itemPriceArr[position]==0?"":("  $"+itemPriceArr[position])));
			iconImageView.setImageResource(itemIconArr[position]);
			itemEffectTextView.setText(CommonUtil.transEffect(effectArr[position]));
		}

		return rowView;
	}
}
