/*
 * Lists recovery actions, each paired with the camelCase string that stringValue() returns.
 */
package com.mellarel.sb

import com.mellarel.security.mobileaccess.StringValueConvertible

enum class RecoveryAction : StringValueConvertible {
    INVALID,
    MANUAL_RECOVERY_REQUIRED,
    PROMPT_IMMEDIATE_RECOVERY,
    JUMP_TO_SETTINGS;

    /**
     * The when is exhaustive, so a new constant will not compile until it gets a string here.
     */
    override fun stringValue(): String {
        return when (this) {
            INVALID -> "invalid"
            MANUAL_RECOVERY_REQUIRED -> "manualRecoveryRequired"
            PROMPT_IMMEDIATE_RECOVERY -> "promptImmediateRecovery"
            JUMP_TO_SETTINGS -> "jumpToSettings"
        }
    }
}
