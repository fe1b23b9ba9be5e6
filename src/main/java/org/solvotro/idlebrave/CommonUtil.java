/*
 * Constants, local SQLite setup and read helpers for an idle RPG on Android. buildDb creates and
 * seeds every game table in the "idlebrave" database, and the readers below query those tables by
 * column position. Most readers open their own handle through DbUtil, read one value or a few
 * rows, close every cursor and the handle, and return a default such as 0, "" or true when no row
 * matches. getTotalMp adds up base, job, equipment, backpack and pet MP, and filterSkill checks
 * equipped skills against that total and against the equipped weapon type. The static fields are
 * set once when the class loads and are shared by every caller.
 */
package org.solvotro.idlebrave;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Patterns;

import java.util.regex.Pattern;

public class CommonUtil {

    /**
     * Read only by the static block below, so setting it to true shortens TIMEUNIT only if the
     * change is in place before the class loads.
     */
    static boolean debugMode = false;
    /**
     * Defaults to 60000, and the static block replaces it with 2000 when debugMode is true.
     */
    static int TIMEUNIT = 60000;
    /**
     * Upper bound for farm levels. The FARM_STATUS rows seeded in buildDb start at level 1.
     */
    static int maxFarmLevel = 5;
    /**
     * Fractional rates, so 0.015 is 1.5% and 0.002 is 0.2%. The _SUCCESS pair keeps its own
     * separate attack and defence values.
     */
    static double PLAYERATKBONUS = 0.015;
    static double PLAYERDEFBONUS = 0.015;
    static double PLAYERATKBONUS_SUCCESS = 0.002;
    static double PLAYERDEFBONUS_SUCCESS = 0.012;
    /**
     * Host and port string, filled in by the static block. There is no value before the class
     * finishes loading.
     */
    static String SERVERIP;
    static boolean showRewardAd = true;
    static {
        // Runs once, the first time the class is used. It depends on debugMode already being set
        // by its field initializer above it.
        if (debugMode == true) {
            TIMEUNIT = 2000;
        }

        // Uses the "idlebrave.server" system property when it is set, and otherwise the built-in
        // host:port default.
        SERVERIP = System.getProperty("idlebrave.server", "203.0.113.10:8080");
    }

