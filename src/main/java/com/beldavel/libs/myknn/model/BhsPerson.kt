/*
 * Groups a BhPerson with an optional shoe; translate shifts both together.
 */
package com.beldavel.libs.myknn.model

class BhsPerson(var psn: BhPerson, var shoe: ShoeInfo?) {
    fun translate(dx: Float, dy: Float): BhsPerson {
        return BhsPerson(psn.translate(dx, dy), shoe?.translate(dx, dy))
    }
}
