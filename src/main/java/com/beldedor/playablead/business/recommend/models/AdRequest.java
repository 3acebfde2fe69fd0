/*
 * Carries one ad request: its placement, numeric ad type and callback flag.
 */
package com.beldedor.playablead.business.recommend.models;

public class AdRequest {
    public String placement;
    public int adType;
    public boolean needCallback;
}
