package unnamed;

import android.util.JsonReader;

import com.drariro.sdk.api.GeoLocations;

import java.io.IOException;
import java.util.Vector;

/**
 * Encapsulates the response from a request to the API
 *
 */
public abstract class ApiResult
{
    protected Vector<ErrorStatus> status;
    protected long createdAt;

    protected ApiResult()
    {
        createdAt = System.currentTimeMillis();
    }

    /**
     * Call this method to determine whether or not there was an error during the previous request.
     *
     * @return true if there are no errors, false otherwise
     */
   public boolean isSuccess()
   {
        return status != null && status.size() == 1 && status.get(0).errorCode == 0;
   }

    protected GeoLocations.GeoLocation parseGeoLocation(JsonReader jsonReader) throws IOException
    {
        jsonReader.beginObject();
        GeoLocations.GeoLocation result = new GeoLocations.GeoLocation();
        while (jsonReader.hasNext())
        {
            String name = jsonReader.nextName();

            if (name.equals("country"))
            {
                result.setCountry(jsonReader.nextString());
            }
            else if (name.equals("country_code"))
            {
                result.setCountryCode(jsonReader.nextString());
            }
            else
            {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();

        return result;
    }

    protected GeoLocations.GeoLocation parseGeoLocationStream(com.google.gson.stream.JsonReader jsonReader) throws IOException
    {
        jsonReader.beginObject();
        GeoLocations.GeoLocation result = new GeoLocations.GeoLocation();
        while (jsonReader.hasNext())
        {
            String name = jsonReader.nextName();

            if (name.equals("country"))
            {
                result.setCountry(jsonReader.nextString());
            }
            else if (name.equals("country_code"))
            {
                result.setCountryCode(jsonReader.nextString());
            }
            else
            {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();

        return result;
    }

    /**
     * Fetches the error status
     *
     * @return a vector of ErrorStatus objects corresponding to the error statuses of the last call
     */
    public Vector<ErrorStatus> getStatus()
    {
        return status;
    }
}
