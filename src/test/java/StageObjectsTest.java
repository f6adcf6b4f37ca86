/*
 * Buys stage 2's bonus timer and starts the level. It checks that the timer runs and counts down,
 * that the type-7 marker shows and animates, that the first decoration animates and that, with the
 * player behind the second prop, the prop's state is 1. System.out is teed into a buffer for the
 * whole test, so that any 'catched' line printed by the frame loop fails it afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Stage 2: its shop's bonus timer, and the layout with a prop, a decoration and type-7 and type-8 objects. */
public class StageObjectsTest
{
    /**
     * The i-th Sprite2 in an Actor's sprites array.
     */
    static Object part(Object actor, int i) throws Exception
    {
        return ((Object[]) Emu.cls("Actor").getField("sprites").get(actor))[i];
    }

    static Object sprite(Object part, String field) throws Exception
    {
        return Emu.cls("Sprite2").getField(field).get(part);
    }

    @Test
    public void theBoughtBonusTimerRunsAndTheStageObjectsPlayAndDraw() throws Throwable
    {
        // What the frame loop catches it prints ("... catched").
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        final PrintStream out = System.out;
        // Each byte goes both to the log and to the real output, so the console still shows
        // everything; autoflush is on.
        System.setOut(new PrintStream(new OutputStream()
        {
            public void write(int b)
            {
                log.write(b);
                out.write(b);
            }
        }, true));
        try
        {
            Emu.toStageMap(2);
            // The shop: stage 2's item, in category 2, is the bonus timer.
            Emu.buy(2);
            assertEquals(1, ((byte[][]) Emu.get("upgradeLevels"))[2][0]);
            Play.startLevel();

            Object timer = Emu.get("timerActor");
            assertEquals("the bonus timer runs", 1, Play.field(timer, "state"));
            int left = Play.data(timer)[0];
            // 40960 is 10 << 12, the 10 s of the message.
            assertTrue("10 s at most", left <= 40960);
            Object marker = part(Emu.get("flagActor"), 1);
            assertEquals("the type-7 marker shows", true, sprite(marker, "visible"));
            Emu.frames(10);
            assertTrue("it counts down", Play.data(timer)[0] < left);
            assertEquals("the marker plays its anim", 4, sprite(marker, "currentAnim"));
            Object decoration = ((Object[]) Emu.get("decorations"))[0];
            // Frame above 0 or finished set: either shows that the animation has moved on during
            // the ten frames.
            assertTrue("the decoration animates",
                    (Integer) sprite(part(decoration, 0), "frame") > 0 || (Boolean) sprite(part(decoration, 0), "finished"));

            // Behind the prop (y 140..156, 16 deep), which is redrawn over the player.
            Play.walkTo(158, 150);
            Emu.frames(2);
            Object prop = ((Object[]) Emu.get("propActors"))[1];
            assertEquals("the prop is redrawn in front", 1, Play.field(prop, "state"));
        }
        finally
        {
            // Restored in finally so that a failing assert does not leave System.out redirected
            // for later tests.
            System.setOut(out);
        }
        // Checked after the restore, with the whole captured log as the failure message.
        assertTrue(log.toString(), log.toString().indexOf("catched") < 0);
    }
}
