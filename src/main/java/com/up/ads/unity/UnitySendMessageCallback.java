/*
 * Delivers one event, as a name, status text and cpadsid, to the game.
 */
package com.up.ads.unity;

public interface UnitySendMessageCallback {
  public void invokeUnitySendMessage(String name, String statusString, String cpadsid);
}
