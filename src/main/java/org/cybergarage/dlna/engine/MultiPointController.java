package org.cybergarage.dlna.engine;

import org.cybergarage.dlna.inter.IController;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.AllowedValueRange;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.StateVariable;

/**
 * IController on a renderer's AVTransport and RenderingControl services, instance 0, channel
 * Master. A failed call gives false, null or -1.
 */
public class MultiPointController implements IController {
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

    private Action action(Device dev, String service, String name) {
        Service s = dev.getService(service);
        if (s == null) {
            return null;
        }
        Action a = s.getAction(name);
        if (a != null) {
            a.setArgumentValue("InstanceID", "0");
            if (service.equals(RENDERING_CONTROL)) {
                a.setArgumentValue("Channel", "Master");
            }
        }
        return a;
    }

    private boolean post(Action a) {
        return a != null && a.postControlAction();
    }

    private String query(Device dev, String service, String name, String result) {
        Action a = action(dev, service, name);
        return post(a) ? a.getArgumentValue(result) : null;
    }

    private int volumeLimit(Device dev, boolean max) {
        Service s = dev.getService(RENDERING_CONTROL);
        StateVariable volume = s == null ? null : s.getStateVariable("Volume");
        AllowedValueRange range = volume == null ? null : volume.getAllowedValueRange();
        if (range == null) {
            return -1;
        }
        try {
            return Integer.parseInt((max ? range.getMaximum() : range.getMinimum()).trim());
        } catch (Exception e) {
            return -1;
        }
    }

    public int getMaxVolumeValue(Device dev) {
        return volumeLimit(dev, true);
    }

    public int getMinVolumeValue(Device dev) {
        return volumeLimit(dev, false);
    }

    public int getVoice(Device dev) {
        String volume = query(dev, RENDERING_CONTROL, "GetVolume", "CurrentVolume");
        try {
            return Integer.parseInt(volume);
        } catch (Exception e) {
            return -1;
        }
    }

    public String getMediaDuration(Device dev) {
        return query(dev, AV_TRANSPORT, "GetMediaInfo", "MediaDuration");
    }

    public String getMute(Device dev) {
        return query(dev, RENDERING_CONTROL, "GetMute", "CurrentMute");
    }

    public String getTransportState(Device dev) {
        return query(dev, AV_TRANSPORT, "GetTransportInfo", "CurrentTransportState");
    }

    public String getPositionInfo(Device dev) {
        return query(dev, AV_TRANSPORT, "GetPositionInfo", "RelTime");
    }

    public boolean setVoice(Device dev, int desiredVolume) {
        Action a = action(dev, RENDERING_CONTROL, "SetVolume");
        if (a != null) {
            a.setArgumentValue("DesiredVolume", desiredVolume);
        }
        return post(a);
    }

    public boolean setMute(Device dev, String desiredMute) {
        Action a = action(dev, RENDERING_CONTROL, "SetMute");
        if (a != null) {
            a.setArgumentValue("DesiredMute", desiredMute);
        }
        return post(a);
    }

    public boolean stop(Device dev) {
        return post(action(dev, AV_TRANSPORT, "Stop"));
    }

    public boolean pause(Device dev) {
        return post(action(dev, AV_TRANSPORT, "Pause"));
    }

    public boolean goon(Device dev, String speed) {
        Action a = action(dev, AV_TRANSPORT, "Play");
        if (a != null) {
            a.setArgumentValue("Speed", speed);
        }
        return post(a);
    }

    /**
     * Sets the URI, then plays it at normal speed.
     */
    public boolean play(Device dev, String playUrl) {
        Action a = action(dev, AV_TRANSPORT, "SetAVTransportURI");
        if (a == null) {
            return false;
        }
        a.setArgumentValue("CurrentURI", playUrl);
        a.setArgumentValue("CurrentURIMetaData", "");
        return post(a) && goon(dev, "1");
    }

    public boolean seek(Device dev, String position) {
        Action a = action(dev, AV_TRANSPORT, "Seek");
        if (a != null) {
            a.setArgumentValue("Unit", "REL_TIME");
            a.setArgumentValue("Target", position);
        }
        return post(a);
    }
}
