/*
 * Holds a presence state as public mutable fields: a numeric status, optional text, and two avatar
 * timestamps. Equality and hashing use the status, text, avatar change time and SIP URI, leaving
 * avatarLastCheck out; getStatusIcon turns the status into a drawable.
 */
package unique.packagename.sip;

import com.itelcommunication.itel.R;
import com.voipswitch.sip.SipUri;

public class PresenceInfo {
	public int   presenceStatus = 0;
	public String presenceText = null;
    public long avatarLastChange = 0;
    /**
     * Not compared in equals or hashed, so changing it alone keeps two instances equal.
     */
    public long avatarLastCheck = 0;
    
    @SuppressWarnings("unused")
	private SipUri sipUri;
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PresenceInfo{");
        sb.append("mPresenceStatus=").append(presenceStatus);
        sb.append(", mPresenceText='").append(presenceText).append('\'');
        sb.append(", mAvatarLastChange=").append(avatarLastChange);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PresenceInfo that = (PresenceInfo) o;

        if (presenceStatus != that.presenceStatus) return false;
        if (avatarLastChange != that.avatarLastChange) return false;
        // Two null URIs count as equal; one null and one non-null do not.
        if (sipUri != null ? !sipUri.equals(that.sipUri) : that.sipUri != null) return false;
        if (presenceText != null ? !presenceText.equals(that.presenceText) : that.presenceText != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal objects hash alike; changing a field
        // while the object sits in a hash set moves its bucket.
        int result = sipUri != null ? sipUri.hashCode() : 0;
        result = 31 * result + presenceStatus;
        result = 31 * result + (presenceText != null ? presenceText.hashCode() : 0);
        // Folds the 64-bit time into an int by XORing its high and low halves.
        result = 31 * result + (int) (avatarLastChange ^ (avatarLastChange >>> 32));
        return result;
    }

	 // Maps the presence status to its indicator drawable; unknown statuses show gray.
	 public final int getStatusIcon() {
	        switch (presenceStatus) {
	            case 2:
	                return R.drawable.ic_status_green;
	            case 6:
					return R.drawable.ic_status_push;
	            case 0:
	            default:
	                return R.drawable.ic_status_gray;
	        }
	    }


}
