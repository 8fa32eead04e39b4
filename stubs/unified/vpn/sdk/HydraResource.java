// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: a resource (a domain) that the
// tunnel's firewall handled, and what it did with it. Vpn.reportResource hands one to the call
// listeners.
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class HydraResource implements Parcelable {

    public enum ResourceAct {
        BLOCK,
        ALLOW
    }

    private final String resource;
    private final ResourceAct resourceAct;

    public HydraResource(String resource, ResourceAct resourceAct) {
        this.resource = resource;
        this.resourceAct = resourceAct;
    }

    public String getResource() {
        return resource;
    }

    public ResourceAct getResourceAct() {
        return resourceAct;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resource);
        dest.writeString(resourceAct.name());
    }

    public static final Creator<HydraResource> CREATOR = new Creator<HydraResource>() {
        @Override
        public HydraResource createFromParcel(Parcel in) {
            return new HydraResource(in.readString(), ResourceAct.valueOf(in.readString()));
        }

        @Override
        public HydraResource[] newArray(int size) {
            return new HydraResource[size];
        }
    };
}
