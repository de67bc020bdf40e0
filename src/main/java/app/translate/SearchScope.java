/*
 * Declares six search scope constants as an enum, with no fields or behavior.
 */
package app.translate;

public enum SearchScope {
    COMBINED,
    GLOSSARY_FULL,
    WORD_FULL,
    ON_GLOSSARY_FULL,
    ON_WORD_FULL,
    ON_SEARCH_GLOSSARY
}
