/*
 * Checks the map's message, cross and dungeon badges against a GameServerStandIn that each test
 * starts on loopback and stops afterwards. A test creates a player through the title and creation
 * screens, seeds database rows with sql, changes the server's data and reopens the map. openMap
 * spends about 700 ms idling the main looper so replies can land. After that, shown waits for a
 * badge to appear, while hidden reads it at once.
 */
package org.solvotro.idlebrave;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.solvotro.idlebrave.server.GameServerStandIn;

import java.util.function.BooleanSupplier;

/** The map's live badges against the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapBadgesTest {

    /**
     * Started in setUp and stopped in tearDown; tests change its messages list and its cross,
     * dungeon and boss data between map openings.
     */
    GameServerStandIn server;

    @Before
    public void setUp() throws Exception {
        Media.allow();
        server = new GameServerStandIn();
        // The port the server reports after starting is written into CommonUtil.SERVERIP, so the
        // app's calls reach this server.
        server.start(0);
        CommonUtil.SERVERIP = "127.0.0.1:" + server.port();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Title, a new character, and the main screen it leads to. */
    static GameMainActivity newPlayer() {
        // The job screen is never run: its result, selected 1, is handed straight back to the
        // creation screen.
        Robolectric.buildActivity(TitleActivity.class).setup();
        CreateCharaActivity create = Robolectric.buildActivity(CreateCharaActivity.class).setup().get();
        create.findViewById(R.id.selectjobbt).performClick();
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("selected", 1));
        ((EditText) create.findViewById(R.id.nameedit)).setText("勇者");
        create.findViewById(R.id.createbt).performClick();
        // The main screen is built from the intent that creation started, so it gets that intent's
        // extras.
        return Robolectric.buildActivity(GameMainActivity.class, shadowOf(create).getNextStartedActivity()).setup().get();
    }

    static void sql(Activity activity, String statement) {
        // Opens the app's database through DbUtil, runs one statement and closes it, so the change
        // is stored before the next map reads it.
        SQLiteDatabase db = DbUtil.getDb("idlebrave", activity);
        db.execSQL(statement);
        db.close();
    }

    /** Opens the map from the main screen and lets its server calls come back. */
    static MapActivity openMap(GameMainActivity game) {
        game.findViewById(R.id.mapbt).performClick();
        MapActivity map = Robolectric.buildActivity(MapActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // A condition that is never true makes waitFor use its whole 700 ms, about 14 rounds of
        // idling and 50 ms sleeps, which gives the server's replies time to land.
        waitFor(() -> false, 700);
        return map;
    }

    /** Runs the main looper until the condition holds or the time is up. */
    static boolean waitFor(BooleanSupplier done, long millis) {
        // The do-while idles at least once, even for a zero wait. Each round idles, then tests the
        // condition, then sleeps 50 ms, so a true result is returned right after an idle.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The badge's visibility once it shows, or after the wait if it does not. */
    static int shown(Activity activity, int id) {
        // Waits up to 3 s for the badge to become visible; a badge that never does returns its
        // current value, so the assertion reports it.
        waitFor(() -> activity.findViewById(id).getVisibility() == View.VISIBLE, 3000);
        return activity.findViewById(id).getVisibility();
    }

    /** The badge's visibility once the map's replies have had time to come. */
    static int hidden(Activity activity, int id) {
        // No wait of its own: it relies on openMap's 700 ms, so a badge that appears later than
        // that would still read as hidden.
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void newMessageBadgeShowsOnlyForMessagesNewerThanTheLastRead() {
        GameMainActivity game = newPlayer();
        assertEquals(View.GONE, hidden(openMap(game), R.id.newmsgimg));   // bar still closed

        sql(game, "update SHOP_STATUS set opened=1 where id=4");
        assertEquals(View.VISIBLE, shown(openMap(game), R.id.newmsgimg)); // the seeded messages are unread

        sql(game, "update OTHER_ATTRIBUTE set value=2 where id=15");      // as page 1 of both guestbook areas leaves it
        assertEquals(View.GONE, hidden(openMap(game), R.id.newmsgimg));

        // A message with id 3, newer than the last-read value 2 stored above, brings the badge
        // back; pressing the bar button then hides it.
        server.messages.add(GameServerStandIn.row("id", "3", "area", "1", "avatar", "actor004", "title", "",
                "chara", "路人", "user", "bob", "time", "2026-01-01 12:00:00", "content", "hi"));
        MapActivity map = openMap(game);
        assertEquals(View.VISIBLE, shown(map, R.id.newmsgimg));
        map.findViewById(R.id.barbt).performClick();
        assertEquals(View.GONE, hidden(map, R.id.newmsgimg));
    }

    @Test
    public void crossAndDungeonBadgesFollowTheServersMissions() {
        GameMainActivity game = newPlayer();
        // With shop rows 13 and 20 opened, both badges show on the server's starting data.
        sql(game, "update SHOP_STATUS set opened=1 where id in (13,20)");
        MapActivity map = openMap(game);
        assertEquals(View.VISIBLE, shown(map, R.id.progimg));
        assertEquals(View.VISIBLE, shown(map, R.id.dungeonhintimg));     // 9901: the dungeon is open

        // Raising the server's completion values hides the cross badge while the dungeon badge
        // stays; a boss completion of 50001 then hides that one too.
        server.cross.put("currcomplete", "100000");
        server.dungeon.put("complete_phase", "288");
        map = openMap(game);
        assertEquals(View.GONE, hidden(map, R.id.progimg));
        assertEquals(View.VISIBLE, shown(map, R.id.dungeonhintimg));     // 9902 with the boss up

        server.boss.put("currcomplete", "50001");
        assertEquals(View.GONE, hidden(openMap(game), R.id.dungeonhintimg)); // 9902, boss beaten
    }

    @Test
    public void mapOpensWithTheServerUnreachable() {
        GameMainActivity game = newPlayer();
        sql(game, "update SHOP_STATUS set opened=1 where id in (4,13,20)");
        // Nothing is expected to answer on loopback port 9, so every server call fails; the map
        // must still show its bar button and keep all three badges hidden.
        CommonUtil.SERVERIP = "127.0.0.1:9";
        MapActivity map = openMap(game);
        assertEquals(View.VISIBLE, shown(map, R.id.barbt));
        assertEquals(View.GONE, hidden(map, R.id.newmsgimg));
        assertEquals(View.GONE, hidden(map, R.id.progimg));
        assertEquals(View.GONE, hidden(map, R.id.dungeonhintimg));
    }
}
