/*
 * Receives the progress of a network diagnosis: a start signal, text chunks of the report, a
 * failure message and an end signal.
 */
package com.quavatro.ingkee.network.diagnose.api;

public interface AnalyzeProgressListener {
    /**
     * 开始诊断
     */
    void onAnalyzeStart();

    /**
     * 诊断结果
     */
    void onAnalyzeResult(String result);

    /**
     * 诊断出错
     */
    void onAnalyzeFailed(String result);

    /**
     * 诊断结束
     */
    void onAnalyzeFinish();
}
