@file:JvmName("o_2")

package zg

@Suppress("UNCHECKED_CAST")
fun <T> a(reference: Array<T>, i: Int): Array<T> {
    // The new array takes its element type from the reference array, not from T, which is erased
    // at runtime.
    return java.lang.reflect.Array.newInstance(reference.javaClass.componentType, i) as Array<T>
}

fun b(toIndex: Int, size: Int) {
    // toIndex equal to size is allowed, as an exclusive upper bound.
    if (toIndex > size) {
        throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
    }
}
