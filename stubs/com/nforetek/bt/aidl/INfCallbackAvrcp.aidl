// Stands in for the Bluetooth module's service app (com.nforetek.bt): only the members service/goc uses.
package com.nforetek.bt.aidl;

interface INfCallbackAvrcp {
    void onAvrcpServiceReady();
    void onAvrcpStateChanged(String address, int prevState, int newState);
    void retAvrcp13CapabilitiesSupportEvent(in byte[] eventIds);
    void retAvrcp13PlayerSettingAttributesList(in byte[] attributeIds);
    void retAvrcp13PlayerSettingValuesList(byte attributeId, in byte[] valueIds);
    void retAvrcp13PlayerSettingCurrentValues(in byte[] attributeIds, in byte[] valueIds);
    void retAvrcp13SetPlayerSettingValueSuccess();
    void retAvrcp13ElementAttributesPlaying(in int[] metadataAtrributeIds, in String[] texts);
    void retAvrcp13PlayStatus(long songLen, long songPos, byte statusId);
    void onAvrcp13RegisterEventWatcherSuccess(byte eventId);
    void onAvrcp13RegisterEventWatcherFail(byte eventId);
    void onAvrcp13EventPlaybackStatusChanged(byte statusId);
    void onAvrcp13EventTrackChanged(long elementId);
    void onAvrcp13EventTrackReachedEnd();
    void onAvrcp13EventTrackReachedStart();
    void onAvrcp13EventPlaybackPosChanged(long songPos);
    void onAvrcp13EventBatteryStatusChanged(byte statusId);
    void onAvrcp13EventSystemStatusChanged(byte statusId);
    void onAvrcp13EventPlayerSettingChanged(in byte[] attributeIds, in byte[] valueIds);
    void onAvrcp14EventNowPlayingContentChanged();
    void onAvrcp14EventAvailablePlayerChanged();
    void onAvrcp14EventAddressedPlayerChanged(int playerId, int uidCounter);
    void onAvrcp14EventUidsChanged(int uidCounter);
    void onAvrcp14EventVolumeChanged(byte volume);
    void retAvrcp14SetAddressedPlayerSuccess();
    void retAvrcp14SetBrowsedPlayerSuccess(in String[] path, int uidCounter, long itemCount);
    void retAvrcp14FolderItems(int uidCounter, long itemCount);
    void retAvrcp14MediaItems(int uidCounter, long itemCount);
    void retAvrcp14ChangePathSuccess(long itemCount);
    void retAvrcp14ItemAttributes(in int[] metadataAtrributeIds, in String[] texts);
    void retAvrcp14PlaySelectedItemSuccess();
    void retAvrcp14SearchResult(int uidCounter, long itemCount);
    void retAvrcp14AddToNowPlayingSuccess();
    void retAvrcp14SetAbsoluteVolumeSuccess(byte volume);
    void onAvrcpErrorResponse(int opId, int reason, byte eventId);
}
