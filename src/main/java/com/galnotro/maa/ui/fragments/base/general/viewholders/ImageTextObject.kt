package com.galnotro.maa.ui.fragments.base.general.viewholders

/**
 * Row data for the image-and-text holders. imageUrl wins over imageResId; zero ids and a zero
 * textColor mean "not set".
 */
class ImageTextObject {
    var text: CharSequence? = null
    var imageUrl: String? = null
    var imageResId: Int = 0
    var placeholderResId: Int = 0
    var textColor: Int = 0
    var checked: Boolean = false
}
