package com.weltano.btproxy.music;

parcelable BTMusicSongInfo;
