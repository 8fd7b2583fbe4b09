/*
 * Gives every touch control the state and enabled flag that GameCanvas sets and reads, and the
 * draw and handleInput calls it makes on each control of the screen's list. Here both do nothing,
 * and handleInput's false lets each pointer event pass on to the next control.
 */
import javax.microedition.lcdui.Graphics;

/**
 * An on-screen touch control. state: 0 idle, 1 pressed, 4 released.
 *
 * GameCanvas keeps the controls of the current screen in a list: buildMenu hands each pointer
 * event to them from the last added to the first, with inputState 1 press, 2 drag or 3 release,
 * until one returns true, and paint draws them from last to first. Before a pointer event reaches
 * a control its state is set to 0; the control sets 1 while the finger is on it, and on each frame
 * without an event buildMenu turns 1 into 4, so 1 and 4 both mean "touched". A disabled control
 * takes no input. The positions are those of the 400×240 picture.
 *
 * A plain Button has no area: it draws nothing and takes nothing.
 */
public class Button {
    /**
     * Reset to 0 before each pointer event; a control sets 1 when touched.
     */
    int state;
    boolean enabled = true;

    void draw(Graphics g) {
    }

    /**
     * Returning true stops the event from reaching the controls before this one in the list.
     */
    boolean handleInput(int x, int y, int inputState) {
        return false;
    }
}
