/*
 * Shows a list of help cards in order, starting the next only when the previous one is closed; an
 * empty list shows nothing.
 */
package guide

/** Shows its cards one after another: the next when one is closed. */
class GuideBuilderChain {
    private val guides = ArrayList<GuideBuilder>()

    fun addGuides(guides: List<GuideBuilder>): GuideBuilderChain {
        this.guides.addAll(guides)
        return this
    }

    fun start() {
        showFrom(0)
    }

    private fun showFrom(index: Int) {
        if (index < guides.size) {
            guides[index].show { showFrom(index + 1) }
        }
    }
}
