package com.weltano.btproxy.service;

/**
 * 音频相关的服务实现抽取
 */
public interface IAudioStream {
    /** 打开音频流 */
    void openStream();

    /** 关闭音频流 */
    void closeStream();

    /** 开始音频元数据更新 */
    void startAvrcpUpdate();

    /** 停止音频元数据更新 */
    void stopAvrcpUpdate();

    /**
     * 设置音量
     * @param gain 音量
     */
    void setStreamGain(float gain);
}
