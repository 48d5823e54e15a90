package `in`.pellevia.pellevia_flutter.view.activity

import guide.GuideView

class ZoomGuideListener2 : GuideView.GuideListener
