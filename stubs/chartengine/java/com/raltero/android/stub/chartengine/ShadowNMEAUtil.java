// Stand-in for the NMEA/AIS parser of the native chart engine chartengine2jni (not the real
// engine): a Robolectric shadow of com.raltero.android.util.NMEAUtil's natives. Sentences are
// parsed by the served net.sf.marineapi:marineapi and handed back to NMEAUtil.Process*; AIS
// targets from VDM are kept for ChartLibrary.getAisTargets().
package com.raltero.android.stub.chartengine;

import com.raltero.android.model.AISTarget;
import com.raltero.android.model.Position;
import com.raltero.android.nmea.NmeaPlaceholder;
import com.raltero.android.nmea.NmeaSentenceA;
import com.raltero.android.nmea.NmeaSentenceB;
import com.raltero.android.nmea.NmeaValue;
import com.raltero.android.nmea.RcmData;
import com.raltero.android.nmea.RcmMessage;
import com.raltero.android.util.NMEAUtil;

import net.sf.marineapi.ais.message.AISMessage;
import net.sf.marineapi.ais.message.AISMessage05;
import net.sf.marineapi.ais.message.AISMessage19;
import net.sf.marineapi.ais.message.AISMessage24;
import net.sf.marineapi.ais.message.AISPositionReportB;
import net.sf.marineapi.ais.parser.AISMessageFactory;
import net.sf.marineapi.ais.util.ShipType;
import net.sf.marineapi.nmea.parser.DataNotAvailableException;
import net.sf.marineapi.nmea.parser.SentenceFactory;
import net.sf.marineapi.nmea.sentence.AISSentence;
import net.sf.marineapi.nmea.sentence.DepthSentence;
import net.sf.marineapi.nmea.sentence.HeadingSentence;
import net.sf.marineapi.nmea.sentence.RMCSentence;
import net.sf.marineapi.nmea.sentence.Sentence;
import net.sf.marineapi.nmea.util.DataStatus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(NMEAUtil.class)
public class ShadowNMEAUtil {
    private static final int POSITION = 0, AIS = 1, SOUNDINGS = 2, HEADING = 3, VDO = 4;

    /** Flags of each active parser id: position, AIS, soundings, heading, VDO. */
    private static final Map<Integer, boolean[]> PARSERS = new HashMap<>();
    /** Fragments of a multi-sentence AIS message, per parser id. */
    private static final Map<Integer, List<AISSentence>> FRAGMENTS = new HashMap<>();
    private static final Map<Integer, AISTarget> TARGETS = new LinkedHashMap<>();

    /** The AIS targets with a position (never null). */
    static AISTarget[] targets() {
        List<AISTarget> list = new ArrayList<>();
        synchronized (TARGETS) {
            for (AISTarget t : TARGETS.values()) if (t.getPos() != null) list.add(t);
        }
        return list.toArray(new AISTarget[0]);
    }

    @Implementation
    protected static void initNMEAParser(int id, boolean position, boolean ais, boolean soundings, boolean heading, boolean vdo) {
        synchronized (PARSERS) {
            PARSERS.put(id, new boolean[] {position, ais, soundings, heading, vdo});
            FRAGMENTS.put(id, new ArrayList<>());
        }
    }

    @Implementation
    protected static boolean isNMEAParserActive(int id) {
        synchronized (PARSERS) {
            return PARSERS.containsKey(id);
        }
    }

    @Implementation
    protected static void removeNMEAParser(int id) {
        synchronized (PARSERS) {
            PARSERS.remove(id);
            FRAGMENTS.remove(id);
        }
    }

    /** Parses every sentence in the text (one line, or a whole datagram); returns how many were used. */
    @Implementation
    protected static int getNMEA(int id, String text) {
        boolean[] flags;
        synchronized (PARSERS) {
            flags = PARSERS.get(id);
        }
        if (flags == null || text == null) return 0;
        int used = 0;
        for (String line : text.split("[\\r\\n]+")) {
            line = line.trim();
            Sentence s;
            try {
                s = SentenceFactory.getInstance().createParser(line);
            } catch (RuntimeException e) {
                continue; // empty, damaged or unsupported sentence
            }
            try {
                if (handle(id, flags, s)) used++;
            } catch (DataNotAvailableException | IllegalArgumentException | IllegalStateException e) {
                // a sentence without the needed fields is dropped
            }
        }
        return used;
    }

