/*
 * Binds rows of inventory entries to a list, each with a name, icon, effect text, optional count
 * and up to three action buttons, and turns button clicks into SQLite writes on the user database.
 * Rows come either from parallel lists (list mode, dataId null) or from parallel arrays (array
 * mode), and that choice decides how each click refreshes the screen. In list mode, clicks edit
 * the lists in place and call notifyDataSetChanged. In array mode, clicks ask the owning
 * ItemTabActivity or EquipTabActivity to reload, or finish the activity. The type string picks
 * which buttons show and which click branch runs. The pressed field tells a click whether to use
 * the first free backpack slot or to swap into one chosen slot.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Row count comes from the list or array given to super, so in list mode, removing from
 * itemNameList shrinks the visible list after notifyDataSetChanged.
 */
public class ItemListAdapter extends ArrayAdapter<String> {
    private final Activity context;
    /**
     * Database ids of the rows in array mode; null means list mode, and getView and every click
     * handler branch on that.
     */
    private final Integer[] dataId;
    private final String[] itemNameArr;
    private final Integer[] itemIconArr;
    private final String[] effectArr;
    private final String type;
    /**
     * Optional stack sizes for array mode; when null, no "x" count text is drawn.
     */
    private final Integer[] itemCount;
    /**
     * Set only when type is "item"; the array-mode item branch uses it to reload.
     */
    private final ItemTabActivity itemContext;
    /**
     * Set only for "equip" or "equipwithtype"; array-mode equip and sell use it to reload.
     */
    private final EquipTabActivity equipContext;
    /**
     * -1 means no backpack slot was chosen, so item clicks fill the first free slot; any other
     * value is a BACKPACK row id to swap into, after which the activity finishes.
     */
    private int pressed = -1;

    /**
     * The list-mode fields below are parallel, indexed by row position; removals must touch every
     * list that is filled, or rows fall out of step.
     */
    List<Integer> dataIdList = new ArrayList<>();
    List<String> itemNameList = new ArrayList<>();
    List<Integer> imgIdList = new ArrayList<>();
    List<Integer> itemCountList = new ArrayList<>();
    List<String> effectList = new ArrayList<>();
    /**
     * Value 1 marks an equipped row; it stays empty unless the first constructor supplies it, and
     * getView skips it then.
     */
    List<Integer> statusList = new ArrayList<>();
    /**
     * Item template ids used for the backpack and fill updates, while dataIdList holds ITEM row
     * ids; one row can stand for several ITEM rows sharing an itemid.
     */
    List<Integer> itemIdList = new ArrayList<>();

    /**
     * List mode with equip status and no counts, so itemCountList and itemIdList stay empty and no
     * count text appears.
     */
    public ItemListAdapter(Activity context, List<Integer> dataIdList, List<String> itemNameList,
                               List<Integer> imgId, List<String> effectList, List<Integer> statusList, String type) {
        super(context, R.layout.layout_itemlist, itemNameList);
        // Array fields are nulled so dataId == null selects list mode everywhere.
        dataId = null;
        itemNameArr = null;
        itemIconArr = null;
        effectArr = null;
        itemCount = null;

        this.statusList = statusList;

        this.context = context;
        this.dataIdList = dataIdList;
        this.itemNameList = itemNameList;
        this.imgIdList = imgId;
        this.effectList = effectList;
        this.type = type;

        // Casts the activity by type, so a "item" adapter hosted by anything other than
        // ItemTabActivity throws ClassCastException here; unknown types leave both contexts null.
        if ("item".equals(type)) {
            itemContext = (ItemTabActivity) context;
            equipContext = null;
        } else if ("equip".equals(type) || "equipwithtype".equals(type)) {
            itemContext = null;
            equipContext = (EquipTabActivity) context;
        } else {
            itemContext = null;
            equipContext = null;
        }
    }

