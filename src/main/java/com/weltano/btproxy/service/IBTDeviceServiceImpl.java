package com.weltano.btproxy.service;

import com.weltano.btproxy.common.BTDevice;

import java.util.List;

public interface IBTDeviceServiceImpl {
    /**
     * Returns whether the request was accepted.
     */
    boolean enableBT();

    boolean disableBT();

    /**
     * 获取蓝牙系统的当前状态
     *
     * @return 蓝牙状态
     */
    int getBTEnableState();

    /**
     * 设置本地蓝牙名称
     *
     * @param name 本地蓝牙名称
     * @return 是否设置成功
     */
    boolean setLocalBTName(String name);

    /**
     * 获取本地蓝牙名称
     *
     * @return 本地蓝牙名称
     */
    String getLocalBTName();

    /**
     * 设置本地蓝牙Pin值
     *
     * @param pin 本地蓝牙Pin值
     * @return 是否设置成功
     */
    boolean setPin(String pin);

    /**
     * 获取本地蓝牙Pin值
     *
     * @return 本地蓝牙Pin值
     */
    String getPin();

    /**
     * 获取本地蓝牙的Mac地址
     *
     * @return 本地蓝牙的Mac地址
     */
    String getMacAddress();

    /**
     * 开始蓝牙发现的过程
     *
     * @return 是否开始成功
     */
    boolean startDiscovery();

    /**
     * 取消蓝牙发现搜索
     *
     * @return 是否取消成功
     */
    boolean cancelDiscovery();

    /**
     * 返回蓝牙是否处于发现模式
     *
     * @return 是否处于发现模式
     */
    boolean isDiscoverying();

    /**
     * 设置扫描模式
     *
     * @return 是否设置成功
     */
    boolean setScanMode(int scanMode);

    /**
     * 获取扫描模式
     *
     * @return 返回扫描模式值
     */
    int getScanMode();

    /**
     * 获取已经绑定的设备
     *
     * @return 已经绑定的设备
     */
    List<BTDevice> getBondedDevices();

    /**
     * 删除绑定设备
     *
     * @param device
     */
    boolean removeBond(BTDevice device);

    /**
     * Returns the version string of the implementation.
     */
    String getVersion();
}
