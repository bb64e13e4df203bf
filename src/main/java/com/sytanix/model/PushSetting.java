/*
 * Converts a push preference between a boolean, its "y"/"n" name and JSON; the JSON form goes
 * through the serializer and deserializer classes.
 */
package com.sytanix.model;

import com.sytanix.json.PushSettingDeserializer;
import com.sytanix.json.PushSettingSerializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import roboguice.util.Strings;

@JsonDeserialize(using = PushSettingDeserializer.class)
@JsonSerialize(using = PushSettingSerializer.class)
public enum PushSetting {
    y, n;

    public static PushSetting fromValue(final boolean b) {
        return b ? y : n;
    }

    public static PushSetting fromValue(final String value) {
        for (PushSetting setting : PushSetting.values()) {
            // Matches exact names only: "y" gives y, while anything else, for example "Y", falls
            // back to n.
            if (Strings.equals(setting.name(), value)) return setting;
        }
        return n;
    }

    public final boolean toBoolean() {
        return this == y;
    }

}
