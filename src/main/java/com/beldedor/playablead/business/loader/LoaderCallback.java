package com.beldedor.playablead.business.loader;

public interface LoaderCallback {
}
