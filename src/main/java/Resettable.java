/**
 * Per object type: what a save keeps (SAVE_FLAGS) and which sprite slot the type needs (RESOURCE_INDEX, -1 none).
 */
public interface Resettable {
    short[] SAVE_FLAGS = new short[128];
    int[] RESOURCE_INDEX = {};
}
