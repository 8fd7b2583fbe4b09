/**
 * A control drawn from a sprite frame, whose frame gives its place and size.
 */
public class MenuSlot extends Button {
}
