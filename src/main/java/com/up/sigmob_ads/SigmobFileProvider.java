/*
 * Subclasses FileProvider unchanged, giving a separate provider class name for manifest
 * declaration.
 */
package com.up.sigmob_ads;

import android.support.v4.content.FileProvider;

public class SigmobFileProvider extends FileProvider {
}
