/*
 * Lets library fragments reach shared services of the activity that hosts them, here a single
 * ImageCacheManager.
 */
package com.talvetix.core;

import com.talvetix.cache.ImageCacheManager;

/**
 * Implemented by the app's activity to share its features with the library's fragments.
 */
public interface IAppFeatureProvider {
	ImageCacheManager getImageCacheManager();
}
