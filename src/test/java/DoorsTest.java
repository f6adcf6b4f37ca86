import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 3's two rooms, from the MIDlet's start: a group follows the player through the door of room 1 and back, and
 * once it is seated, its request is marked at the door when the player is in the other room.
 */
public class DoorsTest
{
    @Test
    public void aGroupFollowsThroughTheDoorsAndARequestInTheOtherRoomIsMarkedAtTheDoor() throws Throwable
    {
        Emu.toStageMap(3);
        Play.startLevel();
        assertEquals("room 1", 0, Emu.getInt("currentRoom"));
        Emu.set("arrivalTimer", 0);
        Play.waitFor("a group in the line", 3000, () -> Play.field(Play.unit(0), "state") == 1);
        final Object group = Play.unit(0);
        Play.walkToObject(4);
        Play.act();
        assertEquals("following", 2, Play.field(group, "state"));

        // Through room 1's door (object 2): below room 2's door, the camera and the group along.
        Play.walkToZone(2);
        assertEquals("door action", 12, LevelTest.action());
        Play.act();
        assertEquals("room 2", 1, Emu.getInt("currentRoom"));
        // Room 2's arrival point below its door.
        assertEquals(264, Play.px("x"));
        assertEquals(36, Play.px("y"));
        assertTrue("the camera in room 2", Emu.getInt("viewX") >= 240);
        // Unit x is fixed point; >> 9 gives pixels.
        assertTrue("the group came along", Play.field(group, "x") >> 9 >= 240);

        // Back through room 2's door, the group seated in room 1; it wants to order.
        Play.walkToZone(3);
        Play.act();
        assertEquals(0, Emu.getInt("currentRoom"));
        assertEquals(208, Play.px("x"));
        Play.walkToObject(0);
        Play.act();
        assertEquals("seated", 3, Play.field(group, "state"));
        // 1 in slot 6 cuts the menu reading short, so it orders soon.
        Play.data(group)[6] = 1;
        Play.waitFor("its order", 2000, () -> Play.field(group, "state") == 4);

        // From room 2 the request is marked at room 2's door.
        Play.walkToZone(2);
        Play.act();
        // Marker 10 is the one checked for this request.
        final Object marker = ((Object[]) Emu.get("markers"))[10];
        final int[] door = ((int[][]) Emu.get("objectPositions"))[3];
        // Markers sit in screen coordinates: the door's world position minus the view.
        Play.waitFor("the marker at the door", 2000, () -> Emu.cls("Sprite2").getField("visible").getBoolean(marker)
            && Emu.cls("Sprite2").getField("x").getInt(marker) == door[0] - Emu.getInt("viewX")
            && Emu.cls("Sprite2").getField("y").getInt(marker) == door[1] - Emu.getInt("cameraY"));
    }
}
