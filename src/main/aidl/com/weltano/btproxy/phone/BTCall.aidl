package com.weltano.btproxy.phone;

parcelable BTCall;
