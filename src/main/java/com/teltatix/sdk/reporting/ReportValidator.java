package com.teltatix.sdk.reporting;

import com.teltatix.sdk.reporting.model.Report;

import json.JsonSerializer;
import json.ProguardMappingException;

public class ReportValidator {

    /**
     * Returns the serializer that writes the report; a missing report has nothing to write.
     */
    public static JsonSerializer validate(Report report) throws ProguardMappingException {
        if (report == null) {
            throw new ProguardMappingException("No report to write");
        }
        return new JsonSerializer(report);
    }
}
