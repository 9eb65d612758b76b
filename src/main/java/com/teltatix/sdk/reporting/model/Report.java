package com.teltatix.sdk.reporting.model;

import java.util.List;
import java.util.Map;

/**
 * One report to the server, written as JSON by its public fields. Each list holds the collected
 * rows of one kind; an opt-out report has reportingEnabled false and no collected data.
 */
public class Report {
    public long time;
    public boolean reportingEnabled = true;
    public String adId;
    public Map<String, ?> meta;
    public List<Map<String, Object>> events;
    public List<Map<String, Object>> wifiScans;
    public List<Map<String, Object>> wifiInfo;
    public List<Map<String, Object>> geofenceTransitions;
}