    private static boolean handle(int id, boolean[] flags, Sentence s) {
        String sid = s.getSentenceId();
        if (s instanceof RMCSentence && flags[POSITION]) {
            RMCSentence rmc = (RMCSentence) s;
            if (rmc.getStatus() != DataStatus.ACTIVE) return false;
            double course = 0;
            try {
                course = rmc.getCourse();
            } catch (DataNotAvailableException e) {
                // no course made good while standing still
            }
            long time = LocalDateTime.of(rmc.getDate().getYear(), rmc.getDate().getMonth(), rmc.getDate().getDay(),
                    rmc.getTime().getHour(), rmc.getTime().getMinutes(), (int) rmc.getTime().getSeconds()).toEpochSecond(ZoneOffset.UTC);
            RcmMessage m = new RcmMessage(rmc.getPosition().getLatitude(), rmc.getPosition().getLongitude(), rmc.getSpeed(), (int) time, course);
            NMEAUtil.ProcessRmcMessage(m);
            return true;
        }
        // HDG, HDM and HDT all reach ProcessHeadingMessage as the bare heading value, although in
        // NMEA 0183 HDT carries a true heading and HDG and HDM carry magnetic ones; this stub
        // applies no variation and does not tell them apart.
        if (s instanceof HeadingSentence && flags[HEADING] && (sid.equals("HDG") || sid.equals("HDM") || sid.equals("HDT"))) {
            NMEAUtil.ProcessHeadingMessage(((HeadingSentence) s).getHeading());
            return true;
        }
        if (s instanceof DepthSentence && flags[SOUNDINGS]) {
            NmeaValue depth = new NmeaValue();
            depth.magneticVariation = ((DepthSentence) s).getDepth();
            NMEAUtil.ProcessDptMessage(depth);
            return true;
        }
        if (s instanceof AISSentence && (sid.equals("VDM") ? flags[AIS] : sid.equals("VDO") && flags[VDO])) {
            AISSentence ais = (AISSentence) s;
            AISMessage msg;
            if (!ais.isFragmented()) {
                msg = AISMessageFactory.getInstance().create(ais);
            } else {
                List<AISSentence> parts;
                synchronized (PARSERS) {
                    parts = FRAGMENTS.get(id);
                }
                if (parts == null) return false;
                if (ais.isFirstFragment()) parts.clear();
                if (!parts.isEmpty() && !parts.get(0).isPartOfMessage(ais)) {
                    parts.clear();
                    return false;
                }
                parts.add(ais);
                if (!ais.isLastFragment()) return true;
                msg = AISMessageFactory.getInstance().create(parts.toArray(new AISSentence[0]));
                parts.clear();
            }
            return sid.equals("VDO") ? ownVessel(msg) : target(msg);
        }
        return false;
    }

    /** VDO: the own vessel's position report from its AIS transponder. */
    private static boolean ownVessel(AISMessage msg) {
        // Only class B reports (AIS messages 18 and 19, which marineapi parses as
        // AISPositionReportB) are taken as the own vessel's; a class A report (messages 1 to 3)
        // gives false here.
        if (!(msg instanceof AISPositionReportB)) return false;
        AISPositionReportB p = (AISPositionReportB) msg;
        if (!p.hasLatitude() || !p.hasLongitude()) return false;
        RcmData d = new RcmData();
        d.latitude = p.getLatitudeInDegrees();
        d.longitude = p.getLongitudeInDegrees();
        d.speedOverGroundKnots = p.hasSpeedOverGround() ? p.getSpeedOverGround() : 0;
        d.trackMadeGoodDegreesTrue = p.hasCourseOverGround() ? p.getCourseOverGround() : 0;
        // The fix time is the host clock at parsing; the UTC second that an AIS position report
        // carries is ignored.
        d.timestamp = (int) (System.currentTimeMillis() / 1000);
        d.fixQuality = p.isAccurate() ? 2 : 1;
        NMEAUtil.ProcessAisPositionReport(d);
        return true;
    }

    /** VDM: a position report or static data of another vessel. */
    private static boolean target(AISMessage msg) {
        AISTarget t;
        synchronized (TARGETS) {
            t = TARGETS.get(msg.getMMSI());
            if (t == null) {
                t = new AISTarget();
                t.setMmsi(msg.getMMSI());
                TARGETS.put(msg.getMMSI(), t);
            }
        }
        if (msg instanceof AISPositionReportB) {
            AISPositionReportB p = (AISPositionReportB) msg;
            if (p.hasLatitude() && p.hasLongitude()) {
                Position pos = new Position();
                pos.setLat(p.getLatitudeInDegrees());
                pos.setLon(p.getLongitudeInDegrees());
                t.setPos(pos);
            }
            if (p.hasSpeedOverGround()) t.setSog(p.getSpeedOverGround());
            if (p.hasCourseOverGround()) t.setCog(p.getCourseOverGround());
            if (p.hasTrueHeading()) t.setHeading(p.getTrueHeading());
            if (msg instanceof AISMessage19) {
                AISMessage19 m = (AISMessage19) msg;
                setStatic(t, m.getName(), null, m.getTypeOfShipAndCargoType(), m.getBow() + m.getStern(), m.getPort() + m.getStarboard());
            }
        } else if (msg instanceof AISMessage05) {
            AISMessage05 m = (AISMessage05) msg;
            setStatic(t, m.getName(), m.getCallSign(), m.getTypeOfShipAndCargoType(), m.getBow() + m.getStern(), m.getPort() + m.getStarboard());
            t.setDest(m.getDestination().trim());
            // The parsed name, call sign, type, size and destination stay in TARGETS; the Process
            // calls here and below get a newly built NmeaPlaceholder, NmeaSentenceA or
            // NmeaSentenceB that is given none of them.
            NMEAUtil.ProcessAisVoyageAndStaticData(new NmeaPlaceholder(), false);
        } else if (msg instanceof AISMessage24) {
            AISMessage24 m = (AISMessage24) msg;
            if (m.getPartNumber() == 0) {
                setStatic(t, m.getName(), null, -1, 0, 0);
                NMEAUtil.ProcessAisMessage24PartA(new NmeaSentenceA(), false);
            } else {
                setStatic(t, null, m.getCallSign(), m.getTypeOfShipAndCargoType(), m.getBow() + m.getStern(), m.getPort() + m.getStarboard());
                NMEAUtil.ProcessAisMessage24PartB(new NmeaSentenceB(), false);
            }
        } else {
            // Class A position reports (messages 1 to 3) and all other types end here, yet the
            // entry made above for their MMSI stays without a position, so targets() leaves it
            // out.
            return false;
        }
        return true;
    }

    private static void setStatic(AISTarget t, String name, String call, int type, int length, int width) {
        if (name != null) t.setName(name.replace('@', ' ').trim());
        if (call != null) t.setCall(call.replace('@', ' ').trim());
        if (type >= 0) t.setType(ShipType.shipTypeToString(type));
        if (length > 0) t.setLength(length);
        if (width > 0) t.setWidth(width);
    }
}