    /**
     * List mode with stack counts and item template ids, used for the item tab; statusList stays
     * empty, so no row shows as equipped.
     */
    public ItemListAdapter(Activity context, List<Integer> dataIdList, List<String> itemNameList,
                           List<Integer> imgId, List<String> effectList, List<Integer> itemCountList,
                           List<Integer> itemIdList, String type, int pressed) {
        super(context, R.layout.layout_itemlist, itemNameList);
        dataId = null;
        itemNameArr = null;
        itemIconArr = null;
        effectArr = null;
        itemCount = null;

        this.context = context;
        this.dataIdList = dataIdList;
        this.itemNameList = itemNameList;
        this.imgIdList = imgId;
        this.effectList = effectList;
        this.itemCountList = itemCountList;
        this.itemIdList = itemIdList;
        this.type = type;

        if ("item".equals(type)) {
            itemContext = (ItemTabActivity) context;
            equipContext = null;
        } else if ("equip".equals(type) || "equipwithtype".equals(type)) {
            itemContext = null;
            equipContext = (EquipTabActivity) context;
        } else {
            itemContext = null;
            equipContext = null;
        }

        this.pressed = pressed;
    }

    /**
     * Array mode without counts or a chosen slot, so pressed stays -1.
     */
    public ItemListAdapter(Activity context, Integer[] dataId, String[] itemNameArr, Integer[] itemIconArr, String[] effectArr, String type) {
        super(context, R.layout.layout_itemlist, itemNameArr);
        this.context = context;
        this.dataId = dataId;
        this.itemNameArr = itemNameArr;
        this.itemIconArr = itemIconArr;
        this.effectArr = effectArr;
        this.type = type;
        itemCount = null;

        if ("item".equals(type)) {
            itemContext = (ItemTabActivity) context;
            equipContext = null;
        } else if ("equip".equals(type) || "equipwithtype".equals(type)) {
            itemContext = null;
            equipContext = (EquipTabActivity) context;
        } else {
            itemContext = null;
            equipContext = null;
        }
    }

    /**
     * Same as the previous array constructor but with a backpack slot id to swap into.
     */
    public ItemListAdapter(Activity context, Integer[] dataId, String[] itemNameArr, Integer[] itemIconArr, String[] effectArr, String type, int pressed) {
        super(context, R.layout.layout_itemlist, itemNameArr);
        this.context = context;
        this.dataId = dataId;
        this.itemNameArr = itemNameArr;
        this.itemIconArr = itemIconArr;
        this.effectArr = effectArr;
        this.type = type;
        itemCount = null;

        if ("item".equals(type)) {
            itemContext = (ItemTabActivity) context;
            equipContext = null;
        } else if ("equip".equals(type) || "equipwithtype".equals(type)) {
            itemContext = null;
            equipContext = (EquipTabActivity) context;
        } else {
            itemContext = null;
            equipContext = null;
        }

        this.pressed = pressed;
    }

    /**
     * Array mode with counts, drawn as "x" plus the count.
     */
    public ItemListAdapter(Activity context, Integer[] dataId, String[] itemNameArr, Integer[] itemIconArr, String[] effectArr, Integer[] itemCount, String type, int pressed) {
        super(context, R.layout.layout_itemlist, itemNameArr);
        this.context = context;
        this.dataId = dataId;
        this.itemNameArr = itemNameArr;
        this.itemIconArr = itemIconArr;
        this.effectArr = effectArr;
        this.type = type;
        this.itemCount = itemCount;

        if ("item".equals(type)) {
            itemContext = (ItemTabActivity) context;
            equipContext = null;
        } else if ("equip".equals(type) || "equipwithtype".equals(type)) {
            itemContext = null;
            equipContext = (EquipTabActivity) context;
        } else {
            itemContext = null;
            equipContext = null;
        }

        this.pressed = pressed;
    }

