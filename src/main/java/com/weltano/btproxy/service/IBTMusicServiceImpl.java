package com.weltano.btproxy.service;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.music.BTMusicSongInfo;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Music side of the proxy; stream control comes from IAudioStream.
 */
public interface IBTMusicServiceImpl extends IAudioStream {
    /**
     * 连接设备
     */
    boolean connectDevice(BTDevice device);

    /**
     * 断开设备
     */
    boolean disconnectDevice(BTDevice device);

    /**
     * 获取当前本地蓝牙连接状态
     *
     * @return 当前本地蓝牙连接状态
     */
    int getLocalBTConnectionState();

    /**
     * 获取当前远程蓝牙设备连接状态
     *
     * @param device 蓝牙从设备
     * @return 当前远程蓝牙设备连接状态
     */
    int getRemoteDeviceConnectionState(BTDevice device);

    /**
     * 获取当前已经连接的蓝牙从设备
     * @return 当前已经连接的蓝牙从设备
     */
    BTDevice getCurrentDevice();

    //---------------对外提供蓝牙播放音乐的接口--------------------

    /**
     * 开始播放音乐
     *
     * @return 是否开始播放成功
     */
    boolean play();

    /**
     * 暂停播放音乐
     *
     * @return 是否暂停播放成功
     */
    boolean pause();

    /**
     * 播放下一首音乐
     *
     * @return 是否播放音乐成功
     */
    boolean next();

    /**
     * 播放上一首音乐
     *
     * @return 是否播放音乐成功
     */
    boolean prev();

    /**
     * 获取当前播放状态
     *
     * @return 当前播放状态
     */
    int getPlaybackState();


    /**
     * 获取当前播放的音乐信息
     *
     * @return 当前播放的音乐信息
     */
    BTMusicSongInfo getMusicSongInfo();

    /**
     * Writes implementation state for diagnostics.
     */
    void dump(FileDescriptor fd, final PrintWriter writer, String[] args);
}
