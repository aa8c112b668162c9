/*
 * Lists the three output shapes, each with a display label, a lowercase wire name, width and
 * height.
 */
package studio.dalsanex.domain

enum class Aspect(val label: String, val wire: String, val width: Int, val height: Int) {
    Landscape("Landscape 16:9", "landscape", 3840, 2160),
    Portrait("Portrait 9:16", "portrait", 2160, 3840),
    Frame("Frame 4:3", "frame", 3200, 2400)
}