    /**
     * Inflates a row from layout_itemlist, sets button visibility by type, fills the texts from
     * lists or arrays, and attaches three click handlers that capture position.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View item = inflater.inflate(R.layout.layout_itemlist, null, true);
        TextView itemName = item.findViewById(R.id.itemname);
        ImageView itemIcon = item.findViewById(R.id.itemicon);
        TextView itemEffect = item.findViewById(R.id.itemeffect);
        Button buttonBackpack = item.findViewById(R.id.backpackbt);
        Button buttonFill = item.findViewById(R.id.fillbt);
        Button buttonSell = item.findViewById(R.id.sellbt);
        TextView textViewItemCount = item.findViewById(R.id.counttext);

        // All three buttons get the same size factors through UIUtil before their visibility is
        // set.
        UIUtil.setViewSize_Linear(context, buttonBackpack, 0.16, 0.05);
        UIUtil.setViewSize_Linear(context, buttonFill, 0.16, 0.05);
        UIUtil.setViewSize_Linear(context, buttonSell, 0.16, 0.05);

        // Item rows offer "put in backpack" only; fill survives only in list mode because its
        // handler reads itemIdList and itemCountList.
        if ("item".equals(type)) {
            buttonBackpack.setText("放背包");
            buttonSell.setVisibility(View.GONE);
            if (dataId != null) {
                buttonFill.setVisibility(View.GONE);
            }
        } else if ("equip".equals(type) || "equipwithtype".equals(type)) {
            // Equip rows relabel the main button "equip"; "equipwithtype" also hides selling.
            buttonFill.setVisibility(View.GONE);
            buttonBackpack.setText("裝備");

            if ("equipwithtype".equals( type)) {
                buttonSell.setVisibility(View.GONE);
            }
        } else if ("mineral".equals( type)) {
            // Mineral rows are display-only, with no buttons.
            buttonBackpack.setVisibility(View.GONE);
            buttonFill.setVisibility(View.GONE);
            buttonSell.setVisibility(View.GONE);
        }

        // Equipped rows show "equipped" and disable both equip and sell; the size check keeps
        // modes without status from indexing an empty list.
        if (statusList.size() != 0 && statusList.get(position) == 1) {
            buttonBackpack.setText("已裝備");
            buttonBackpack.setEnabled(false);
            buttonBackpack.setTextColor(Color.WHITE);
            buttonBackpack.setBackgroundResource(R.drawable.button_3_pressed);
            buttonSell.setEnabled(false);
            buttonSell.setTextColor(Color.WHITE);
            buttonSell.setBackgroundResource(R.drawable.button_3_pressed);
        }

        if (dataId == null) {
            itemName.setText(itemNameList.get(position));
            itemIcon.setImageResource(imgIdList.get(position));
            itemEffect.setText(CommonUtil.transEffect(effectList.get(position)));
            // Count text appears only when counts were supplied, e.g. 3 gives "x3".
            if (itemCountList.size() != 0) {
                textViewItemCount.setText("x" + String.valueOf(itemCountList.get(position)));
            }
        } else {
            itemName.setText(itemNameArr[position]);
            itemIcon.setImageResource(itemIconArr[position]);
            itemEffect.setText(CommonUtil.transEffect(effectArr[position]));
            if (itemCount != null) {
                textViewItemCount.setText("x" + itemCount[position]);
            }
        }

        // The main button's action depends on type, mode and pressed, giving six separate database
        // paths.
        buttonBackpack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("type=" + type + ", pressed=" + pressed);
                if ("item".equals(type)) {
                    // List mode: one row can stand for several stacked ITEM rows of the same
                    // itemid.
                    if (dataId == null) {
                        if (pressed == -1) {
                            SQLiteDatabase dbUser = DbUtil.getDb("idlebrave", context);

                            // Picks the free, available backpack slot with the lowest id; if none
                            // exists, nothing changes.
                            Cursor cursor = dbUser.rawQuery("select * from BACKPACK where available=1 and itemid=0 order by id", null);
                            if (cursor.getCount() != 0) {
                                cursor.moveToFirst();
                                // The slot takes the row's itemid and the level of the ITEM row
                                // dataIdList points at.
                                dbUser.execSQL("update BACKPACK set itemid=" + String.valueOf(itemIdList.get(position)) + ",level=" +
                                        "(select level from ITEM where id=" + String.valueOf(dataIdList.get(position)) + ") where id=" + cursor.getInt(0));
                                // Deletes one ITEM row with that itemid, not necessarily the one
                                // whose level was copied.
                                dbUser.execSQL("delete from ITEM where id=(select id from ITEM where itemid=" + String.valueOf(itemIdList.get(position)) + " limit 1)");

                                // A stack of 3 drops to 2 and the row stays; a stack of 1 removes
                                // the row from all six lists.
                                if (itemCountList.get(position) > 1) {
                                    itemCountList.set(position, itemCountList.get(position) - 1);
                                } else {
                                    dataIdList.remove(position);
                                    itemNameList.remove(position);
                                    imgIdList.remove(position);
                                    effectList.remove(position);
                                    itemCountList.remove(position);
                                    itemIdList.remove(position);
                                }

                                notifyDataSetChanged();
                            }

                            cursor.close();
                            dbUser.close();
                        } else {
                            SQLiteDatabase dbUser = DbUtil.getDb("idlebrave", context);

                            // Reads what the chosen slot holds before overwriting it, so the old
                            // item can be put back into ITEM.
                            Cursor cursorBackpack = dbUser.rawQuery("select itemid,level from BACKPACK where id=" + pressed, null);
                            int itemidTemp = 0;
                            int levelTemp = 0;
                            if (cursorBackpack.getCount() != 0) {
                                cursorBackpack.moveToFirst();
                                itemidTemp = cursorBackpack.getInt(0);
                                levelTemp = cursorBackpack.getInt(1);
                            }

                            cursorBackpack.close();

                            // Moves the selected ITEM row's itemid and level into the chosen slot,
                            // then deletes that ITEM row.
                            dbUser.execSQL("update BACKPACK set itemid=" +
                                    "(select itemid from ITEM where id=" + String.valueOf(dataIdList.get(position)) + "),level=" +
                                    "(select level from ITEM where id=" + String.valueOf(dataIdList.get(position)) + ") where id=" + pressed);
                            dbUser.execSQL("delete from ITEM where id=" + String.valueOf(dataIdList.get(position)));

                            // An itemid of 0 marks an empty slot; otherwise the displaced item
                            // returns to ITEM with its level, completing the swap.
                            if (itemidTemp != 0) {
                                dbUser.execSQL("insert into ITEM (itemid,level) values (" + itemidTemp + "," + levelTemp + ")");
                            }

                            dbUser.close();

                            // With a chosen slot, the work is done, so the screen closes instead
                            // of refreshing.
                            context.finish();
                        }
                    } else {
                        if (pressed == -1) {
                            SQLiteDatabase dbUser = DbUtil.getDb("idlebrave", context);

                            Cursor cursor = dbUser.rawQuery("select * from BACKPACK where available=1 and itemid=0 order by id", null);
                            if (cursor.getCount() != 0) {
                                cursor.moveToFirst();
                                // Array mode copies itemid and level from the exact ITEM row
                                // dataId names, then deletes that row.
                                dbUser.execSQL("update BACKPACK set itemid=(select itemid from ITEM where id=" + String.valueOf(dataId[position]) + ")," +
                                        "level=(select level from ITEM where id=" + String.valueOf(dataId[position]) + ") where id=" + cursor.getInt(0));
                                dbUser.execSQL("delete from ITEM where id=" + String.valueOf(dataId[position]));

                                // Array mode has no lists to edit, so the activity reloads its
                                // data.
                                itemContext.loadItem();
                            }

                            cursor.close();
                            dbUser.close();
                        } else {
                            SQLiteDatabase dbUser = DbUtil.getDb("idlebrave", context);

                            // Same swap as list mode: save the slot, overwrite it, delete the
                            // source, and reinsert the old item when the slot was not empty.
                            Cursor cursorBackpack = dbUser.rawQuery("select itemid,level from BACKPACK where id=" + pressed, null);
                            int itemidTemp = 0;
                            int levelTemp = 0;
                            if (cursorBackpack.getCount() != 0) {
                                cursorBackpack.moveToFirst();
                                itemidTemp = cursorBackpack.getInt(0);
                                levelTemp = cursorBackpack.getInt(1);
                            }

                            cursorBackpack.close();

                            dbUser.execSQL("update BACKPACK set itemid=" +
                                    "(select itemid from ITEM where id=" + String.valueOf(dataId[position]) + ")," +
                                    "level=(select level from ITEM where id=" + String.valueOf(dataId[position]) + ") where id=" + pressed);
                            dbUser.execSQL("delete from ITEM where id=" + String.valueOf(dataId[position]));

                            if (itemidTemp != 0) {
                                dbUser.execSQL("insert into ITEM (itemid,level) values (" + itemidTemp + "," + levelTemp + ")");
                            }

                            dbUser.close();
                            // Reloads before finishing, so the activity holds current data as it
                            // closes.
                            itemContext.loadItem();
                            context.finish();
                        }
                    }
                } else if ("equip".equals(type) || "equipwithtype".equals(type)) {
                    // Equip flow: find the equipment template id, look up its slot type in the
                    // asset database, and use that type as an ATTRIBUTE column name holding the
                    // equipped template id.
                    if (dataId == null) {
                        // This local type shadows the field, which is why the end of the branch
                        // reads ItemListAdapter.this.type.
                        String type = "";
                        int equipLast = 0;
                        int equipthis = 0;

                        SQLiteDatabase dbUser = DbUtil.getDb("idlebrave", context);
                        Cursor cursorEquipid = dbUser.rawQuery("select * from EQUIP where id=" + String.valueOf(dataIdList.get(position)), null);
                        if (cursorEquipid.getCount() != 0) {
                            cursorEquipid.moveToFirst();
                            // Column 1 of the user EQUIP row is the equipid, the template id
                            // shared with the asset EQUIP table.
                            equipthis = cursorEquipid.getInt(1);
                        }

                        cursorEquipid.close();
                        SQLiteDatabase dbAsset = DbUtil.getDbAsset("idlebrave_asset", context);
                        Cursor cursorType = dbAsset.rawQuery("select type from EQUIP where id=" + equipthis, null);
                        if (cursorType.getCount() != 0) {
                            cursorType.moveToFirst();
                            // If no asset row matches, type stays empty and the following SQL
                            // names no column.
                            type = cursorType.getString(0);
                        }

                        cursorType.close();
                        Cursor cursorLast = dbUser.rawQuery("select " + type + " from ATTRIBUTE", null);
                        if (cursorLast.getCount() != 0) {
                            cursorLast.moveToFirst();
                            equipLast = cursorLast.getInt(0);
                        }

                        cursorLast.close();
                        // 0 in the slot column means nothing is equipped there yet.
                        if (equipLast != 0) {
                            // Clears the old item's flag before the new one is set, so equipping
                            // the item already worn ends with its flag at 1.
                            dbUser.execSQL("update EQUIP set equiped=0 where equipid=" + equipLast);

                            // Maps the old equipid back to a user EQUIP row id to find and clear
                            // its row in statusList; only the first match is used.
                            Cursor cursor=dbUser.rawQuery("select id from EQUIP where equipid="+equipLast, null);
                            if (cursor.getCount()!=0){
                                cursor.moveToFirst();
                                int equip=cursor.getInt(0);
                                for (int i=0; i<statusList.size(); i++){
                                    if (dataIdList.get(i)==equip){
                                        statusList.set(i, 0);
                                    }
                                }
                            }

                            cursor.close();
                        }

                        // The update has no WHERE, so it writes the one ATTRIBUTE row that holds
                        // the slots.
                        dbUser.execSQL("update ATTRIBUTE set " + type + "=" + equipthis);
                        dbUser.execSQL("update EQUIP set equiped=1 where equipid=" + equipthis);

                        dbUser.close();
                        dbAsset.close();

                        // Marks this row equipped locally, matching the database without a reload.
                        statusList.set(position, 1);
                        notifyDataSetChanged();

                        // "equipwithtype" was opened to fill one slot, so it closes after
                        // equipping.
                        if ("equipwithtype".equals(ItemListAdapter.this.type)) {
                            context.finish();
                        }
                    } else {
                        String type = "";
                        int equipLast = 0;
                        int equipthis = 0;

                        SQLiteDatabase dbUser = DbUtil.getDb("idlebrave", context);
                        // Array mode repeats the lookup using dataId.
                        Cursor cursorEquipid = dbUser.rawQuery("select * from EQUIP where id=" + String.valueOf(dataId[position]), null);
                        if (cursorEquipid.getCount() != 0) {
                            cursorEquipid.moveToFirst();
                            equipthis = cursorEquipid.getInt(1);
                        }

                        cursorEquipid.close();

                        SQLiteDatabase dbAsset = DbUtil.getDbAsset("idlebrave_asset", context);
                        Cursor cursorType = dbAsset.rawQuery("select type from EQUIP where id=" + equipthis, null);
                        if (cursorType.getCount() != 0) {
                            cursorType.moveToFirst();
                            type = cursorType.getString(0);
                        }

                        cursorType.close();

                        Cursor cursorLast = dbUser.rawQuery("select " + type + " from ATTRIBUTE", null);
                        if (cursorLast.getCount() != 0) {
                            cursorLast.moveToFirst();
                            equipLast = cursorLast.getInt(0);
                        }

                        cursorLast.close();

                        // Here the new item is equipped first and the old one cleared afterwards,
                        // so the check below must skip equipLast == equipthis, or the new flag
                        // would be cleared.
                        dbUser.execSQL("update ATTRIBUTE set " + type + "=" + equipthis);
                        dbUser.execSQL("update EQUIP set equiped=1 where equipid=" + equipthis);

                        System.out.println("update EQUIP set equiped=1 where equipid=" + equipthis);

                        if (equipLast != 0 && equipLast != equipthis) {
                            dbUser.execSQL("update EQUIP set equiped=0 where equipid=" + equipLast);

                            System.out.println("update EQUIP set equiped=0 where equipid=" + equipLast);
                        }

                        dbUser.close();
                        dbAsset.close();

                        // Array mode has no status list, so the activity rebuilds the rows.
                        equipContext.loadEquip();

                        if ("equipwithtype".equals(ItemListAdapter.this.type)) {
                            context.finish();
                        }
                    }
                }
            }
        });

        // Fill puts one copy of the stack into each free available backpack slot until the slots
        // or the stack run out; only list mode shows this button.
        buttonFill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SQLiteDatabase dbUser = DbUtil.getDb("idlebrave", context);
                // Opens idlebrave_asset through getDb rather than getDbAsset, unlike the other
                // handlers.
                SQLiteDatabase dbAsset = DbUtil.getDb("idlebrave_asset", context);

                int level = 0;
                // The slot level comes from the item template in the asset database, not from a
                // user ITEM row.
                Cursor cursorLevel = dbAsset.rawQuery("select level from ITEM where id=" + String.valueOf(itemIdList.get(position)), null);
                if (cursorLevel.getCount() != 0) {
                    cursorLevel.moveToFirst();
                    level = cursorLevel.getInt(0);
                }

                cursorLevel.close();

                // Unlike the single-slot path, free slots are taken in the order the query returns
                // them, with no ORDER BY.
                Cursor cursor = dbUser.rawQuery("select * from BACKPACK where itemid=0 and available=1", null);
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    // Example: a stack of 3 with 5 free slots fills slot one (count 2) and slot
                    // two (count 1); the third fill removes the row and breaks, so 3 slots are
                    // used and 2 stay free.
                    for (int i = 0; i < cursor.getCount(); i++) {
                        dbUser.execSQL("update BACKPACK set itemid=" + String.valueOf(itemIdList.get(position)) + ", level=" + level + " where id=" + cursor.getInt(0));
                        // Each fill deletes one ITEM row with this itemid, keeping ITEM in step
                        // with the count.
                        dbUser.execSQL("delete from ITEM where id=(select id from ITEM where itemid=" + String.valueOf(itemIdList.get(position)) + " limit 1)");

                        if (itemCountList.get(position) > 1) {
                            itemCountList.set(position, itemCountList.get(position) - 1);
                            cursor.moveToNext();
                        } else {
                            dataIdList.remove(position);
                            itemNameList.remove(position);
                            imgIdList.remove(position);
                            effectList.remove(position);
                            itemCountList.remove(position);
                            itemIdList.remove(position);
                            // The row is gone, so position no longer names it and the loop must
                            // stop.
                            break;
                        }
                    }
                }

                cursor.close();
                dbUser.close();
                dbAsset.close();

                // With a chosen slot, the screen closes; otherwise the list redraws with the new
                // count.
                if (pressed != -1) {
                    context.finish();
                } else {
                    notifyDataSetChanged();
                }
            }
        });

        // Selling only acts on equip types; for item and mineral rows the button is hidden.
        buttonSell.setOnClickListener(new View.OnClickListener() {
            // Fields hold the price and equipid computed in onClick, so the dialog callback that
            // runs later can read them.
            private int sellPrice;
            private int sellEquipId;

            @Override
            public void onClick(View view) {
                if ("equip".equals(type) || "equipwithtype".equals(type)) {
                    SQLiteDatabase dbUser = DbUtil.getDb("idlebrave", context);

                    // The user EQUIP row id comes from the list or the array, by mode.
                    Cursor cursorEquip = dbUser.rawQuery("select * from EQUIP where id=" + String.valueOf(dataId == null ? dataIdList.get(position) : dataId[position]), null);
                    int equipid = 0;
                    if (cursorEquip.getCount() != 0) {
                        cursorEquip.moveToFirst();
                        equipid = cursorEquip.getInt(1);
                    }

                    cursorEquip.close();

                    SQLiteDatabase dbAsset = DbUtil.getDbAsset("idlebrave_asset", context);
                    // Base price comes from the asset database; a missing row leaves it at 0.
                    Cursor cursorEquipAsset = dbAsset.rawQuery("select price from EQUIP where id=" + equipid, null);
                    int price = 0;
                    if (cursorEquipAsset.getCount() != 0) {
                        cursorEquipAsset.moveToFirst();
                        price = cursorEquipAsset.getInt(0);
                    }

                    cursorEquipAsset.close();

                    AlertDialog b = new AlertDialog.Builder(context).create();
                    // Title and message ask to confirm a sale at half price.
                    b.setTitle("確認販賣");

                    // Integer halving rounds down: 151 sells for 75, 150 for 75.
                    sellPrice = price / 2;
                    b.setMessage("以半價$" + sellPrice + "賣出？");
                    sellEquipId = equipid;
                    b.setButton(AlertDialog.BUTTON_POSITIVE, "是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SQLiteDatabase db = DbUtil.getDb("idlebrave", context);
                            // Deletes by equipid, so every user EQUIP row sharing that template id
                            // is removed, not only the clicked row.
                            db.execSQL("delete from EQUIP where equipid=" + sellEquipId);
                            System.out.println("update ATTRIBUTE set gold=(case when (gold+" + sellPrice + ")<999999999 then (gold+" + sellPrice + ") else 999999999 end)");
                            // Gold is capped in SQL: at 999999990 gold, a 50 sale gives 999999999
                            // instead of 1000000040.
                            db.execSQL("update ATTRIBUTE set gold=(case when (gold+" + sellPrice + ")<999999999 then (gold+" + sellPrice + ") else 999999999 end)");
                            db.close();

                            // List mode drops the row from its five filled lists; counts and item
                            // ids are unused for equipment.
                            if (dataId == null) {
                                dataIdList.remove(position);
                                itemNameList.remove(position);
                                imgIdList.remove(position);
                                effectList.remove(position);
                                statusList.remove(position);

                                notifyDataSetChanged();
                            } else {
                                // Array mode reloads from the database instead.
                                equipContext.loadEquip();
                            }
                        }
                    });

                    // "No" only dismisses; nothing has been written yet.
                    b.setButton(AlertDialog.BUTTON_NEGATIVE, "否", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    b.show();

                    // The lookup connections close as soon as the dialog shows, so the "yes"
                    // callback opens its own connection.
                    dbUser.close();
                    dbAsset.close();
                }
            }
        });

        // The row is returned with its handlers bound to this position; positions shift after
        // removals, so rows rely on notifyDataSetChanged or a reload to rebind.
        return item;
    }
}
