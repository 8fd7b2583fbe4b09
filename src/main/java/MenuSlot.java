/**
 * A control drawn from a sprite frame, whose frame gives its place and size.
 *
 * It is the type GameCanvas asks for when it switches such a control on and off (getSlot); Item
 * is the one kind of it.
 */
public class MenuSlot extends Button {
}
