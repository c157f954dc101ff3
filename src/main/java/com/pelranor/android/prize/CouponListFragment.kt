/*
 * Declares a fragment with an empty body, so it adds no view or behavior of its own.
 */
package com.pelranor.android.prize

import androidx.fragment.app.Fragment

class CouponListFragment : Fragment() {


}
