/*
 * Declares five dictionary categories as enum constants, with no fields or behavior.
 */
package app.translate;

public enum DictionaryCategory {
    MODEL,
    TERM,
    PRIVATE_TERM,
    STYLE,
    PUBLIC_STYLE
}
