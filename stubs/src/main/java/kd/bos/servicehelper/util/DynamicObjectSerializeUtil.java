/*
 * Stand-in for the platform's record serializer, not the product. It reads base64 of a JSON array
 * of records: a JSON object inside is a nested record, an array an entry collection, a whole
 * number a Long, a decimal a BigDecimal.
 */
package kd.bos.servicehelper.util;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * Builds one record of the type's entity for each array element. Nested objects and entry rows
 * take their key as their entity name, and JSON null, booleans and strings become null, Boolean
 * and String.
 */
public class DynamicObjectSerializeUtil {

    public static Object[] deserialize(String base64, MainEntityType type) {
        String json = new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
        JsonArray array = JsonParser.parseString(json).getAsJsonArray();
        Object[] records = new Object[array.size()];
        for (int i = 0; i < records.length; i++) {
            records[i] = toRecord(type.getName(), array.get(i).getAsJsonObject());
        }
        return records;
    }

    private static DynamicObject toRecord(String entity, JsonObject json) {
        DynamicObject record = new DynamicObject(entity);
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonObject()) {
                record.set(entry.getKey(), toRecord(entry.getKey(), value.getAsJsonObject()));
            } else if (value.isJsonArray()) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(entry.getKey());
                for (JsonElement row : value.getAsJsonArray()) {
                    rows.add(toRecord(entry.getKey(), row.getAsJsonObject()));
                }
            } else {
                record.set(entry.getKey(), value.isJsonNull() ? null : toValue(value.getAsJsonPrimitive()));
            }
        }
        return record;
    }

    private static Object toValue(JsonPrimitive value) {
        if (value.isBoolean()) {
            return value.getAsBoolean();
        }
        if (value.isNumber()) {
            BigDecimal number = value.getAsBigDecimal();
            return number.scale() <= 0 && !value.getAsString().contains(".") ? (Object) number.longValueExact() : number;
        }
        return value.getAsString();
    }
}
