package com.weltano.btproxy.phone;

parcelable CallLogEntry;
