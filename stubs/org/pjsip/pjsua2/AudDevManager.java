// Stand-in for the pjsua2 SIP stack.
package org.pjsip.pjsua2;

/** There is no sound device here; choosing one has no effect. */
public class AudDevManager {

    private final AudioMedia captureDevMedia = new AudioMedia();

    public AudioMedia getCaptureDevMedia() {
        return captureDevMedia;
    }

    public void setPlaybackDev(int dev) {
    }

    public void setCaptureDev(int dev) {
    }

    public void setNoDev() {
    }
}
