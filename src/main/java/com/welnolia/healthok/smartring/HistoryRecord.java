/*
 * Holds one decoded history record: type, vendor index, raw measurement time, named metric strings
 * and, for sleep records, a raw end time and stage list. Both constructors copy their collections
 * into unmodifiable ones, so later changes to the caller's map or list do not reach the record,
 * and a null collection throws NullPointerException.
 */
package com.welnolia.healthok.smartring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HistoryRecord {
    public final String recordType;
    public final String vendorIndex;
    public final String vendorMeasuredAtRaw;
    public final Map<String, String> metrics;
    public final String sleepEndedAtRaw;
    public final List<SleepStage> sleepStages;

    /**
     * Non-sleep form: sleepEndedAtRaw is null and sleepStages is an empty list.
     */
    HistoryRecord(String recordType, String vendorIndex, String vendorMeasuredAtRaw,
                  Map<String, String> metrics) {
        this.recordType = recordType;
        this.vendorIndex = vendorIndex;
        this.vendorMeasuredAtRaw = vendorMeasuredAtRaw;
        this.metrics = Collections.unmodifiableMap(new LinkedHashMap<>(metrics));
        sleepEndedAtRaw = null;
        sleepStages = Collections.emptyList();
    }

    HistoryRecord(String recordType, String vendorIndex, String vendorMeasuredAtRaw,
                  Map<String, String> metrics, String sleepEndedAtRaw,
                  List<SleepStage> sleepStages) {
        this.recordType = recordType;
        this.vendorIndex = vendorIndex;
        this.vendorMeasuredAtRaw = vendorMeasuredAtRaw;
        this.metrics = Collections.unmodifiableMap(new LinkedHashMap<>(metrics));
        this.sleepEndedAtRaw = sleepEndedAtRaw;
        this.sleepStages = Collections.unmodifiableList(new ArrayList<>(sleepStages));
    }
}
