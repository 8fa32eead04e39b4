/*
 * Gson deserializer that reads a JSON value as a string and turns it into a Calendar through
 * CalendarUtil.getDate. Any failure, including a value that is not a primitive or a string that
 * cannot be parsed, is rethrown as JsonParseException, so Gson reports it as a parse error.
 */
package no.talrimex.faktura.bc;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Calendar;

import no.talrimex.faktura.util.CalendarUtil;

public class SimpleDateJsonDeserializer implements
        JsonDeserializer<Calendar>
{
    @Override
    public Calendar deserialize(JsonElement json, Type typeOfT,
                                JsonDeserializationContext context) throws JsonParseException
    {
        try
        {
            return CalendarUtil.getDate(json.getAsJsonPrimitive()
                    .getAsString());
        }
        catch (Exception e)
        {
            throw new JsonParseException(e);
        }
    }
}
