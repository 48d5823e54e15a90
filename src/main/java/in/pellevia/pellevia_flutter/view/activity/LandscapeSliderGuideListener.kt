/*
 * Implements GuideView.GuideListener and adds no members of its own.
 */
package `in`.pellevia.pellevia_flutter.view.activity

import guide.GuideView

class LandscapeSliderGuideListener : GuideView.GuideListener
