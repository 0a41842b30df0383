/*
 * Pairs an integer tid with its list of detected text boxes.
 */
package com.beldavel.plugins.pose.model

class OcrBoxOutput(val tid: Int, val results: List<OcrDetBox>)
