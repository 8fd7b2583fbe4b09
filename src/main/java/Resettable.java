/**
 * Per object type, the op of a level's object script (see GameData; ops up to 70 are listed):
 * what an in-level save keeps of the object (SAVE_FLAGS: 0x2 its position, 0x4 its motion, 0x8 its
 * variables, 0x10 its status, 0x20 its scripted move, 0x40 its action, 0x80 the isFlipped byte),
 * and the sprite slot of "/7" it is drawn with (RESOURCE_INDEX, -1 none). The player, made by the
 * code, is drawn with the slot of its start (op 1).
 */
public interface Resettable {
    /** 3 checkpoint: whether it saved; 11 enemy: where it is, how it moves, whether it was dealt with; 70 gem: taken. */
    short[] SAVE_FLAGS = {
            0, 0, 0, 0x10, 0, 0, 0, 0, 0, 0,  // 0-9
            0, 0x16, 0, 0, 0, 0, 0, 0, 0, 0,  // 10-19
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,  // 20-29
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,  // 30-39
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,  // 40-49
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,  // 50-59
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,  // 60-69
            0x10  // 70
    };
    /** 1 start (the player) 5, 2 exit 6, 3 checkpoint 9, 11 enemy 10, 70 gem 70. */
    int[] RESOURCE_INDEX = {
            -1, 5, 6, 9, -1, -1, -1, -1, -1, -1,  // 0-9
            -1, 10, -1, -1, -1, -1, -1, -1, -1, -1,  // 10-19
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,  // 20-29
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,  // 30-39
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,  // 40-49
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,  // 50-59
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,  // 60-69
            70  // 70
    };
}
