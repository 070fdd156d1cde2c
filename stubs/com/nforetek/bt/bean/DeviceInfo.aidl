// Stands in for the Bluetooth module's service app (com.nforetek.bt): only the members service/goc uses.
package com.nforetek.bt.bean;

parcelable DeviceInfo;
