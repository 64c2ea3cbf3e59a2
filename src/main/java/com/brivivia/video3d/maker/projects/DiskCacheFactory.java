package com.brivivia.video3d.maker.projects;

import com.brivivia.video3d.maker.App;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.utils.StorageUtils;

/**
 * Builds the image loader's disk cache in the app's cache folder.
 */
public class DiskCacheFactory {

    public static DiskCache create() {
        return new UnlimitedDiskCache(StorageUtils.getCacheDirectory(App.getAppContext()));
    }
}
