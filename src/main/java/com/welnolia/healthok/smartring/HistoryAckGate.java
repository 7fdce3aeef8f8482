/*
 * Decides per record type whether a record may be flow-acknowledged and whether the batch may be
 * delete-acknowledged. Each accepted or duplicate persist stores its digest under the idempotency
 * key; a key reused with another digest, or a completion count that changes between calls, blocks
 * the gate for good, after which every call returns NO_ACK.
 */
package com.welnolia.healthok.smartring;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HistoryAckGate {
    public enum PersistResult { ACCEPTED, DUPLICATE, REJECTED, TIMEOUT, UNAUTHORIZED, AMBIGUOUS_TIME }
    public enum Decision { NO_ACK, FLOW_ACK_ALLOWED, DELETE_ACK_ALLOWED, IDEMPOTENCY_CONFLICT }

    private final String recordType;
    private final Map<String, String> persistedDigests = new LinkedHashMap<>();
    private Integer expectedCount;
    private boolean blocked;

    public HistoryAckGate(String recordType) { this.recordType = recordType; }

    public Decision persisted(String idempotencyKey, String recordDigest, PersistResult result) {
        if (blocked || idempotencyKey == null || recordDigest == null) return Decision.NO_ACK;
        if (result != PersistResult.ACCEPTED && result != PersistResult.DUPLICATE) return Decision.NO_ACK;
        String previous = persistedDigests.get(idempotencyKey);
        if (previous != null && !previous.equals(recordDigest)) { blocked = true; return Decision.IDEMPOTENCY_CONFLICT; }
        persistedDigests.put(idempotencyKey, recordDigest);
        return Decision.FLOW_ACK_ALLOWED;
    }

    public Decision complete(int vendorCount, int vendorDeleteStatus, String ackDigest, String expectedAckDigest) {
        if (blocked || vendorCount < 0 || vendorDeleteStatus != 0) return Decision.NO_ACK;
        // The first valid count is fixed: after complete with 2, a later call with 3 blocks the
        // gate, while 2 goes on to the checks below.
        if (expectedCount == null) expectedCount = vendorCount;
        else if (expectedCount != vendorCount) { blocked = true; return Decision.IDEMPOTENCY_CONFLICT; }
        // A delete ACK needs exactly one stored digest per vendor-reported record and a matching
        // ACK digest; a null ackDigest never matches.
        if (persistedDigests.size() != expectedCount) return Decision.NO_ACK;
        return ackDigest != null && ackDigest.equals(expectedAckDigest) ? Decision.DELETE_ACK_ALLOWED : Decision.NO_ACK;
    }

    public String recordType() { return recordType; }
    public int persistedCount() { return persistedDigests.size(); }
    public boolean isBlocked() { return blocked; }
}
