/**
 * A sprite control: frame, pressed frame, position and value.
 */
public class Item extends MenuSlot {
    Item(Sprite sprite, int frame, int pressedFrame, int x, int y, int value) {
    }
}
