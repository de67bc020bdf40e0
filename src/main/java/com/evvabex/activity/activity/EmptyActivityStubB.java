/*
 * Declares an abstract class with no fields, constructors or methods of its own.
 */
package com.evvabex.activity.activity;

public abstract class EmptyActivityStubB {
}
