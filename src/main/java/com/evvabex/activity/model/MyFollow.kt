/*
 * Holds one mutable name, compared by value as a Kotlin data class.
 */
package com.evvabex.activity.model

data class MyFollow(var name: String)
