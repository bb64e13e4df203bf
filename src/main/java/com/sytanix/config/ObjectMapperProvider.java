package com.sytanix.config;

import com.sytanix.json.DateTimeDeserializerUtc;
import com.sytanix.json.DateTimeSerializerUtc;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import javax.inject.Provider;

import org.joda.time.DateTime;

/**
 * The JSON mapper for the server API, the local JSON files and push payloads. A new mapper per
 * call.
 */
public class ObjectMapperProvider implements Provider<ObjectMapper> {

    @Override
    public ObjectMapper get() {
        ObjectMapper mapper = new ObjectMapper();
        // Unknown names are skipped: the server may send more than the models read, and the local
        // files hold values written from getters that have no setter (LocalExpenseImage).
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Joda DateTime values without their own (de)serializer are written and read as UTC text.
        SimpleModule dateTimeModule = new SimpleModule("DateTimeUtc");
        dateTimeModule.addSerializer(DateTime.class, new DateTimeSerializerUtc());
        dateTimeModule.addDeserializer(DateTime.class, new DateTimeDeserializerUtc());
        mapper.registerModule(dateTimeModule);
        return mapper;
    }
}
