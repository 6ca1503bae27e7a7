/*
 * Holds one chat message as plain public fields and lets it travel as a Parcel. The private Parcel
 * constructor reads the fields back in exactly the order writeToParcel writes them, which is also
 * what copy() relies on to produce a separate instance. A field added to the class must be added
 * at the same position in both methods, or every field after it is read into the wrong place.
 */
package com.voipswitch.messages;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One chat message as the message store keeps it.
 */
public class Message implements Parcelable {

    /**
     * isOutgoing and getFrom test only against DIRECTION_OUTGOING, so any other direction value is
     * treated as incoming.
     */
    public static final int DIRECTION_INCOMING = 0;
    public static final int DIRECTION_OUTGOING = 1;

    /**
     * Delivery states held in status; MessageStore.setStatus writes them and then asks listeners
     * to reload.
     */
    public static final int STATUS_SENDING = 0;
    public static final int STATUS_SENT = 1;
    public static final int STATUS_FAILED = 2;

    public long id;
    /** recipient type of the conversation: 0 direct, 2 group chat */
    public int type;
    /** one of MessageType */
    public int messageType;
    /** -1 for plain text, otherwise the attachment transfer state */
    public int attachmentState = -1;
    public int direction;
    public int status;
    public boolean read;
    public boolean starred;
    /** the conversation address, as the conversation loads it */
    public String address;
    public String remoteAddress;
    public String username;
    public String idPrefix = "";
    public String text;
    public String remoteUrl = "";
    public String thumbnailUrl;
    public String metadata;
    public long timestamp;

    public Message() {
    }

    /**
     * For an outgoing message the sender is the local username, otherwise the remote address.
     */
    public String getFrom() {
        return isOutgoing() ? username : remoteAddress;
    }

    public int getDirection() {
        return direction;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isOutgoing() {
        return direction == DIRECTION_OUTGOING;
    }

    /**
     * Copies the message by writing it to a pooled Parcel, rewinding to position 0 so the
     * constructor reads from the start, reading it back and recycling the Parcel. Without the
     * rewind the reads would begin after the written data.
     */
    public Message copy() {
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Message copy = new Message(parcel);
        parcel.recycle();
        return copy;
    }

    /**
     * Reads in writeToParcel's order; each boolean comes back from an int, and any nonzero value
     * counts as true.
     */
    private Message(Parcel in) {
        id = in.readLong();
        type = in.readInt();
        messageType = in.readInt();
        attachmentState = in.readInt();
        direction = in.readInt();
        status = in.readInt();
        read = in.readInt() != 0;
        starred = in.readInt() != 0;
        address = in.readString();
        remoteAddress = in.readString();
        username = in.readString();
        idPrefix = in.readString();
        text = in.readString();
        remoteUrl = in.readString();
        thumbnailUrl = in.readString();
        metadata = in.readString();
        timestamp = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeInt(type);
        out.writeInt(messageType);
        out.writeInt(attachmentState);
        out.writeInt(direction);
        out.writeInt(status);
        // Booleans are written as 1 or 0, matching the nonzero test on read.
        out.writeInt(read ? 1 : 0);
        out.writeInt(starred ? 1 : 0);
        out.writeString(address);
        out.writeString(remoteAddress);
        out.writeString(username);
        out.writeString(idPrefix);
        out.writeString(text);
        out.writeString(remoteUrl);
        out.writeString(thumbnailUrl);
        out.writeString(metadata);
        out.writeLong(timestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this static creator so that Parcels carrying a Message can rebuild it.
     */
    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
