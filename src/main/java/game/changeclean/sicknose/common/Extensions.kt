package game.changeclean.sicknose.common

/** The first index. */
fun zero() = 0

/** Applies [predicate] to the two values. */
fun <T> compare(first: T, second: T, predicate: (T, T) -> Boolean) = predicate(first, second)

/** The first element matching [predicate] with its index, or null. */
fun <T> List<T>.findOrNull(predicate: (T) -> Boolean): Pair<T, Int>? =
    indexOfFirst(predicate).takeIf { it >= 0 }?.let { Pair(this[it], it) }

/** Removes the element at [index] and returns it. */
fun <T> MutableList<T>.getAndRemove(index: Int): T = removeAt(index)
