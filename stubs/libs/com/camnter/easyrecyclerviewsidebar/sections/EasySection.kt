// Stand-in for EasyRecyclerViewSidebar: com.camnter.easyrecyclerviewsidebar.sections.EasySection (a letter
// section) and EasyImageSection (an image section).
package com.camnter.easyrecyclerviewsidebar.sections

open class EasySection(val letter: String)

class EasyImageSection(letter: String) : EasySection(letter)
