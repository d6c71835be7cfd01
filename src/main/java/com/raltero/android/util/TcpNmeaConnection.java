/*
 * Receives NMEA lines from a TCP client thread and passes each one, with a newline appended, to
 * the parser registered under this connection's setting id. start registers that parser with the
 * setting's data flags, then launches the worker and the main activity's status check. stop closes
 * the worker and removes the parser. The setting must be set before start or restart, since both
 * read it.
 */
package com.raltero.android.util;

import com.raltero.android.RalteRoApplication;

public class TcpNmeaConnection extends NmeaConnection {
	
	private NmeaTcpClient worker = null;
	private final NMEAUtil parser = new NMEAUtil();

	private NmeaLineListener lineListener = new NmeaLineListener() {
		@Override
		public void onSentence(String line) {
			line = line + "\n";
			TcpNmeaConnection.this.parser.parseNMEA(TcpNmeaConnection.this.setting.getId(), line);
		}
	};
	
	public TcpNmeaConnection() {
		listener = null;
		RalteRoApplication.getInstance().getSettings();
	}

	private void startWorker() {
		// A second start replaces the running worker instead of adding one beside it.
		if (worker != null) worker.closeConnection();
		worker = new NmeaTcpClient(lineListener, listener, setting.getHostname(), setting.getPort());
		worker.start();
	}


	@Override
	public void stop() {
		if (worker != null) {
			worker.closeConnection();
            NMEAUtil.removeNMEAParser(setting.getId());
		}
		worker = null;
		RalteRoApplication.getInstance().getMainActivity().stopNmeaTimer(false);
	}
	
	public NmeaTcpClient getWorker(){
		return worker;
	}

	public void restart() {
        if (worker != null) {
            // A worker that still delivers fresh data is left running. Only a stale worker is
            // closed, interrupted and replaced, and a missing one is simply started.
            if (!worker.isDataFresh()) {
                worker.closeConnection();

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
