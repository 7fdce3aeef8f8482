/*
 * Keeps one entry per ring address seen during a scan, admitting only sightings that report model
 * F01, a colon-separated six-octet hex address and a signal strength from -127 to 20. An address
 * keeps the reference issued on its first sighting, so find resolves that reference to the latest
 * sighting until clear drops both maps.
 */
package com.welnolia.healthok.smartring;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class F01ScanCandidateRegistry {

    interface CandidateRefFactory {
        String create();
    }

    static final class Candidate {
        final String candidateRef;
        final String macAddress;
        final String model;
        final int rssi;

        Candidate(String candidateRef, String macAddress, String model, int rssi) {
            this.candidateRef = candidateRef;
            this.macAddress = macAddress;
            this.model = model;
            this.rssi = rssi;
        }
    }

    private final Map<String, Candidate> byAddress = new LinkedHashMap<>();
    private final Map<String, Candidate> byRef = new HashMap<>();
    private final CandidateRefFactory candidateRefFactory;

    F01ScanCandidateRegistry(CandidateRefFactory candidateRefFactory) {
        this.candidateRefFactory = candidateRefFactory;
    }

    synchronized Candidate observe(String macAddress, String model, int rssi) {
        // Trimming and upper-casing first lets " aa:bb:cc:dd:ee:ff" and "AA:BB:CC:DD:EE:FF" share
        // one key; a null address becomes empty and then fails the pattern.
        String address = macAddress == null ? "" : macAddress.trim().toUpperCase(Locale.ROOT);
        if (!"F01".equals(model)
                || !address.matches("[0-9A-F]{2}(?::[0-9A-F]{2}){5}")
                || rssi < -127
                || rssi > 20) {
            return null;
        }
        Candidate existing = byAddress.get(address);
        // The factory is called only for a new address; a repeat sighting replaces the stored
        // candidate with its fresh signal strength but the same reference.
        String ref = existing == null ? candidateRefFactory.create() : existing.candidateRef;
        Candidate candidate = new Candidate(ref, address, model, rssi);
        byAddress.put(address, candidate);
        byRef.put(ref, candidate);
        return candidate;
    }

    synchronized Candidate find(String ref) {
        return byRef.get(ref);
    }

    synchronized int size() {
        return byRef.size();
    }

    synchronized void clear() {
        byAddress.clear();
        byRef.clear();
    }
}
