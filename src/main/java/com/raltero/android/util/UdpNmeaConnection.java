/*
 * Same life cycle as the TCP connection, but over a UDP client thread: each incoming line gets a
 * newline appended and goes to the parser registered for this setting's id. start registers the
 * parser with the setting's data flags before launching the worker and the status check. stop ends
 * the worker and unregisters the parser. The setting must be set before start or restart.
 */
package com.raltero.android.util;

import com.raltero.android.RalteRoApplication;

public class UdpNmeaConnection extends NmeaConnection {
	
	private UdpClientThread worker = null;
	private final NMEAUtil parser = new NMEAUtil();

	private NmeaLineListener lineListener = new NmeaLineListener() {
		@Override
		public void onSentence(String line) {
			line = line + "\n";
			UdpNmeaConnection.this.parser.parseNMEA(UdpNmeaConnection.this.setting.getId(), line);
		}
	};
	
	public UdpNmeaConnection() {
		listener = null;
		RalteRoApplication.getInstance().getSettings();
	}

	private void startWorker() {
		// A second start replaces the running worker instead of adding one beside it.
		if (worker != null) worker.stopClient();
		worker = new UdpClientThread(lineListener, listener, setting.getHostname(), setting.getPort());
		worker.start();
	}


	@Override
	public void stop() {
		if (worker != null) {
			worker.stopClient();
            NMEAUtil.removeNMEAParser(setting.getId());
		}
		worker = null;
		RalteRoApplication.getInstance().getMainActivity().stopNmeaTimer(false);
	}
	
	public UdpClientThread getWorker(){
		return worker;
	}

	public void restart() {
        if (worker != null) {
            // Only a worker that is no longer receiving is stopped, interrupted and replaced. One
            // that is still receiving keeps running, and having no worker at all leads to a fresh
            // start.
            if (!worker.isReceiving()) {
                worker.stopClient();

                worker.interrupt();
                NMEAUtil.removeNMEAParser(setting.getId());
                worker = null;
                start();
            }
        } else {
            start();
        }
    }

	public void start() {

		NMEAUtil.initNMEAParser(setting.getId(),
				setting.isUsePositionData(),
				setting.isUseAisData(),
				setting.isUseSoundingsData(),
				setting.isUseHeadingData(),
				setting.isUseVDOData()
		);

		startWorker();
		RalteRoApplication.getInstance().getMainActivity().startNmeaStatusCheck();
	}
}
