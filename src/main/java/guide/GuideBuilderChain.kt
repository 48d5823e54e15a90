package guide

class GuideBuilderChain {
    fun addGuides(guides: List<GuideBuilder>): GuideBuilderChain { TODO() }
    fun start() { TODO() }
}
