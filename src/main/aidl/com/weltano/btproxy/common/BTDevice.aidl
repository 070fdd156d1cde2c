package com.weltano.btproxy.common;

parcelable BTDevice;
