package com.belrevex.magic.model;

import com.belrevex.lepao.community.LPErrorMessages;
import com.belrevex.lepao.community.LPException;
import com.belrevex.lepao.community.ProtocolConfig;
import com.belrevex.lepao.community.ProtocolHandler;
import com.belrevex.lepao.community.SportDevice;
import com.belrevex.magic.MainApplication;

/**
 * One setting of the audio channel's knobs that the communication-mode test tries: the wave
 * (commType), the recorder source (recordType), the parse mode (algoType), the wave polarity
 * (waveType) and the track mode (trackMode), with the count of probes that got through.
 */
public class Scheme {

	public int commType;
	public int recordType;
	public int algoType;
	public int waveType;
	public int trackMode;
	public int successCount;
	public int totalCount;
	public String errorMessage;

	/**
	 * Sets the knobs and opens the channel with them.
	 */
	public SportDevice createProtocol() throws LPException {
		ProtocolConfig.waveMode = commType;
		ProtocolConfig.audioSource = recordType;
		ProtocolConfig.parseMode = algoType;
		ProtocolConfig.selectedWave = waveType;
		ProtocolConfig.transmitMode = trackMode;
		ProtocolHandler device = new ProtocolHandler();
		device.init(MainApplication.getInstance());
		return device;
	}

	/**
	 * One probe: reads the bracelet's version; counts it when the reply came through, else keeps
	 * the error. Once a probe has failed the scheme is not probed again, so a failing scheme
	 * costs the user one wait only.
	 */
	public void send(SportDevice device) {
		if (errorMessage != null) {
			return;
		}
		try {
			device.getVersion();
			successCount++;
		} catch (LPException e) {
			errorMessage = LPErrorMessages.getMessage(e.getErrCode());
		}
	}

	@Override
	public String toString() {
		return "Scheme [commType=" + commType + ", recordType=" + recordType + ", algoType=" + algoType
				+ ", waveType=" + waveType + ", trackMode=" + trackMode + ", successCount=" + successCount
				+ ", totalCount=" + totalCount + "]";
	}
}
