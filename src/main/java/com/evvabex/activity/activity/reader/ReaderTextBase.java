package com.evvabex.activity.activity.reader;

/**
 * Empty abstract base with no members.
 */
public abstract class ReaderTextBase {
}
