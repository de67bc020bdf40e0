/*
 * Array helpers, compiled into the Java class ArraysJVM, for making arrays of a runtime element
 * type and for range checks.
 */
@file:JvmName("ArraysJVM")

package zg

@Suppress("UNCHECKED_CAST")
fun <T> arrayOfNulls(reference: Array<T>, size: Int): Array<T> {
    // The new array takes its element type from the reference array, not from T, which is erased
    // at runtime.
    return java.lang.reflect.Array.newInstance(reference.javaClass.componentType, size) as Array<T>
}

/**
 * With size 5, toIndex 5 passes and 6 throws.
 */
fun copyOfRangeToIndexCheck(toIndex: Int, size: Int) {
    // toIndex equal to size is allowed, as an exclusive upper bound.
    if (toIndex > size) {
        throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
    }
}
