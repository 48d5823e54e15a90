package `in`.pellevia.pellevia_flutter.view.activity

import guide.GuideView

class SliderGuideListener2 : GuideView.GuideListener
