/*
 * Holds one message and its attachments: text fields, a sender account, a location, a single
 * photo, lists of photo paths and videos, an audio path, and a view reference kept by the UI.
 * Photo and video lists may arrive already filled and can then be extended by addPhoto and
 * addVideo, which keep a fill count that getPhotos and getVideos use to trim unused slots. Marking
 * the message read goes through the shared client, and the sender name falls back to the business
 * name when no sender account is present.
 */
package com.zensatro.data;

import android.widget.ImageView;

import com.zensatro.ZensaTroClient;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class Message extends Response {

    /**
     * Uses the default pattern for the default locale and is shared by every Message through
     * getDate.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat();
    private static final boolean SHOW_VENDOR = true;

    public void setView(ImageView imgRead) {
        this.imgRead = imgRead;
    }

    public ImageView getView() {
        return imgRead;
    }

    /**
     * Transient so serializers that honour the modifier leave the view out; it is only set and
     * read through setView and getView.
     */
    private transient ImageView imgRead;

    String created_at,
    subject,
    body,
    photo,
    audio_message;

    String[] photos;
    /**
     * Count of filled slots in photos once addPhoto has run; zero means the array is used exactly
     * as it stands.
     */
    private int numPhotos;
    Video[] videos;
    private int numVideos;

    int id,
    from_customer_id;
    boolean read;
    Account from_customer;
    Location location;

    @SuppressWarnings("unused")
    public Message() {}

    public Message(String subject, String body) {
        this.subject = subject;
        this.body = body;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public void setRead(boolean read) {
        this.read = read;
        // Runs on every call, whatever the new value, and passes only the id, not the flag.
        ZensaTroClient.getClient().updateMessage(id);
    }

    public boolean getRead() {
        return read;
    }

    public String getDate() {
        Date date = Appointment.asDate(created_at);
        return dateFormat.format(date);
    }

    @Override
    public String toString() {

        StringBuffer buffer = new StringBuffer();
        buffer.append("id : ").append(id).append('\n');
        buffer.append("created_at : ").append(created_at).append('\n');
        buffer.append("from_customer_id : ").append(from_customer_id).append('\n');
        buffer.append("subject : ").append(subject).append('\n');
        buffer.append("body : ").append(body).append('\n');
        buffer.append("read : ").append(read).append('\n');
        buffer.append("location : ").append(location).append('\n');
        buffer.append("photo : ").append(photo).append('\n');
        if (photos != null) {
            // getPhotos trims to the filled slots, so empty entries left by addPhoto are not
            // printed.
            for (String photo : getPhotos()) {
                buffer.append("photo : ").append(photo).append('\n');
            }
        }
        if (videos != null) {
            // Only the filled slots, so unused entries are skipped
            for (Video video : getVideos()) {
                buffer.append("video : ").append(video.getVideoPath()).append('\n');
            }
        }
        buffer.append("audio : ").append(audio_message).append('\n');
        return buffer.toString();
    }

    public int getId() {
        return id;
    }

    public int getCustomerId() {
        return from_customer_id;
    }

    public boolean hasLocation() {
        return location != null && location.isValid();
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public boolean hasPhoto() {
        return (photo != null);
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public boolean hasPhotos() {
        return (photos != null && photos.length > 0);
    }

    public String[] getPhotos() {
        // After addPhoto, copies just the first numPhotos entries: with 3 reply photos and one
        // added, the 35-slot array yields 4 entries. Otherwise the array itself is returned, null
        // included.
        if (numPhotos > 0) { return Arrays.copyOfRange(photos, 0, numPhotos); }
        return photos;
    }

    public void addPhoto(String photo) {
        // Only the first call resizes: the array keeps any existing entries and gains 32 free
        // slots, so at most 32 paths can be added. For a 3-entry array, numPhotos becomes 3, the
        // array grows to 35 and the new path lands at index 3.
        if (photos == null) {
            photos = new String[32];
            numPhotos = 0;
        } else if (numPhotos == 0) {
            // photos came with the reply: keep them and add after them
            numPhotos = photos.length;
            photos = Arrays.copyOf(photos, numPhotos + 32);
        }
        photos[numPhotos++] = photo;
    }

    public boolean hasVideos() {
        return (videos != null && videos.length > 0);
    }

    public Video[] getVideos() {
        if (numVideos > 0) { return Arrays.copyOfRange(videos, 0, numVideos); }
        return videos;
    }

    public void addVideo(String video) {
        // Grows exactly as addPhoto does, with one resize adding 32 slots past any existing
        // entries.
        if (videos == null) {
            videos = new Video[32];
            numVideos = 0;
        } else if (numVideos == 0) {
            // videos came with the reply: keep them and add after them
            numVideos = videos.length;
            videos = Arrays.copyOf(videos, numVideos + 32);
        }
        // Each path is wrapped in a new Video whose thumbnail path stays null.
        Video vid = new Video(video);
        videos[numVideos++] = vid;
    }

    public boolean hasAudio() {
        return (audio_message != null);
    }

    public String getAudio() {
        return audio_message;
    }

    public void setAudio(String audio) {
        audio_message = audio;
    }

    public Account getCustomer() {
        return from_customer;
    }

    public String getSender() {
        String sender = null;
        // SHOW_VENDOR is constant true, so the business name is used only when from_customer is
        // null and the client check passes; otherwise the result is null.
        if (SHOW_VENDOR && from_customer != null) {
            sender = from_customer.getName();
        } else if (ZensaTroClient.isClient()) {
            sender = ZensaTroClient.getBusinessName();
        }
        return sender;
    }
}