    /* build database table */
    public static void buildDb(Context context) {
        // Each table is created in its own try block. If the table already exists, execSQL throws,
        // the catch swallows the error, and the seed inserts after it in that block are skipped,
        // so rows are seeded only on the run that first creates the table. Calling this again adds
        // no duplicate rows. The SKILL update near the end sits outside any try, so it runs on
        // every call.
        SQLiteDatabase dbIB = DbUtil.getDb("idlebrave", context);
        /*create table for cross*/
        try {
            // Columns have no declared types. SQLite accepts that and stores each value with
            // whatever type it is given.
            String createTable = "create table CROSS_MISSION (missionid,startdate,deadline,name,completeneed,completeunit,successunit,currcomplete,level,nature,expunit,goldunit,mainid)";
            dbIB.execSQL(createTable);
        } catch (Exception e) {
            //not create because existed
        }
        /*temp->create table ITEM*/
        try {
            // id is INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it out. On a
            // fresh table the four inserts get ids 1 to 4: two rows with itemid 1 and two with
            // itemid 2, all at level 3.
            String createTable =
                "create table ITEM (id INTEGER PRIMARY KEY, itemid,level)";
            dbIB.execSQL(createTable);
            dbIB.execSQL("insert into ITEM(itemid,level) values(1,3)");
            dbIB.execSQL("insert into ITEM(itemid,level) values(1,3)");
            dbIB.execSQL("insert into ITEM(itemid,level) values(2,3)");
            dbIB.execSQL("insert into ITEM(itemid,level) values(2,3)");
        } catch (Exception e) {
            //not create because existed
        }
        /*temp->create table EQUIP*/
        try {
            // Created empty. EQUIP gets no seed rows here.
            String createTable =
                "create table EQUIP (id INTEGER PRIMARY KEY, "
                + "equipid,type,equiped,level)";
            dbIB.execSQL(createTable);
        } catch (Exception e) {
            //not create because existed
        }
        /*create table ATTRIBUTE*/
        try {
            // Created with no row, so getCharaJob, getCharaLevel, getCharaGold and getCharaAvatar
            // return 0 or "" until a row is inserted. getTotalMp and filterSkill read this table
            // by position: mp is index 4, and weapon, armor and accessory are 12, 13 and 14.
            // Reordering these columns changes what those reads return.
            String createTable =
                "create table ATTRIBUTE("
                + "name,job,lv,hp,mp,atk,def,fire,water,wind,light,dark,weapon,armor,accessory,"
                + "hpbonus,mpbonus,atkbonus,defbonus,firebonus,waterbonus,windbonus,lightbonus,darkbonus,"
                + "gold,needexp,avatar,spd,spdbonus,title)";
            dbIB.execSQL(createTable);
        } catch (Exception e) {
            //not create because existed
        }
        /*create table MY_TEAM*/
        try {
            // Seeds three team slots, ids 1 to 3, each with opened=0, an empty name and every stat
            // 0.
            String createTable =
                "create table MY_TEAM(id,opened,name,job,lv,hp,mp,atk,def,fire,water,wind,light,dark,weapon,armor,accessory,needexp,avatar)";
            dbIB.execSQL(createTable);
            dbIB.execSQL("insert into MY_TEAM(id,opened,name,job,lv,hp,mp,atk,def,fire,water,wind,light,dark,weapon,armor,accessory,needexp,avatar) values (1,0,'',0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0)");
            dbIB.execSQL("insert into MY_TEAM(id,opened,name,job,lv,hp,mp,atk,def,fire,water,wind,light,dark,weapon,armor,accessory,needexp,avatar) values (2,0,'',0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0)");
            dbIB.execSQL("insert into MY_TEAM(id,opened,name,job,lv,hp,mp,atk,def,fire,water,wind,light,dark,weapon,armor,accessory,needexp,avatar) values (3,0,'',0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0)");

        } catch (Exception e) {
            //not create because existed
        }
        /*create table BACKPACK */
        try {
            // Nine slots with ids 1 to 9, all holding itemid 0. Slots 1 to 3 have available=1 and
            // slots 4 to 9 have available=0. getTotalMp counts only rows with available=1 and a
            // nonzero itemid, so a fresh backpack adds no MP.
            String createTable = "create table BACKPACK(id,itemid,available,level)";
            dbIB.execSQL(createTable);
            dbIB.execSQL("insert into BACKPACK(id,itemid,available,level) values(1,0,1,0)");
            dbIB.execSQL("insert into BACKPACK(id,itemid,available,level) values(2,0,1,0)");
            dbIB.execSQL("insert into BACKPACK(id,itemid,available,level) values(3,0,1,0)");
            dbIB.execSQL("insert into BACKPACK(id,itemid,available,level) values(4,0,0,0)");
            dbIB.execSQL("insert into BACKPACK(id,itemid,available,level) values(5,0,0,0)");
            dbIB.execSQL("insert into BACKPACK(id,itemid,available,level) values(6,0,0,0)");
            dbIB.execSQL("insert into BACKPACK(id,itemid,available,level) values(7,0,0,0)");
            dbIB.execSQL("insert into BACKPACK(id,itemid,available,level) values(8,0,0,0)");
            dbIB.execSQL("insert into BACKPACK(id,itemid,available,level) values(9,0,0,0)");
        } catch (Exception e) {
        }
        /*create ADVENTURE_MAIN*/
        try {
            // Any row here with received=0 makes canStartAdventure return false.
            String createTable = "create table ADVENTURE_MAIN(id INTEGER PRIMARY KEY,map,startdate,totalphase,completephase,isend,received,successrate)";
            dbIB.execSQL(createTable);
        } catch (Exception e) {}
        /*create ADVENTURE_MAIN SUB*/
        try {
            String createTable =
                "create table ADVENTURE_SUB(id INTEGER PRIMARY KEY,mainid,phase,success)";
            dbIB.execSQL(createTable);
        } catch (Exception e) {}
        /*create ADVENTURE_RECORD*/
        try {
            String createTable =
                "create table ADVENTURE_RECORD(id INTEGER PRIMARY KEY,subid,type,typeid,number,level)";
            dbIB.execSQL(createTable);
        } catch (Exception e) {}

        /*create MAP_STATUS*/
        try {
            String createTable = "create table MAP_STATUS(id INTEGER PRIMARY KEY,mapid,complete,rareitem)";
            dbIB.execSQL(createTable);
        } catch (Exception e) {}
        /*create SHOP STATUS*/
        try {
            // Twenty shops, ids 1 to 20, all opened=0, so checkShopStatus returns false for every
            // id until a row is set to 1.
            String createTable = "create table SHOP_STATUS(id,opened)";
            dbIB.execSQL(createTable);
            dbIB.execSQL("insert into SHOP_STATUS(id,opened) values(1,0)");
            dbIB.execSQL("insert into SHOP_STATUS(id,opened) values(2,0)");
            dbIB.execSQL("insert into SHOP_STATUS(id,opened) values(3,0)");
            dbIB.execSQL("insert into SHOP_STATUS(id,opened) values(4,0)");
            dbIB.execSQL("insert into SHOP_STATUS(id,opened) values(5,0)");
            dbIB.execSQL("insert into SHOP_STATUS(id,opened) values(6,0)");
            dbIB.execSQL("insert into SHOP_STATUS(id,opened) values(7,0)");
            dbIB.execSQL("insert into SHOP_STATUS(id,opened) values(8,0)");
            dbIB.execSQL("insert into SHOP_STATUS(id,opened) values(9,0)");
            dbIB.execSQL("insert into SHOP_STATUS(id,opened) values(10,0)");
            dbIB.execSQL("insert into SHOP_STATUS(id,opened) values(11,0)");
            dbIB.execSQL("insert into SHOP_STATUS(id,opened) values(12,0)");
            dbIB.execSQL("insert into SHOP_STATUS(id,opened) values(13,0)");
            dbIB.execSQL("insert into SHOP_STATUS(id,opened) values(14,0)");
            dbIB.execSQL("insert into SHOP_STATUS(id,opened) values(15,0)");
            dbIB.execSQL("insert into SHOP_STATUS(id,opened) values(16,0)");
            dbIB.execSQL("insert into SHOP_STATUS(id,opened) values(17,0)");
            dbIB.execSQL("insert into SHOP_STATUS(id,opened) values(18,0)");
            dbIB.execSQL("insert into SHOP_STATUS(id,opened) values(19,0)");
            dbIB.execSQL("insert into SHOP_STATUS(id,opened) values(20,0)");

        } catch (Exception e) {}
        /*create BONUS_STATUS*/
        try {
            // BONUS_STATUS and the next several tables are created empty. Rows are only inserted
            // where a block has its own insert statements.
            String createTable = "create table BONUS_STATUS(id INTEGER PRIMARY KEY,mapid,complete,received)";
            dbIB.execSQL(createTable);
        } catch (Exception e) {}
        /*create HELPER*/
        try {
            String createTable = "create table HELPER(id ,job,level,nature,hired,finished)";
            dbIB.execSQL(createTable);
        } catch (Exception e) {}
        /*create SKILL*/
        try {
            // One row per skill id from 1 to 100, each with learned=0 and equiped=0. filterSkill
            // treats learned 1 and 11 as costing MP, and canStartAdventure treats learned 2, 12
            // and 112 as skills in training.
            String createTable = "create table SKILL(id ,learned,equiped)";
            dbIB.execSQL(createTable);
            for (int i = 1; i <= 100; i++) {
                dbIB.execSQL("insert into SKILL(id,learned,equiped) values(" + i +
                             ",0,0)");
            }
        } catch (Exception e) {}
        /*create ONLINE_HELPER*/
        try {
            String createTable = "create table ONLINE_HELPER(id ,user,chara,title,job,avatar,level,nature,time,hired,finished)";
            dbIB.execSQL(createTable);
        } catch (Exception e) {}
        /*create PET STATUS*/
        try {
            String createTable = "create table PET_STATUS(monsterid,extra,equiped,justfound)";
            dbIB.execSQL(createTable);
        } catch (Exception e) {}
        /*create SISTER_STATUS*/
        try {
            // Column defaults apply only to later inserts that leave a column out. The single seed
            // row spells out the same values anyway.
            String createTable =
                "create table SISTER_STATUS(name,maxlv default 1,nowlv default 0,needexp default 1000,present default 1)";
            dbIB.execSQL(createTable);
            dbIB.execSQL("insert into SISTER_STATUS(name,maxlv,nowlv,needexp,present) values ('',1,0,1000,1)");
        } catch (Exception e) {}
        /* create FRIEND_STATUS */
        try {
            // Holds exactly one seeded row, with pattime 0 and flag 0.
            String createTable =
                "create table FRIEND_STATUS (pattime,flag)";
            dbIB.execSQL(createTable);
            dbIB.execSQL("insert into FRIEND_STATUS(pattime,flag) values (0,0)");
        } catch (Exception e) {}

        /* create DUNGEON_MISSION table */
        try {
            String createTable =
                "create table DUNGEON_MISSION (id INTEGER PRIMARY KEY,mainid,dungeonid,dungeonname,expunit,goldunit,country)";
            dbIB.execSQL(createTable);
        } catch (Exception e) {}

        /* create BOSS mission table */
        try {
            String createTable =
                "create table BOSS_MISSION (id INTEGER PRIMARY KEY,mainid,bossid,bossname,expunit,goldunit,country," +
                "completeneed,currcomplete,successunit,completeunit,level)";
            dbIB.execSQL(createTable);
        } catch (Exception e) {}

        /* create OTHER_ATTRIBUTE TABLE */
        try {
            // Twenty id/value slots, ids 1 to 20, all 0. sndOnOff reads id 19 and getTotalMp reads
            // id 11. These rows must exist before those readers return anything other than their
            // defaults.
            String createTable =
                "create table OTHER_ATTRIBUTE(id,value)";
            dbIB.execSQL(createTable);
            dbIB.execSQL("insert into OTHER_ATTRIBUTE(id,value) values(1,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE(id,value) values(2,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE(id,value) values(3,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE(id,value) values(4,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE(id,value) values(5,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE(id,value) values(6,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE(id,value) values(7,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE(id,value) values(8,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE(id,value) values(9,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE(id,value) values(10,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE(id,value) values(11,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE(id,value) values(12,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE(id,value) values(13,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE(id,value) values(14,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE(id,value) values(15,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE(id,value) values(16,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE(id,value) values(17,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE(id,value) values(18,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE(id,value) values(19,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE(id,value) values(20,0)");
        } catch (Exception e) {}

        /* create OTHER_ATTRIBUTE_2 TABLE */
        try {
            // Second set of twenty slots. canStartAdventure needs the row with id 3 to exist and
            // hold 0, so on a database without this seed a new adventure can never start.
            String createTable =
                "create table OTHER_ATTRIBUTE_2(id,value)";
            dbIB.execSQL(createTable);
            dbIB.execSQL("insert into OTHER_ATTRIBUTE_2(id,value) values(1,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE_2(id,value) values(2,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE_2(id,value) values(3,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE_2(id,value) values(4,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE_2(id,value) values(5,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE_2(id,value) values(6,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE_2(id,value) values(7,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE_2(id,value) values(8,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE_2(id,value) values(9,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE_2(id,value) values(10,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE_2(id,value) values(11,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE_2(id,value) values(12,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE_2(id,value) values(13,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE_2(id,value) values(14,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE_2(id,value) values(15,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE_2(id,value) values(16,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE_2(id,value) values(17,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE_2(id,value) values(18,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE_2(id,value) values(19,0)");
            dbIB.execSQL("insert into OTHER_ATTRIBUTE_2(id,value) values(20,0)");
        } catch (Exception e) {}

        /* create FARM_STATUS table */
        try {
            // Three farm slots, all closed, at level 1, with empty type and lastaccess strings.
            // maxFarmLevel above caps how far level goes.
            String createTable =
                "create table FARM_STATUS(id,opened,type,level,foodrate,cleanrate,lastaccess)";
            dbIB.execSQL(createTable);
            dbIB.execSQL("insert into FARM_STATUS(id,opened,type,level,foodrate,cleanrate,lastaccess) values (1,0,'',1,0,0,'')");
            dbIB.execSQL("insert into FARM_STATUS(id,opened,type,level,foodrate,cleanrate,lastaccess) values (2,0,'',1,0,0,'')");
            dbIB.execSQL("insert into FARM_STATUS(id,opened,type,level,foodrate,cleanrate,lastaccess) values (3,0,'',1,0,0,'')");
        } catch (Exception e) {}

        /* create MINERAL_STATUS TABLE */
        try {
            // Twenty mineral counters, ids 1 to 20, all starting at 0.
            String createTable =
                "create table MINERAL_STATUS(id,amount)";
            dbIB.execSQL(createTable);
            dbIB.execSQL("insert into MINERAL_STATUS(id,amount) values (1,0)");
            dbIB.execSQL("insert into MINERAL_STATUS(id,amount) values (2,0)");
            dbIB.execSQL("insert into MINERAL_STATUS(id,amount) values (3,0)");
            dbIB.execSQL("insert into MINERAL_STATUS(id,amount) values (4,0)");
            dbIB.execSQL("insert into MINERAL_STATUS(id,amount) values (5,0)");
            dbIB.execSQL("insert into MINERAL_STATUS(id,amount) values (6,0)");
            dbIB.execSQL("insert into MINERAL_STATUS(id,amount) values (7,0)");
            dbIB.execSQL("insert into MINERAL_STATUS(id,amount) values (8,0)");
            dbIB.execSQL("insert into MINERAL_STATUS(id,amount) values (9,0)");
            dbIB.execSQL("insert into MINERAL_STATUS(id,amount) values (10,0)");
            dbIB.execSQL("insert into MINERAL_STATUS(id,amount) values (11,0)");
            dbIB.execSQL("insert into MINERAL_STATUS(id,amount) values (12,0)");
            dbIB.execSQL("insert into MINERAL_STATUS(id,amount) values (13,0)");
            dbIB.execSQL("insert into MINERAL_STATUS(id,amount) values (14,0)");
            dbIB.execSQL("insert into MINERAL_STATUS(id,amount) values (15,0)");
            dbIB.execSQL("insert into MINERAL_STATUS(id,amount) values (16,0)");
            dbIB.execSQL("insert into MINERAL_STATUS(id,amount) values (17,0)");
            dbIB.execSQL("insert into MINERAL_STATUS(id,amount) values (18,0)");
            dbIB.execSQL("insert into MINERAL_STATUS(id,amount) values (19,0)");
            dbIB.execSQL("insert into MINERAL_STATUS(id,amount) values (20,0)");
        } catch (Exception e) {}


        /* create CROSS_RECORD TABLE */
        try {
            // Twenty record slots with damage 0. getCharaCoin reads damage at column index 2 from
            // these rows.
            String createTable =
                "create table CROSS_RECORD(id,name,damage,kill)";
            dbIB.execSQL(createTable);
            dbIB.execSQL("insert into CROSS_RECORD(id,name,damage,kill) values (1,'',0,0)");
            dbIB.execSQL("insert into CROSS_RECORD(id,name,damage,kill) values (2,'',0,0)");
            dbIB.execSQL("insert into CROSS_RECORD(id,name,damage,kill) values (3,'',0,0)");
            dbIB.execSQL("insert into CROSS_RECORD(id,name,damage,kill) values (4,'',0,0)");
            dbIB.execSQL("insert into CROSS_RECORD(id,name,damage,kill) values (5,'',0,0)");
            dbIB.execSQL("insert into CROSS_RECORD(id,name,damage,kill) values (6,'',0,0)");
            dbIB.execSQL("insert into CROSS_RECORD(id,name,damage,kill) values (7,'',0,0)");
            dbIB.execSQL("insert into CROSS_RECORD(id,name,damage,kill) values (8,'',0,0)");
            dbIB.execSQL("insert into CROSS_RECORD(id,name,damage,kill) values (9,'',0,0)");
            dbIB.execSQL("insert into CROSS_RECORD(id,name,damage,kill) values (10,'',0,0)");
            dbIB.execSQL("insert into CROSS_RECORD(id,name,damage,kill) values (11,'',0,0)");
            dbIB.execSQL("insert into CROSS_RECORD(id,name,damage,kill) values (12,'',0,0)");
            dbIB.execSQL("insert into CROSS_RECORD(id,name,damage,kill) values (13,'',0,0)");
            dbIB.execSQL("insert into CROSS_RECORD(id,name,damage,kill) values (14,'',0,0)");
            dbIB.execSQL("insert into CROSS_RECORD(id,name,damage,kill) values (15,'',0,0)");
            dbIB.execSQL("insert into CROSS_RECORD(id,name,damage,kill) values (16,'',0,0)");
            dbIB.execSQL("insert into CROSS_RECORD(id,name,damage,kill) values (17,'',0,0)");
            dbIB.execSQL("insert into CROSS_RECORD(id,name,damage,kill) values (18,'',0,0)");
            dbIB.execSQL("insert into CROSS_RECORD(id,name,damage,kill) values (19,'',0,0)");
            dbIB.execSQL("insert into CROSS_RECORD(id,name,damage,kill) values (20,'',0,0)");


        } catch (Exception e) {}

        /* create BOOK_STATUS table */
        try {
            // Twenty entries, ids 1 to 20, all opened=0, following the same pattern as
            // SHOP_STATUS.
            String createTable =
                "create table BOOK_STATUS(id,opened)";
            dbIB.execSQL(createTable);
            dbIB.execSQL("insert into BOOK_STATUS(id,opened) values(1,0)");
            dbIB.execSQL("insert into BOOK_STATUS(id,opened) values(2,0)");
            dbIB.execSQL("insert into BOOK_STATUS(id,opened) values(3,0)");
            dbIB.execSQL("insert into BOOK_STATUS(id,opened) values(4,0)");
            dbIB.execSQL("insert into BOOK_STATUS(id,opened) values(5,0)");
            dbIB.execSQL("insert into BOOK_STATUS(id,opened) values(6,0)");
            dbIB.execSQL("insert into BOOK_STATUS(id,opened) values(7,0)");
            dbIB.execSQL("insert into BOOK_STATUS(id,opened) values(8,0)");
            dbIB.execSQL("insert into BOOK_STATUS(id,opened) values(9,0)");
            dbIB.execSQL("insert into BOOK_STATUS(id,opened) values(10,0)");
            dbIB.execSQL("insert into BOOK_STATUS(id,opened) values(11,0)");
            dbIB.execSQL("insert into BOOK_STATUS(id,opened) values(12,0)");
            dbIB.execSQL("insert into BOOK_STATUS(id,opened) values(13,0)");
            dbIB.execSQL("insert into BOOK_STATUS(id,opened) values(14,0)");
            dbIB.execSQL("insert into BOOK_STATUS(id,opened) values(15,0)");
            dbIB.execSQL("insert into BOOK_STATUS(id,opened) values(16,0)");
            dbIB.execSQL("insert into BOOK_STATUS(id,opened) values(17,0)");
            dbIB.execSQL("insert into BOOK_STATUS(id,opened) values(18,0)");
            dbIB.execSQL("insert into BOOK_STATUS(id,opened) values(19,0)");
            dbIB.execSQL("insert into BOOK_STATUS(id,opened) values(20,0)");
        } catch (Exception e) {}


        /* update for skill */
        dbIB.execSQL("update SKILL set learned=11 where learned=111");


        // Closes the handle only after the unconditional SKILL update just above, which rewrites
        // learned=111 to 11 on every call. Because of that rewrite, canStartAdventure's check for
        // 112 never matches a value of 111.
        dbIB.close();

    }

