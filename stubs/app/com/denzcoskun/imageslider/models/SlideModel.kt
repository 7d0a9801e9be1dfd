// Stand-in for the image slider library's SlideModel (com.denzcoskun.imageslider), which no
// registry here serves: one slide, given by the address of its image.
package com.denzcoskun.imageslider.models

class SlideModel(val imageUrl: String)
