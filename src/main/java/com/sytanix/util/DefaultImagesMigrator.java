/*
 * Migrates an image given as a URI string: it opens the file the URI points to and hands the
 * stream to ImageToFileSaver, then returns the Uri that saveStream gives back.
 */
package com.sytanix.util;

import android.net.Uri;

import com.sytanix.dataservices.ImageToFileSaver;
import com.sytanix.dataservices.json.ImageMappingDataService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URI;

import javax.inject.Inject;

public class DefaultImagesMigrator implements ImageMappingDataService.IImagesMigrator {

    @Inject
    ImageToFileSaver imageToFileSaver;

    @Override
    public final Uri migrate(String imageDataUri) throws FileNotFoundException {
        FileInputStream inputStream = new FileInputStream(new File(URI.create(imageDataUri).getPath()));
        return imageToFileSaver.saveStream(inputStream);
    }

}
