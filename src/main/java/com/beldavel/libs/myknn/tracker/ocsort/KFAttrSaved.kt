package com.beldavel.libs.myknn.tracker.ocsort

/**
 * Adds a flag telling whether the saved values were filled in and can be handed to another
 * instance.
 */
class KFAttrSaved: KFAttr() {
    var isInitialized: Boolean = false // save initialize value for other instance
}
