/*
 * Declares an operator-invoked contract that receives a FadsSystemStorage and returns nothing.
 */
package com.almedex.applovinmax.usecases

import com.almedex.applovinmax.FadsSystemStorage

interface FAdsFirstLaunchUseCase {
    operator fun invoke(fadsSystemStorage: FadsSystemStorage)
}
