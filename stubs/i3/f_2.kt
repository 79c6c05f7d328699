// Stand-in for an outside helper (outside code): the icon's side, the larger intrinsic side
// capped at the target size.
package i3

object f_2 {
    fun c(size: Int, targetSize: Int): Int = minOf(size, targetSize)
}
