/*
 * Makes the app's JSON utility available under this package.
 */
package com.beldavel.libs.mykcv.util

typealias JSON = com.beldavel.app.utils.JSON
