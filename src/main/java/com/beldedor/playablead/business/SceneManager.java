package com.beldedor.playablead.business;

public final class SceneManager {

    // values of an ad's adType: PA resources are unzipped, BA ones are not
    public static final String TYPE_PA = "PA";

    public static final String TYPE_BA = "BA";
}
