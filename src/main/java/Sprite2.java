import javax.microedition.lcdui.Graphics;

/**
 * Animation player: plays one animation of a Sprite sheet (anim) at (x,y), which is an offset
 * from the parent player's position when parent is set. Times are in 1/4096 s; a frame lasts its
 * duration in ticks of volume (327/4096 s).
 */
public class Sprite2 {
    public boolean active, finished, visible;
    // Scratch box {l,t,r,b} returned by getBounds (shared: read it at once).
    public static int[] bounds = new int[4];
    // Length of one animation tick in 1/4096 s.
    public static int volume;
    // currentAnim -1 = none set; flip = draw flags (1 mirror); variant = palette.
    public int currentAnim = -1, frame, flip, variant, time, x, y;
    public Sprite2 parent;
    public Sprite anim;
    // Passes to play (< 1 = forever) and passes played so far.
    private int loops, played;

    public Sprite2() {
        active = true;
    }

    /** Starts anim a from its first frame; it plays loops times (-1 = forever), then finished is set. */
    public void setAnim(int a, int l) {
        currentAnim = a;
        loops = l;
        played = 0;
        frame = 0;
        time = 0;
        finished = false;
    }

    private boolean playable() {
        // Unplayable means no sheet, no anim set, an index past the table, or an anim with no
        // frames.
        return anim != null && currentAnim >= 0 && currentAnim < anim.frames.length && anim.frames[currentAnim] > 0;
    }

    /** Advances time by dt through the frame durations (only while active). */
    public void update(int dt) {
        if (!active || finished || !playable()) {
            return;
        }
        int n = anim.frames[currentAnim];
        // A frame past the end, such as after currentAnim is changed without setAnim, is clamped
        // to the last one.
        if (frame >= n) {
            frame = n - 1;
        }
        time += dt;
        while (true) {
            // A zero duration is raised to 1, so every pass uses up time and the loop ends. At 3
            // ticks a frame lasts 981/4096 s.
            int d = anim.ticks(currentAnim, frame) * volume;
            if (d < 1) {
                d = 1;
            }
            if (time < d) {
                return;
            }
            time -= d;
            if (++frame >= n) {
                // loops below 1 never finish. A finished anim holds its last frame.
                if (loops > 0 && ++played >= loops) {
                    frame = n - 1;
                    time = 0;
                    finished = true;
                    return;
                }
                frame = 0;
            }
        }
    }

    public int getScreenX() {
        // Adds the parents' positions recursively; parent links must not form a cycle.
        return parent != null ? x + parent.getScreenX() : x;
    }

    public int getScreenY() {
        return parent != null ? y + parent.getScreenY() : y;
    }

    /** Draws the current frame at its screen position with flip and the palette variant. */
    public void draw(Graphics g) {
        if (!playable()) {
            return;
        }
        int f = frame < anim.frames[currentAnim] ? frame : anim.frames[currentAnim] - 1;
        // The Sprite may be shared, so the palette is swapped only for this draw and then
        // restored.
        int keep = anim.palette;
        anim.palette = variant;
        anim.drawAnim(g, currentAnim, f, getScreenX(), getScreenY(), flip);
        anim.palette = keep;
    }

    /** Screen box {l,t,r,b} of the current frame (the shared bounds array). */
    public int[] getBounds() {
        int sx = getScreenX(), sy = getScreenY();
        if (playable()) {
            int f = frame < anim.frames[currentAnim] ? frame : anim.frames[currentAnim] - 1;
            anim.getAnimBounds(bounds, currentAnim, f, sx, sy, flip);
        } else {
            // Without a playable anim the box is empty at the position.
            bounds[0] = bounds[2] = sx;
            bounds[1] = bounds[3] = sy;
        }
        return bounds;
    }
}
