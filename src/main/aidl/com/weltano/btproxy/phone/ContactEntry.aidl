package com.weltano.btproxy.phone;

parcelable ContactEntry;
