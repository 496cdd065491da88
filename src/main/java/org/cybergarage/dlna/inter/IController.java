/*
 * Declares operations that each act on a given UPnP Device: getters for volume bounds, volume,
 * media duration, mute, transport state and position info, and commands for volume, mute, stop,
 * pause, goon, play and seek, each returning a boolean.
 */
package org.cybergarage.dlna.inter;

import org.cybergarage.upnp.Device;

public interface IController {

    public int getMaxVolumeValue(Device dev);

    public int getMinVolumeValue(Device dev);

    public int getVoice(Device dev);

    public String getMediaDuration(Device dev);

    public String getMute(Device dev);

    public String getTransportState(Device dev);

    public String getPositionInfo(Device dev);

    public boolean setVoice(Device dev, int desiredVolume);

    public boolean setMute(Device dev, String desiredMute);

    public boolean stop(Device dev);

    public boolean pause(Device dev);

    public boolean goon(Device dev, String speed);

    public boolean play(Device dev, String playUrl);

    public boolean seek(Device dev, String position);
}
