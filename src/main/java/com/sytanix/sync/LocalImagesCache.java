/*
 * Bundles the injected collaborators for local receipt-image storage as public fields. It defines
 * no methods of its own, so all behavior lives in those injected objects.
 */
package com.sytanix.sync;

import com.sytanix.auth.User;
import com.sytanix.dataservices.ImageToFileSaver;
import com.sytanix.dataservices.json.ImageMappingDataService;
import com.sytanix.util.DefaultImagesMigrator;
import com.sytanix.util.SDCardHelper;

import javax.inject.Inject;

public class LocalImagesCache {

	@Inject
	public DefaultImagesMigrator defaultImagesMigrator;
	
    @Inject
    public SDCardHelper sdCardHelper;
    
    @Inject 
    public ImageToFileSaver imageToFileSaver;

    @Inject 
    public ImageMappingDataService images;
    
    @Inject 
    public User user;
}