    /**
     * Pairs the two ";"-separated lists by position and joins the pairs with "; ". For example,
     * "atk;def" with "5;3" gives "atk 5; def 3". effectNum needs at least as many parts as effect
     * or the index throws ArrayIndexOutOfBoundsException, and any extra numbers are ignored.
     */
    public static String buildEffectString(String effect, String effectNum) {
        String result = "";
        String[] effectArr = effect.split(";");
        String[] effectNumArr = effectNum.split(";");
        for (int x = 0; x < effectArr.length; x++) {
            result += effectArr[x] + " " + effectNumArr[x];
            if (x != effectArr.length - 1) {
                result += "; ";
            }
        }
        return result;
    }

    /**
     * Same pairing as the overload above, but each number is parsed as an int and multiplied by
     * mul before it is appended. For example, "atk;def" with "5;3" and mul 2 gives "atk 10; def
     * 6". A part that isn't an integer throws NumberFormatException, and a large product wraps
     * like any int.
     */
    public static String buildEffectString(String effect, String effectNum,
                                           int mul) {
        String result = "";
        String[] effectArr = effect.split(";");
        String[] effectNumArr = effectNum.split(";");
        for (int x = 0; x < effectArr.length; x++) {
            result += effectArr[x] + " " + Integer.parseInt(effectNumArr[x]) * mul;
            if (x != effectArr.length - 1) {
                result += "; ";
            }
        }
        return result;
    }

