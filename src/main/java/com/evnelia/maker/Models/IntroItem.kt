/*
 * Mutable data holder pairing two Int values with a title string and a description string.
 */
package com.evnelia.maker.Models

data class IntroItem (var Color: Int, var Title: String, var Desc: String, var Img: Int)
