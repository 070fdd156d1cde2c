package com.weltano.btproxy.service;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.phone.BTCall;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;

/**
 * Phone side of the proxy: connection, call control, audio routing and phonebook or call log
 * download.
 */
public interface IBTPhoneServiceImpl {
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

    //---------------对外提供蓝牙打电话的接口--------------------

    /**
     * 获取电池电量
     *
     * @return 电池电量值
     */
    int getBatteryLevel();

    /**
     * 获取信号强度
     *
     * @return 信号强度
     */
    int getSignalLevel();

    /**
     * 获取远端设备(手机)本机的电话号码
     *
     * @return 远端设备本机的电话号码
     */
    String getRemotePhoneNumber();

    /**
     * 获取当前的通话列表
     *
     * @return 当前的通话列表
     */
    List<BTCall> getCurrentCalls();

    /**
     * 拨打电话号码
     *
     * @param number 电话号码
     * @return 是否拨打电话成功
     */
    boolean dial(String number);

    /**
     * 重拨
     *
     * @return 是否重拨成功
     */
    boolean redial();

    /**
     * 应答
     *
     * @return 应答是否成功
     */
    boolean acceptCall();

    /**
     * 应答
     *
     * @param accFlag 应答标志
     * @return 应答是否成功
     */
    boolean acceptCallWithFlag(int accFlag);

    /**
     * 保持
     *
     * @return 保持是否成功
     */
    boolean holdCall();

    /**
     * 拒接
     *
     * @return 拒接是否成功
     */
    boolean rejectCall();

    /**
     * 发送DTMF
     *
     * @param tones 字符
     * @return 发送是否成功
     */
    boolean sendDTMF(String tones);

    /**
     * 结束通话，挂断
     *
     * @return 挂断是否成功
     */
    boolean terminateCall();

    /**
     * 结束通话，挂断
     *
     * @param id 指定Id的电话
     * @return 挂断是否成功
     */
    boolean terminateCallById(int id);

    /**
     * 获取声音传输通道
     *
     * @return 当前声音传输通道
     */
    int getStreamType();

    /**
     * 设置声音传输通道
     *
     * @param stream 声音传输通道
     * @return 设置是否成功
     */
    boolean setStreamType(int stream);

    /**
     * 建立声音连接
     */
    boolean connectAudio();

    /**
     * 断开声音连接
     *
     * @return 断开是否成功
     */
    boolean disconnectAudio();

    /**
     * 获取声音连接状态
     *
     * @return 声音连接状态
     */
    int getAudioState();

    /**
     * 获取当前下载状态
     */
    int getDownloadType();

    /**
     * 开始下载联系人
     *
     * @param count
     */
    boolean downloadContact(int count);

    /**
     * 开始下载联系人
     *
     * @param id
     */
    boolean downloadContactById(int id);

    /**
     * 开始下载电话记录
     *
     * @param type 电话记录类型
     */
    boolean downloadCallLog(int type);

    /**
     * 中断当前的下载
     */
    boolean cancelDownload();

    /**
     * 远端(蓝牙设备)是否支持ringtone
     *
     * @return 远端(蓝牙设备)是否支持ringtone
     */
    boolean isRemoteInBandRingtoneSupport();

    /**
     * Writes implementation state for diagnostics.
     */
    void dump(FileDescriptor fd, final PrintWriter writer, String[] args);
}
