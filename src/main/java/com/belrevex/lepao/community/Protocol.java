package com.belrevex.lepao.community;

/**
 * The activation screen's view of the "protocol" service (a ProtocolHandler).
 */
public interface Protocol {

    /**
     * True while a bracelet is plugged into the audio jack.
     */
    public boolean isPluggedIn();

    /**
     * The bracelet's own id, or -1 when it has none.
     */
    public long getDeviceId() throws LPException;
}
