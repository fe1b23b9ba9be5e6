/*
 * Robolectric tests walk a new warrior through the town screens: the map, the item and equipment
 * shops, crafting, the warehouse tabs, antique appraisal, the bulletin board and the ruin choice.
 * Each test first writes rows with sql() to open a shop, set gold or hand over minerals. It then
 * builds each screen from the intent the previous click started, taps its views, and checks both
 * the SQLite rows the tap wrote and the texts the screen shows. A screen reads those rows when it
 * is built, so a screen already open keeps its old state and must be opened again to see a later
 * sql() write. number(), text(), row() and dialog() read results back.
 */
package org.solvotro.idlebrave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TownTest {

    /**
     * The main screen of the warrior made in setUp; the warehouse is opened from it and openMap()
     * starts from it.
     */
    GameMainActivity game;

    @Before
    public void setUp() {
        Media.allow();
        game = newPlayer();
    }

    /** A new warrior made through the title and the character screen, on the main screen (no start left queued). */
    static GameMainActivity newPlayer() {
        StartGameTest.clickStart();
        CreateCharaActivity create = Robolectric.buildActivity(CreateCharaActivity.class).setup().get();
        StartGameTest.chooseJob(create, R.id.warriorbt);
        ((EditText) create.findViewById(R.id.nameedit)).setText("勇者");
        create.findViewById(R.id.createbt).performClick();
        // The intent the character screen started is replayed, so the main screen gets whatever
        // extras the create click put on it.
        GameMainActivity game = Robolectric.buildActivity(GameMainActivity.class, shadowOf(create).getNextStartedActivity()).setup().get();
        // Cleared so that later getNextStartedActivity calls return only intents started by the
        // test's own clicks, such as the map intent in openMap.
        shadowOf(game).clearNextStartedActivities();
        return game;
    }

    /** Writes player rows as the adventure's claim (or another screen) would have written them. */
    static void sql(String... statements) {
        // Each helper opens and closes its own handle, so every statement has run before the next
        // screen is built and reads the rows.
        SQLiteDatabase db = DbUtil.getDb("idlebrave", RuntimeEnvironment.getApplication());
        for (String s : statements) {
            db.execSQL(s);
        }
        db.close();
    }

    /**
     * Returns column 0 of the first row as an int; the query must yield a row, because the
     * moveToFirst result is not checked before getInt.
     */
    static int number(String query) {
        SQLiteDatabase db = DbUtil.getDb("idlebrave", RuntimeEnvironment.getApplication());
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        db.close();
        return result;
    }

    MapActivity openMap() {
        return openMap(game);
    }

    /**
     * Builds a new MapActivity on each call, so it reflects the SHOP_STATUS rows as they stand at
     * call time.
     */
    static MapActivity openMap(GameMainActivity game) {
        game.findViewById(R.id.mapbt).performClick();
        return Robolectric.buildActivity(MapActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    /**
     * The class assertion runs before the build, so a tap that starts the wrong screen fails here
     * rather than at a later lookup.
     */
    static <T extends Activity> T open(Activity from, int button, Class<T> expected) {
        from.findViewById(button).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected, StartGameTest.classOf(intent));
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Row i of a list, made by the list's own adapter (its buttons are the ones a finger taps). */
    static View row(ListView list, int i) {
        // A null convertView makes the adapter inflate a new row on each call, so a row taken
        // before a change keeps its old texts; the tests call row() again after each action.
        return list.getAdapter().getView(i, null, list);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        // The latest dialog shown by any screen; the cast requires that it is an AlertDialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void answer(int button) {
        // Idling the main looper runs the work the click posted, so the asserts that follow see
        // its database writes and dialogs.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void placeAppearsOnMapWhenItsShopRowOpens() {
        // While SHOP_STATUS row 1 is closed the item shop button is hidden; the sql() write does
        // not touch this map, hence the second openMap.
        MapActivity map = openMap();
        assertEquals(View.INVISIBLE, map.findViewById(R.id.itemshopbt).getVisibility());
        sql("update SHOP_STATUS set opened=1 where id=1");
        map = openMap();
        assertEquals(View.VISIBLE, map.findViewById(R.id.itemshopbt).getVisibility());
        assertEquals(View.INVISIBLE, map.findViewById(R.id.weaponshopbt).getVisibility());
        open(map, R.id.itemshopbt, ItemShopActivity.class);
    }

    @Test
    public void buyItemForGoldAndRefuseWithTooLittle() {
        sql("update SHOP_STATUS set opened=1 where id=1", "update ATTRIBUTE set gold=100,lv=5");
        ItemShopActivity shop = open(openMap(), R.id.itemshopbt, ItemShopActivity.class);
        ListView list = shop.findViewById(R.id.shoplist);
        // The first offered item costs $5, which the purchase below multiplies.
        assertEquals("麵包  $5", text(row(list, 0), R.id.itemname));
        list.performItemClick(row(list, 0), 0, 0);
        View window = shadowOf(dialog()).getView();
        // add10 sets the count to 10, so the cost shown is 10 × 5 = 50.
        window.findViewById(R.id.add10bt).performClick();
        assertEquals("50", text(window, R.id.needtext));
        window.findViewById(R.id.buybt).performClick();
        // Gold 100 − 50 = 50, and each bought unit is its own ITEM row, so ten rows are counted.
        assertEquals(50, number("select gold from ATTRIBUTE"));
        assertEquals(10, number("select count(*) from ITEM where itemid=3"));
        assertEquals("50", text(shop, R.id.havegoldtext));

        list.performItemClick(row(list, 0), 0, 0);
        window = shadowOf(dialog()).getView();
        // The dialog now shows the 10 already owned. Two add10 taps ask for 20 × 5 = 100, more
        // than the 50 held, so the buy button is disabled and shows the refusal text.
        assertEquals("10", text(window, R.id.currtext));
        window.findViewById(R.id.add10bt).performClick();
        window.findViewById(R.id.add10bt).performClick();
        TextView buy = window.findViewById(R.id.buybt);
        assertEquals("錢不夠喔", buy.getText().toString());
        assertFalse(buy.isEnabled());
    }

    /** Starts a warehouse tab from the intent the warehouse gave it (Robolectric's tab host keeps tabs unstarted). */
    static <T extends Activity> T tab(WarehouseActivity house, String tag, Class<T> expected) {
        // The tab is looked up by its label, and the intent used is the one the warehouse put in
        // that tab spec.
        Intent intent = shadowOf(shadowOf(house.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
        assertEquals(expected, StartGameTest.classOf(intent));
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    @Test
    public void buyEquipmentThenSellItInTheWarehouse() {
        sql("update SHOP_STATUS set opened=1 where id=2", "update ATTRIBUTE set gold=150");
        EquipShopActivity shop = open(openMap(), R.id.weaponshopbt, EquipShopActivity.class);
        ListView list = shop.findViewById(R.id.shoplist);
        // Three pieces are offered; a bought piece leaves the list, so the count drops from 3 to 2
        // below.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("木劍  $100", text(row(list, 0), R.id.itemname));
        list.performItemClick(row(list, 0), 0, 0);
        // A click buys at once with no dialog: 150 − 100 = 50 gold, and an unequipped weapon row
        // is written.
        assertEquals(50, number("select gold from ATTRIBUTE"));
        assertEquals(1, number("select count(*) from EQUIP where equipid=1 and type='weapon' and equiped=0"));
        assertEquals(2, list.getAdapter().getCount());

        // 布衣 costs 80: refused, and the row stays offered.
        list.performItemClick(row(list, 0), 0, 0);
        // Unlike the item shop, the refusal here comes as a dialog message, and no EQUIP row is
        // written.
        assertEquals("錢不夠喔", shadowOf(dialog()).getMessage().toString());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(0, number("select count(*) from EQUIP where equipid=6"));

        WarehouseActivity house = open(game, R.id.warehousebt, WarehouseActivity.class);
        EquipTabActivity equipTab = tab(house, "裝備", EquipTabActivity.class);
        ListView owned = equipTab.findViewById(R.id.itemlist);
        // Selling at half of the $100 price gives 50 + 50 = 100 gold, deletes the EQUIP row and
        // empties the owned list.
        row(owned, 0).findViewById(R.id.sellbt).performClick();
        assertEquals("以半價$50賣出？", shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(100, number("select gold from ATTRIBUTE"));
        assertEquals(0, number("select count(*) from EQUIP"));
        assertEquals(0, owned.getAdapter().getCount());
    }

    @Test
    public void craftAnItemAndAPieceFromMinerals() {
        // Pages 1 and 3 appraised at the antique shop; minerals brought home from adventures.
        sql("update SHOP_STATUS set opened=1 where id in(1,2)", "update BOOK_STATUS set opened=1 where id in(1,3)",
                "update ATTRIBUTE set gold=600,lv=5", "update MINERAL_STATUS set amount=10 where id=1",
                "update MINERAL_STATUS set amount=12 where id=2", "update MINERAL_STATUS set amount=9 where id=3");
        ItemShopActivity shop = open(openMap(), R.id.itemshopbt, ItemShopActivity.class);
        // With those BOOK_STATUS rows opened, the item shop shows its second filter row.
        assertEquals(View.VISIBLE, shop.findViewById(R.id.filterll2).getVisibility());
        shop.findViewById(R.id.filterspecialbt2).performClick();
        ListView list = shop.findViewById(R.id.shoplist);
        assertEquals("體力藥水(大)", text(row(list, 0), R.id.itemname));
        list.performItemClick(row(list, 0), 0, 0);
        // A craftable row starts BuildActivity instead of opening the buy dialog.
        BuildActivity build = Robolectric.buildActivity(BuildActivity.class, shadowOf(shop).getNextStartedActivity()).setup().get();
        build.findViewById(R.id.addbt).performClick();
        assertEquals("工本費 $200(持有:600)", text(build, R.id.pricetext));
        build.findViewById(R.id.confirmbt).performClick();

        // Gold falls 600 − 200 = 400, mineral 2 falls from 12 to 2 and mineral 3 from 9 to 5, and
        // two ITEM rows are made.
        assertEquals(400, number("select gold from ATTRIBUTE"));
        assertEquals(2, number("select amount from MINERAL_STATUS where id=2"));
        assertEquals(5, number("select amount from MINERAL_STATUS where id=3"));
        assertEquals(2, number("select count(*) from ITEM where itemid=21"));
        assertEquals("2", text(build, R.id.currcnttext));
        // RESULT_OK is set while the build screen stays open.
        assertEquals(Activity.RESULT_OK, shadowOf(build).getResultCode());
        // Minerals for one more only: two are refused.
        build.findViewById(R.id.addbt).performClick();
        build.findViewById(R.id.addbt).performClick();
        // With the count raised past what the held minerals allow, the confirm button shows the
        // refusal text.
        assertEquals("無法製作", text(build, R.id.confirmbt));

        EquipShopActivity equipShop = open(openMap(), R.id.weaponshopbt, EquipShopActivity.class);
        equipShop.findViewById(R.id.filterspecialbt).performClick();
        list = equipShop.findViewById(R.id.shoplist);
        assertEquals("騎士劍", text(row(list, 0), R.id.itemname));
        list.performItemClick(row(list, 0), 0, 0);
        Intent intent = shadowOf(equipShop).getNextStartedActivity();
        build = Robolectric.buildActivity(BuildActivity.class, intent).setup().get();
        build.findViewById(R.id.confirmbt).performClick();
        // In the equipment case a confirm finishes the build screen, and gold goes 400 − 300 = 100
        // while mineral 1 falls from 10 to 0.
        assertTrue(build.isFinishing());
        assertEquals(100, number("select gold from ATTRIBUTE"));
        assertEquals(0, number("select amount from MINERAL_STATUS where id=1"));
        assertEquals(1, number("select count(*) from EQUIP where equipid=8 and type='weapon'"));
        // Robolectric does not deliver the result by itself, so it is fed back by hand; the shop
        // then reloads, and the crafted piece leaves its list.
        shadowOf(equipShop).receiveResult(intent, shadowOf(build).getResultCode(), null);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void warehouseUsesAnItemEquipsAPieceAndListsMinerals() {
        // One unequipped weapon row, shop 8 opened and five of mineral 13 are set up for the three
        // tabs.
        sql("insert into EQUIP(equipid,type,equiped,level) values(1,'weapon',0,1)",
                "update SHOP_STATUS set opened=1 where id=8", "update MINERAL_STATUS set amount=5 where id=13");
        WarehouseActivity house = open(game, R.id.warehousebt, WarehouseActivity.class);

        ItemTabActivity items = tab(house, "道具", ItemTabActivity.class);
        ListView list = items.findViewById(R.id.itemlist);
        // ITEM rows are shown grouped by item id with a count, so two rows of the first item read
        // "x2".
        assertEquals("x2", text(row(list, 0), R.id.counttext));
        // backpackbt moves one unit into BACKPACK slot 1, leaving one ITEM row.
        row(list, 0).findViewById(R.id.backpackbt).performClick();
        assertEquals(1, number("select itemid from BACKPACK where id=1"));
        assertEquals(1, number("select count(*) from ITEM where itemid=1"));
        assertEquals("x1", text(row(list, 0), R.id.counttext));
        // fillbt moves every unit of item 2 into the backpack; none is left, so the row drops and
        // the list goes from 2 rows to 1.
        row(list, 1).findViewById(R.id.fillbt).performClick();
        assertEquals(2, number("select count(*) from BACKPACK where itemid=2"));
        assertEquals(0, number("select count(*) from ITEM where itemid=2"));
        assertEquals(1, list.getAdapter().getCount());

        EquipTabActivity equips = tab(house, "裝備", EquipTabActivity.class);
        list = equips.findViewById(R.id.itemlist);
        // On the equipment tab backpackbt equips the piece: ATTRIBUTE.weapon becomes equip id 1
        // and the EQUIP row is flagged as equipped.
        row(list, 0).findViewById(R.id.backpackbt).performClick();
        assertEquals(1, number("select weapon from ATTRIBUTE"));
        assertEquals(1, number("select equiped from EQUIP where equipid=1"));
        TextView equipped = row(list, 0).findViewById(R.id.backpackbt);
        assertEquals("已裝備", equipped.getText().toString());
        // An equipped piece cannot be sold.
        assertFalse(row(list, 0).findViewById(R.id.sellbt).isEnabled());

        MineralTabActivity minerals = tab(house, "素材", MineralTabActivity.class);
        // The first mineral row is the one given an amount of 5.
        View metal = row((ListView) minerals.findViewById(R.id.itemlist), 0);
        assertEquals("金屬", text(metal, R.id.itemname));
    }

    @Test
    public void antiqueAppraisalRunsAndIsCollected() {
        sql("update SHOP_STATUS set opened=1 where id=9");
        AntiqueShopActivity shop = open(openMap(), R.id.antiquebt, AntiqueShopActivity.class);
        ViewFlipper flipper = shop.findViewById(R.id.buttonflipper);
        LinearLayout pages = shop.findViewById(R.id.buttonll2);
        // askbt fills buttonll2 with one button per page; child 2 is the one chosen.
        shop.findViewById(R.id.askbt).performClick();
        assertEquals("藥水配方", ((TextView) pages.getChildAt(2)).getText().toString());
        pages.getChildAt(2).performClick();
        assertEquals("所需探險時間:30分鐘", shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        // The chosen page, 3, is stored in OTHER_ATTRIBUTE id 3, and the flipper moves to the
        // in-progress child.
        assertEquals(3, number("select value from OTHER_ATTRIBUTE where id=3"));
        assertEquals(2, flipper.getDisplayedChild());
        assertEquals("再探險30分後完成", text(shop, R.id.timelefttext));

        // Six phases of adventure later, as the claim counts them into id 4.
        sql("update OTHER_ATTRIBUTE set value=6 where id=4");
        shop = open(openMap(), R.id.antiquebt, AntiqueShopActivity.class);
        flipper = shop.findViewById(R.id.buttonflipper);
        // A new shop reads the stored progress and shows the finished child, 3.
        assertEquals(3, flipper.getDisplayedChild());
        assertEquals("已鑑定完畢", text(shop, R.id.timelefttext));
        shop.findViewById(R.id.endbt).performClick();
        assertEquals("道具屋已可製作新物品", shadowOf(dialog()).getMessage().toString());
        // Collecting opens BOOK_STATUS row 3, clears OTHER_ATTRIBUTE id 3, returns the flipper to
        // child 0, hides the progress row and leaves two page buttons.
        assertEquals(1, number("select opened from BOOK_STATUS where id=3"));
        assertEquals(0, number("select value from OTHER_ATTRIBUTE where id=3"));
        assertEquals(0, flipper.getDisplayedChild());
        assertEquals(View.GONE, shop.findViewById(R.id.progressll).getVisibility());
        assertEquals(2, ((LinearLayout) shop.findViewById(R.id.buttonll2)).getChildCount());
    }

    @Test
    public void bulletinPaysAndListsAFoundRareItem() {
        // Stage 101 done with its rare item found (unpaid), stage 102 under way.
        sql("update SHOP_STATUS set opened=1 where id=5", "insert into MAP_STATUS(mapid,complete,rareitem) values(101,100,1)",
                "insert into MAP_STATUS(mapid,complete,rareitem) values(102,40,0)");
        BulletinActivity board = open(openMap(), R.id.bulletinbt, BulletinActivity.class);
        // Opening the board pays the bounty at once: gold reads 100 and stage 101's rareitem moves
        // from 1 to 2.
        assertEquals("已尋獲以下懸賞物品\n「古老硬幣」\n獎金：$100", shadowOf(dialog()).getMessage().toString());
        assertEquals(100, number("select gold from ATTRIBUTE"));
        assertEquals(2, number("select rareitem from MAP_STATUS where mapid=101"));

        ListView list = board.findViewById(R.id.itemlist);
        // Two rows: the unfinished stage's item, shown without a marker, and the found one, marked
        // and without buttons.
        assertEquals(2, list.getAdapter().getCount());
        View open = row(list, 0);
        assertEquals("兔子護符", text(open, R.id.itemnametext));
        assertEquals(View.GONE, open.findViewById(R.id.markerll).getVisibility());
        View found = row(list, 1);
        assertEquals("古老硬幣", text(found, R.id.itemnametext));
        assertEquals(View.VISIBLE, found.findViewById(R.id.markerll).getVisibility());
        assertEquals(View.GONE, found.findViewById(R.id.buttonll).getVisibility());

        open.findViewById(R.id.detailbt).performClick();
        Intent prepare = shadowOf(board).getNextStartedActivity();
        assertEquals(PrepareActivity.class, StartGameTest.classOf(prepare));
        // The detail button starts PrepareActivity for stage 102, the stage still under way.
        assertEquals(102, prepare.getIntExtra("stage", 0));
    }

    @Test
    public void ruinButtonWritesTheChoiceAndReturnsToTheMainScreen() {
        sql("update SHOP_STATUS set opened=1 where id=8", "insert into ITEM(itemid,level) values(34,1)");
        MapActivity map = openMap();
        map.findViewById(R.id.ruinbt).performClick();
        // With a tool owned, the ruin button asks which tool to use.
        assertEquals("使用工具組?", shadowOf(dialog()).getTitle().toString());
        View tools = shadowOf(dialog()).getView();
        assertEquals("x1", text(tools, R.id.count1text));
        // Choosing row 1 writes ruin 1 to OTHER_ATTRIBUTE_2 id 3 and item 34 to id 4, consumes the
        // tool, and finishes the map with RESULT_OK.
        tools.findViewById(R.id.row1ll).performClick();
        assertEquals(1, number("select value from OTHER_ATTRIBUTE_2 where id=3"));
        assertEquals(34, number("select value from OTHER_ATTRIBUTE_2 where id=4"));
        assertEquals(0, number("select count(*) from ITEM where itemid=34"));
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());

        // With the ruin sub-menu open (shop 15) and no tool left, ruin 2 is chosen at once.
        sql("update SHOP_STATUS set opened=1 where id=15");
        map = openMap();
        map.findViewById(R.id.ruinbt).performClick();
        // With shop 15 open, a sub-menu of ruins replaces the tool dialog.
        assertEquals(View.VISIBLE, map.findViewById(R.id.subruinll).getVisibility());
        map.findViewById(R.id.ruin2bt).performClick();
        assertEquals(2, number("select value from OTHER_ATTRIBUTE_2 where id=3"));
        assertTrue(map.isFinishing());
    }
}
