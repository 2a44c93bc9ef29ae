package com.galvedor.user;

import java.util.List;

/**
 * Names of the user details stored for a user in the user database.
 */
public interface IBasicUserInfoDetailNames {

    /**
     * The details that name the profile picture files of a user: the uploaded image, the large
     * image and the thumbnail image. The index of a detail in the list is its type index.
     */
    public static final List<String> profilePictureDetailsList = List.of( "IZS-UploadImage", "IZS-LargeImage", "IZS-ThumbnailImage" );

}
