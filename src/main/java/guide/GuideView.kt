package guide

class GuideView {
    enum class GuideSide { LEFT, RIGHT }

    interface GuideListener {
        fun onDismiss() {}
    }
}
