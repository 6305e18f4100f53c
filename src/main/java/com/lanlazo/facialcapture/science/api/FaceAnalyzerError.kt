/*
 * The failure kinds a face analysis can report, each a singleton wrapped in
 * FaceAnalyzerResult.Error.
 */
package com.lanlazo.facialcapture.science.api

sealed class FaceAnalyzerError {
    object InvalidImageFormat : FaceAnalyzerError()
    object AnalyzerInitialization : FaceAnalyzerError()
    object AnalyzerExecution : FaceAnalyzerError()
    object AnalyzerInterruption : FaceAnalyzerError()
    object AnalyzerProcessing : FaceAnalyzerError()
}
