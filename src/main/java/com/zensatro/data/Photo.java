/*
 * Describes one stored image of a business, with its id, position, caption and file metadata
 * exposed through getters.
 */
package com.zensatro.data;

public class Photo extends Response {

    int id,
    /* ID of the business */
    business_id,
    position;
    String  image_file_name,
    caption,
    image_content_type,
    created_at,
    updated_at,
    image_updated_at;
    /**
     * Kept as a long, unlike the int id fields.
     */
    long image_file_size;

    public Photo() {}

    @Override
    public String toString() {
        // An unset file name or caption prints as null.
        return image_file_name + " : " + caption;
    }

    public int getId() {
        return id;
    }

    public int getBusinessId() {
        return business_id;
    }

    public int getPosition() {
        return position;
    }

    public String getCaption() {
        return caption;
    }

    public String getImageContentType() {
        return image_content_type;
    }

    public String getImageFileName() {
        return image_file_name;
    }

    public long getImageFileSize() {
        return image_file_size;
    }
}
