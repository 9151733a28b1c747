/*
 * Turns a JSON array into ProfileRecord entries appended to the given list, recursing into groups.
 * An object with "sep" becomes a separator record, one with "g" becomes a labelled group whose
 * nested "items" array is parsed into the group's own list, and any other object becomes an entry.
 * A null array adds nothing, and elements that are not objects are skipped.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MenuParser {


    public static final FirmwareLoader2 localizer =
            new FirmwareLoader2(new MultiTask(6), false);
    public static void parseItems( JSONArray array,  List list)
    {
        if(array != null) {
            for(int i = 0; i < array.length(); ++i) {
                JSONObject object = array.optJSONObject(i);
                if(object != null) {
                    ProfileRecord record = new ProfileRecord();
                    if(object.has("sep")) {
                        // Separators are marked only by selectedFlag and carry no text.
                        record.selectedFlag = true;
                        list.add(record);
                    } else if(object.has("g")) {
                        record.label = object.optString("g");
                        record.items = new ArrayList();
                        // A missing "items" array leaves the group with an empty list.
                        parseItems(object.optJSONArray("items"), record.items);
                        list.add(record);
                    } else {
                        String summary = object.optString("r");
                        record.summary = summary;
                        // The label falls back to the "r" summary when "t" is absent.
                        record.label = object.optString("t", record.summary);
                        record.notes = FirmwareLoader2.optStringOrNull("en", object);
                        record.source = FirmwareLoader2.optStringOrNull("vi", object);
                        JSONArray values = object.optJSONArray("v");
                        if(values != null) {
                            for(int j = 0; j < values.length(); ++j) {
                                record.entries.add(values.optString(j));
                            }
                        }

                        list.add(record);
                    }
                }
            }
        }

    }


}
