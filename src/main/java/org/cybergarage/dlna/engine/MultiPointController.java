/*
 * Drives a UPnP media renderer through SOAP actions on its services. Each action goes through
 * post, which looks the action up with action, fills InstanceID (and Channel for rendering
 * control) plus the caller's name/value pairs, and posts it; query then reads one output argument
 * from the posted action. Volume bounds come instead from the Volume state variable's allowed
 * range in the service description, so they need no action call. The class keeps no state of its
 * own between calls.
 */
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

    /**
     * Returns null when the device lacks the service or the action; every action used here takes
     * InstanceID 0, and only rendering-control actions also take Channel.
     */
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

    /**
     * Sets the name/value pairs as arguments and posts the action; gives it back with its results,
     * or null when the service or action is missing or the call fails.
     */
    private Action post(Device dev, String service, String name, String... args) {
        Action a = action(dev, service, name);
        if (a == null) {
            return null;
        }
        // Args are read in pairs, name then value, so the count must be even; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < args.length; i += 2) {
            a.setArgumentValue(args[i], args[i + 1]);
        }
        return a.postControlAction() ? a : null;
    }

    /**
     * Null when post fails, otherwise the named output argument, e.g. CurrentVolume from
     * GetVolume.
     */
    private String query(Device dev, String service, String name, String result) {
        Action a = post(dev, service, name);
        return a == null ? null : a.getArgumentValue(result);
    }

    /**
     * Reads the allowed range from the description; gives -1 when the service, the variable or its
     * range is absent, or when the bound isn't an integer after trimming.
     */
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
        // Integer.parseInt(null) throws NumberFormatException, so a failed query also lands in the
        // catch and yields -1.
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
        return post(dev, RENDERING_CONTROL, "SetVolume", "DesiredVolume", String.valueOf(desiredVolume)) != null;
    }

    public boolean setMute(Device dev, String desiredMute) {
        return post(dev, RENDERING_CONTROL, "SetMute", "DesiredMute", desiredMute) != null;
    }

    public boolean stop(Device dev) {
        return post(dev, AV_TRANSPORT, "Stop") != null;
    }

    public boolean pause(Device dev) {
        return post(dev, AV_TRANSPORT, "Pause") != null;
    }

    public boolean goon(Device dev, String speed) {
        return post(dev, AV_TRANSPORT, "Play", "Speed", speed) != null;
    }

    /**
     * Sets the URI, then plays it at normal speed.
     */
    public boolean play(Device dev, String playUrl) {
        // The && short-circuits: when setting the URI fails, Play is never sent. Speed "1" is
        // normal speed, and CurrentURIMetaData is sent empty.
        return post(dev, AV_TRANSPORT, "SetAVTransportURI", "CurrentURI", playUrl, "CurrentURIMetaData", "") != null && goon(dev, "1");
    }

    /**
     * Target is a relative time such as 00:01:30, as the REL_TIME unit requires.
     */
    public boolean seek(Device dev, String position) {
        return post(dev, AV_TRANSPORT, "Seek", "Unit", "REL_TIME", "Target", position) != null;
    }
}