    /**
     * Replaces English stat keys anywhere in the string with single-character labels, then turns
     * ";" into ", ". For example, "atk 10;hp 5" becomes "攻 10, HP 5". This is plain substring
     * replacement, so a key found inside a longer word is replaced too.
     */
    static String transEffect(String effect) {
        String result = effect;
        result = result.replace("atk", "攻");
        result = result.replace("def", "防");
        result = result.replace("fire", "火");
        result = result.replace("water", "水");
        result = result.replace("wind", "風");
        result = result.replace("light", "光");
        result = result.replace("dark", "闇");
        result = result.replace("hp", "HP");
        result = result.replace("mp", "MP");
        result = result.replace(";", ", ");
        return result;
    }

    /**
     * Returns true only if a row with this id has opened=1. An id with no row, or opened=0, gives
     * false. The id is joined into the SQL text as an int.
     */
    static boolean checkShopStatus(int id, Context context) {
        SQLiteDatabase dbIB = DbUtil.getDb("idlebrave", context);
        Cursor cursor = dbIB.rawQuery("select * from SHOP_STATUS where opened=1 and id=" + id, null);
        boolean result;
        if (cursor.getCount() != 0) {
            result = true;

        } else {
            result = false;
        }
        cursor.close();
        dbIB.close();
        return result;
    }

