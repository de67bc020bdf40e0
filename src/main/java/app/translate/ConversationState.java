/*
 * Lists eight states of a two-sided conversation: idle, each side inputting, translating or
 * editing, and waiting with content.
 */
package app.translate;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Input and translation states of a two-sided conversation. */
public enum ConversationState {
    EMPTY_WAITING,
    OTHER_INPUTTING,
    OUR_INPUTTING,
    OTHER_TRANSLATING,
    OUR_TRANSLATING,
    CONTENT_WAITING,
    OUR_EDIT,
    OTHER_EDIT;

    private static final EnumEntries<ConversationState> $ENTRIES =
            EnumEntriesKt.enumEntries(values());
}
