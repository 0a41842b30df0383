package com.beldavel.plugins.pose

/**
 * [ImageAnalysis.Analyzer]
 */
fun interface ImageAnalyzer {

    /**
     * Analyzes an image to produce a result.
     *
     *
     * This method is called once for each image from the camera, and called at the frame
     * rate of the camera, so each frame must be processed in less than the total frame
     * time to avoid stalling the camera pipeline. Implementations should be optimized for
     * performance.
     *
     *
     * Implementations should call [ImageProxy.close] to close the image at
     * the appropriate time to receive the next image. If the interval between camera frames
     * is less than the processing time, frames can be dropped. If this is the case, only
     * the frame received immediately before the `close` call will be passed to the
     * analyzer. This will occur without notification or an error.
     *
     * @param proxy the image to analyze
     */
    fun analyze(proxy: ImageProxy)

}