    /**
     * The rule for a new adventure start, as the adventure record's redo row applies it: no
     * unclaimed adventure, no skill in training and no ruin running.
     */
    static boolean canStartAdventure(SQLiteDatabase db) {
        // Uses the caller's open handle and leaves it open, so the caller stays responsible for
        // closing it. All three queries run before any cursor is closed.
        Cursor cursorAdvMain = db.rawQuery("select * from ADVENTURE_MAIN where received=0", null);
        Cursor cursorSkill = db.rawQuery("select * from SKILL where learned in (2,12,112)", null);
        Cursor cursorRuin = db.rawQuery("select * from OTHER_ATTRIBUTE_2 where id=3 and value=0", null);
        // If even one ADVENTURE_MAIN row has received=0, the result is false no matter what the
        // other checks find. The ruin check passes only if OTHER_ATTRIBUTE_2 id 3 exists with
        // value 0, so a missing row also gives false.
        boolean result = cursorAdvMain.getCount() == 0 && cursorSkill.getCount() == 0 && cursorRuin.getCount() != 0;
        cursorAdvMain.close();
        cursorSkill.close();
        cursorRuin.close();
        return result;
    }

    static String getAccount(Context context) {
        Account[] accountArr;
        String result = "";
        AccountManager accountManager = AccountManager.get(context);
        accountArr = accountManager.getAccountsByType("com.google");
        try {
            System.out.println("google account number=" + accountArr.length);
            if (accountArr.length != 0) {
                String name = accountArr[0].name;
                // If the name has no "@", indexOf returns -1 and substring throws. The catch below
                // then resets the result to "".
                result = name.substring(0, name.indexOf("@"));
                System.out.println("google account=" + result);

            } else {
                Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                Account[] accounts = accountManager.getAccounts();
                for (int i = 0; i < accounts.length; i++) {
                    System.out.println(accounts[i].name);
                    if (emailPattern.matcher(accounts[i].name).matches()) {
                        result = accounts[i].name;
                        result = result.substring(0, result.indexOf("@"));
                        System.out.println("account=" + result);
                        break;
                    }
                }

            }
        } catch (Exception e) {
            result = "";
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Returns false only when OTHER_ATTRIBUTE id 19 holds a nonzero value. If that value is 0, or
     * the row is missing, the result is true. getInt(1) reads the value column.
     */
    static boolean sndOnOff(Context context) {
        SQLiteDatabase dbIB = DbUtil.getDb("idlebrave", context);
        Cursor cursor = dbIB.rawQuery("select * from OTHER_ATTRIBUTE where id=19", null);
        boolean result = true;
        int soundoff = 0;
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            soundoff = cursor.getInt(1);
        } else {
            result = true;
        }
        if (soundoff == 0) {
            result = true;
        } else {
            result = false;
        }
        cursor.close();
        dbIB.close();
        return result;
    }

    /**
     * Reads job from the first ATTRIBUTE row, or returns 0 when the table is empty. The three
     * readers that follow use the same pattern for level, gold and avatar.
     */
    static int getCharaJob(Context context) {
        SQLiteDatabase dbIB = DbUtil.getDb("idlebrave", context);
        Cursor cursor = dbIB.rawQuery("select job from ATTRIBUTE", null);
        int result = 0;
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            result = cursor.getInt(0);
        }
        cursor.close();
        dbIB.close();
        return result;
    }

