/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.evvabex.activity.activity.reader.entry;

public abstract class ReaderEntryPlaceholderE {
}
