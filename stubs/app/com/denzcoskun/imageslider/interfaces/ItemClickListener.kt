// Stand-in for the image slider library's ItemClickListener (com.denzcoskun.imageslider), which no
// registry here serves: told the position of the slide tapped.
package com.denzcoskun.imageslider.interfaces

interface ItemClickListener {
    fun onItemSelected(position: Int)
}
