package com.mellarel.security.mobileaccess;

/**
 * What a reader action does. The type follows from the action's id byte (the readers and their
 * stand-ins use this table): 0 is REQUEST_ACCESS, 1 to 9 the types ARM to DISARM_MODE2 in this order, 10 and
 * above OUTPUT (one id per output), and 0xFF ENUMERATE (asks the reader for its list of actions).
 */
public enum ReaderActionType {
    REQUEST_ACCESS,
    ARM,
    DISARM,
    MODE1,
    MODE2,
    SCHEDULE,
    ARM_MODE1,
    ARM_MODE2,
    DISARM_MODE1,
    DISARM_MODE2,
    OUTPUT,
    ENUMERATE;

    static ReaderActionType fromId(byte id) {
        final int value = id & 0xFF;
        if (value == 0xFF) {
            return ENUMERATE;
        }
        return value < OUTPUT.ordinal() ? values()[value] : OUTPUT;
    }
}
