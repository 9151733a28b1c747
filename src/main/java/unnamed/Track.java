/*
 * Holds a track with a start segment, optional finish and at most 8 sector segments, plus id,
 * name, source and list id, and converts it to and from JSON.
 */
package unnamed;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Track {
   public GeoSegment finish;
   public String listId = "";
   public String name;
   public GeoSegment start;
   public final CopyOnWriteArrayList sectors = new CopyOnWriteArrayList();
   public String source = "mine";
   public String id;

   /**
    * Returns null for null input, a start that parses to null, or an id not made of 1 to 64
    * letters, digits, "_" or "-"; other fields fall back to defaults.
    */
   public static Track fromJson(JSONObject json) {
      if (json == null) {
         return null;
      } else {
         Track track = new Track();
         track.id = json.optString("id", "");
         track.name = json.optString("name", "Track");
         track.source = json.optString("source", "mine");
         track.listId = json.optString("listId", "");
         track.start = GeoSegment.fromJson(json.optJSONObject("start"));
         track.finish = GeoSegment.fromJson(json.optJSONObject("finish"));
         JSONArray array = json.optJSONArray("sectors");

         // Stops at 8 kept sectors; entries that parse to null are skipped and do not count.
         for(int i = 0; array != null && i < array.length() && track.sectors.size() < 8; ++i) {
            GeoSegment sector = GeoSegment.fromJson(array.optJSONObject(i));
            if (sector != null) {
               track.sectors.add(sector);
            }
         }

         if (track.start == null || track.id.isEmpty() || !track.id.matches("[A-Za-z0-9_-]{1,64}")) {
            track = null;
         }

         return track;
      }
   }

   public final boolean hasNoFinish() {
      return this.finish == null;
   }

   public final JSONObject toJson() throws JSONException {
      // Needs a non-null start, which fromJson ensures; writes format version 1.
      JSONObject json = (new JSONObject()).put("v", 1).put("id", this.id).put("name", this.name).put("source", this.source).put("start", this.start.toJson());
      // listId and finish are written only when present; sectors is always written, possibly as an
      // empty array.
      if (this.listId != null && !this.listId.isEmpty()) {
         json.put("listId", this.listId);
      }

      if (this.finish != null) {
         json.put("finish", this.finish.toJson());
      }

      JSONArray array = new JSONArray();
      // The list's iterator works on a snapshot, so concurrent changes cannot break this loop.
      Iterator iterator = this.sectors.iterator();

      while(iterator.hasNext()) {
         array.put(((GeoSegment)iterator.next()).toJson());
      }

      json.put("sectors", array);
      return json;
   }
}
