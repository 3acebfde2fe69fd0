// Stand-in for the Oneway ad SDK internals that AdSdk calls (the network's SDK cannot be had).
package mobi.oneway.sdk;

public enum OnewaySdkError {
    INVALID_ARGUMENT, INIT_SANITY_CHECK_FAIL, INTERNAL_ERROR, SHOW_ERROR, NOT_INITIALIZED
}