    static int getCharaLevel(Context context) {
        SQLiteDatabase dbIB = DbUtil.getDb("idlebrave", context);
        Cursor cursor = dbIB.rawQuery("select lv from ATTRIBUTE", null);
        int result = 0;
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            result = cursor.getInt(0);
        }
        cursor.close();
        dbIB.close();
        return result;
    }

    static int getCharaGold(Context context) {
        SQLiteDatabase dbIB = DbUtil.getDb("idlebrave", context);
        int result = 0;
        Cursor cursor = dbIB.rawQuery("select gold from ATTRIBUTE", null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            result = cursor.getInt(0);
        }
        cursor.close();
        dbIB.close();
        return result;
    }

    static String getCharaAvatar(Context context) {
        SQLiteDatabase dbIB = DbUtil.getDb("idlebrave", context);
        String result = "";
        Cursor cursor = dbIB.rawQuery("select avatar from ATTRIBUTE", null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            result = cursor.getString(0);
        }
        cursor.close();
        dbIB.close();
        return result;
    }

    /**
     * Adds damage / 10000, using integer division, over every CROSS_RECORD row with damage of at
     * least 10000. For example, rows with 25000 and 10000 give 2 + 1 = 3, and a row with 9999 is
     * filtered out. Column index 2 is damage.
     */
    static int getCharaCoin(Context context) {
        SQLiteDatabase dbIB = DbUtil.getDb("idlebrave", context);
        Cursor cursor = dbIB.rawQuery("select * from CROSS_RECORD where damage>=10000", null);
        int result = 0;
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                result += cursor.getInt(2) / 10000;
                cursor.moveToNext();
            }
        }
        cursor.close();
        dbIB.close();
        return result;
    }


    static CharaAttributes getcharaAttributesByLevel(int level, int job){
        CharaAttributes result = new CharaAttributes();


        return result;
    }

    /**
     * Total MP is base mp, plus a job bonus, plus "mp" effects from the three equipped items,
     * available backpack items and the equipped pet. This method opens the handle through
     * getDbAsset("idlebrave") instead of getDb. Each cursor is only read when it has at least one
     * row, so missing rows add 0.
     */
    static int getTotalMp(Context context) {
        SQLiteDatabase dbIB = DbUtil.getDbAsset("idlebrave", context);
        Cursor cursor = dbIB.rawQuery("select * from ATTRIBUTE", null);
        int mp = 0;
        int mpbonus = 0;
        int equipmp = 0;
        int items = 0;
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            mp = cursor.getInt(4);
            EquipInfo weapon = new EquipInfo(cursor.getInt(12), context);
            EquipInfo armor = new EquipInfo(cursor.getInt(13), context);
            EquipInfo accessory = new EquipInfo(cursor.getInt(14), context);

            // EquipInfo exposes parallel arrays of effect types and values. Only entries whose
            // type is exactly "mp" are parsed as ints and added, and the same loop repeats for
            // armor and accessory.
            for (int x = 0; x < weapon.effectTypeArr.length; x++) {
                if (weapon.effectTypeArr[x].equals("mp")) {
                    equipmp += Integer.parseInt(weapon.effectValueArr[x]);
                }
            }
            for (int x = 0; x < armor.effectTypeArr.length; x++) {
                if (armor.effectTypeArr[x].equals("mp")) {
                    equipmp += Integer.parseInt(armor.effectValueArr[x]);
                }
            }
            for (int x = 0; x < accessory.effectTypeArr.length; x++) {
                if (accessory.effectTypeArr[x].equals("mp")) {
                    equipmp += Integer.parseInt(accessory.effectValueArr[x]);
                }
            }
        }

        // Counts only slots that are available and hold an item, meaning itemid is not 0. Each
        // item's "mp" effects are summed the same way as the equipment above.
        Cursor cursor2 = dbIB.rawQuery("select * from BACKPACK where available=1 and itemid!=0", null);
        if (cursor2.getCount() != 0) {
            cursor2.moveToFirst();
            for (int i = 0; i < cursor2.getCount(); i++) {
                int itemInt = cursor2.getInt(1);
                ItemInfo itemInfo = new ItemInfo(itemInt, context);
                for (int x = 0; x < itemInfo.effectTypeArr.length; x++) {
                    if (itemInfo.effectTypeArr[x].equals("mp")) {
                        items += Integer.parseInt(itemInfo.effectValueArr[x]);
                    }
                }
                cursor2.moveToNext();
            }
        }


        int pets = 0;
        // Only the first equipped pet row is read, because there is moveToFirst but no loop, so a
        // second equipped pet adds nothing.
        Cursor cursor3 = dbIB.rawQuery("select * from PET_STATUS where equiped=1 ", null);
        if (cursor3.getCount() != 0) {
            cursor3.moveToFirst();
            int monsterid = cursor3.getInt(0);
            int extra = cursor3.getInt(1);
            PetInfo petInfo = new PetInfo(monsterid, context);
            for (int x = 0; x < petInfo.effectTypeArr.length; x++) {
                if (petInfo.effectTypeArr[x].equals("mp")) {
                    pets += Integer.parseInt(petInfo.effectValueArr[x]);
                }
            }
        }


        int type = 0;
        // OTHER_ATTRIBUTE id 11 selects the bonus in the switch below. It stays 0 when the row is
        // missing.
        Cursor cursor4 = dbIB.rawQuery("select value from OTHER_ATTRIBUTE where id=11", null);
        if (cursor4.getCount() != 0) {
            cursor4.moveToFirst();
            type = cursor4.getInt(0);
        }
        cursor4.close();
        cursor3.close();
        cursor2.close();
        cursor.close();
        // Type 3 adds half of the base mp and type 13 adds three quarters, truncated by the int
        // cast. For example, mp 41 with type 3 gives a bonus of 20, and with type 13 gives 30. Any
        // other type leaves the bonus at 0.
        switch (type) {
            case 0:
                break;
            case 3:
                mpbonus = (int) 
                (0.5 * mp);
                break;
            case 13:
                mpbonus = (int) 
                (0.75 * mp);
                break;
        }


        dbIB.close();

        return mp + mpbonus + equipmp+pets + items;
    }
    
    //flag: 0==active 1==not active 2==not optimize 3 == not active and not optimize
    static int[] filterSkill(Context context){
    	SQLiteDatabase dbIb = DbUtil.getDb("idlebrave", context);
        SQLiteDatabase dbAsset = DbUtil.getDbAsset("idlebrave_asset", context);
    	Cursor cursor = dbIb.rawQuery("select * from SKILL where equiped=1 order by id", null);
        int[] result = {0, 0,0};
        int totalMp = 0;
        int mp = 0;
        if (cursor.getCount() != 0) {
        	totalMp = CommonUtil.getTotalMp(context);
        	cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
            	Cursor cursor2 = dbAsset.rawQuery("select * from SKILL where id=" + cursor.getInt(0), null);
                if (cursor2.getCount() != 0) {
                    cursor2.moveToFirst();
                    // Example with totalMp 100: a first skill costing 60 at learned=1 brings the
                    // running total to 60. A second skill costing 30 at learned=11 needs 30 + 60 +
                    // 15 = 105, which is over 100, so it gets flag 1. A skill with any other
                    // learned value adds no cost and keeps flag 0 unless the weapon check below
                    // changes it.
                    if((cursor.getInt(1)==1 && cursor2.getInt(10)+mp>totalMp)
                            || (cursor.getInt(1)==11 && cursor2.getInt(10)+mp+cursor2.getInt(10)/2>totalMp)){
                        result[i] = 1;
                    }else if(cursor.getInt(1)==1){
                        mp += cursor2.getInt(10);
                    }else if(cursor.getInt(1)==11){
                        mp += cursor2.getInt(10)+cursor2.getInt(10)/2;
                    }
                    String type="";
                    // Re-reads the equipped weapon (ATTRIBUTE column 12) for every skill. When
                    // ATTRIBUTE is empty, type stays "".
                    Cursor cursorTemp = dbIb.rawQuery("select * from ATTRIBUTE", null);
                    if (cursorTemp.getCount() != 0) {
                    	cursorTemp.moveToFirst();
                    	EquipInfo weapon = new EquipInfo(cursorTemp.getInt(12), context);
                        type = weapon.type;
                    }
                    cursorTemp.close();
                    // Asset column 6 is the required weapon-type prefix, and "0" means any weapon
                    // is allowed. On a mismatch the flag becomes 2, or 3 if the skill already had
                    // flag 1 for MP.
                    if(!type.startsWith(cursor2.getString(6)) && !cursor2.getString(6).equals("0")){
                        if(result[i]==1){
                            result[i]=3;
                        }else{
                            result[i]=2;
                        }
                    }
                }
                cursor2.close();
                cursor.moveToNext();
            }
        }
        // Both handles are closed only after the loop. The asset handle stays open across every
        // inner query, and getTotalMp opens and closes its own handle.
        cursor.close();
        dbAsset.close();
        dbIb.close();
        return result;
    }

}
