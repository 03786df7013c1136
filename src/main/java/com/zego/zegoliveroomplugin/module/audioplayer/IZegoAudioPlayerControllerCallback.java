/*
 * Four audio-player callbacks keyed by fadeId; load and play-begin also report an errorCode.
 */
package com.zego.zegoliveroomplugin.module.audioplayer;

public interface IZegoAudioPlayerControllerCallback {
    void onAudioLoad(int fadeId, int errorCode);
    void onAudioLoadComplete(int fadeId);
    void onAudioPlayBegin(int fadeId, int errorCode);
    void onAudioPlayEnd(int fadeId);
}
