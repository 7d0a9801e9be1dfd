// Stand-in for the image slider library's ImageSlider (com.denzcoskun.imageslider), which no
// registry here serves. A small working replacement: it loads no images, but shows one slide at a
// time by its image address, moves on to the next slide every few seconds, and reports a tap on
// the shown slide to the listener.
package com.denzcoskun.imageslider

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.denzcoskun.imageslider.interfaces.ItemClickListener
import com.denzcoskun.imageslider.models.SlideModel

class ImageSlider(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    private var slides: List<SlideModel> = listOf()
    private var itemClickListener: ItemClickListener? = null

    // The position of the slide shown.
    var position = 0
        private set

    private val advance = Runnable { showSlide(position + 1) }

    init {
        setOnClickListener {
            if (slides.isNotEmpty()) itemClickListener?.onItemSelected(position)
        }
    }

    fun setImageList(imageList: List<SlideModel>) {
        slides = imageList
        showSlide(0)
    }

    fun setItemClickListener(listener: ItemClickListener) {
        itemClickListener = listener
    }

    private fun showSlide(index: Int) {
        removeCallbacks(advance)
        position = if (slides.isEmpty()) 0 else index % slides.size
        text = slides.getOrNull(position)?.imageUrl ?: ""
        if (slides.size > 1) postDelayed(advance, SLIDE_MILLIS)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(advance)
        super.onDetachedFromWindow()
    }

    companion object {
        const val SLIDE_MILLIS = 4000L
    }
}
