/*
 * Decodes a protobuf-encoded vector tile into PayloadBuffer layers, each holding VectorFeature
 * entries with resolved tags and decoded geometry. All reads share one cursor, pos, bounded by
 * limit. Nested messages narrow limit to their own end and restore it afterwards, so readVarint,
 * readLength and skipField stay inside the message being read. decode runs parseLayers once and,
 * if the tile is malformed, keeps whatever layers finished before the failure. A non-null
 * layerFilter restricts decoding to layers whose name it contains.
 */
package unnamed;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

public final class VectorTileDecoder
{
    /**
     * Names of layers to keep; null keeps every layer, and a layer without a name is tested as the
     * empty string.
     */
    public final Set layerFilter;
    public final byte[] data;

    /**
     * pos is the next byte to read and limit is the exclusive end of the message being read;
     * parseLayers saves and restores both around each nested message.
     */
    public int    limit;
    public int    pos;
    public DialPaths    tileSource;
    /**
     * Filled in tile order with each fully decoded layer; decode returns it even after a failure.
     */
    public final ArrayList<PayloadBuffer> layers;

    public static VectorTileDecoder decode(final byte[] data,
                                           final Set layerFilter)
    {
        // A null data array fails here with a NullPointerException, outside the try block.
        VectorTileDecoder dec = new VectorTileDecoder(data, data.length, layerFilter);

        try
        {
            dec.parseLayers();
        }
        catch (RuntimeException malformed)
        {
            // The layer being decoded when the exception occurred, such as the
            // IllegalArgumentException from readLength, is not added, so the count covers
            // completed layers only.
            DiagnosticLog.log("NAV", "vector tile malformed, decoded "
                    + dec.layers.size() + " layer(s): " + malformed);
        }

        return dec;
    }

    public VectorTileDecoder(final byte[] data,
                             final int limit,
                             final Set layerFilter)
    {
        this.layers          = new ArrayList();
        this.data            = data;
        this.pos             = 0;
        this.limit           = limit;
        this.layerFilter     = layerFilter;
    }

    public static long zigZagDecode(final long n)
    {
        // Reverses zigzag encoding: 0→0, 1→-1, 2→1, 3→-2, 4→2; e.g. n=3 gives 1 ^ -1 = -2.
        return (n >>> 1) ^ (-(n & 1));
    }

    public int readLength()
    {
        long len = this.readVarint();

        // Bound a length-delimited size by what is actually left in the blob,
        // so a hostile length can never make us allocate more than the tile.
        if (len < 0 || len > (long) (this.limit - this.pos))
        {
            // Example: with limit 100 and pos 90, a length of 20 throws while 10 is returned; a
            // varint with its top bit set reads as a negative long and also throws.
            throw new IllegalArgumentException("bad length " + len + " at " + this.pos);
        }

        return (int) len;
    }

    public int[] readPackedUInts()
    {
        // Values are cast to int, so varints above Integer.MAX_VALUE come back truncated.
        int byteLen = this.readLength();
        int save    = this.pos;
        int end     = save + byteLen;

        // Reads until the byte cursor reaches the end of the packed field; the
        // buffer grows geometrically, bounded by the field's byte length.
        int[] buf = new int[Math.min(byteLen, 64)];
        int   n   = 0;

        while (this.pos < end)
        {
            if (n == buf.length)
            {
                // Each varint takes at least one byte, so the count never exceeds byteLen and
                // capping growth there always leaves room; e.g. byteLen 200 grows 64, 128, 200.
                buf = java.util.Arrays.copyOf(buf, Math.min(byteLen, buf.length * 2));
            }

            buf[n++] = (int) this.readVarint();
        }

        // Trims to the number of values read; an empty field returns a zero-length array.
        return (n == buf.length) ? buf : java.util.Arrays.copyOf(buf, n);
    }

    public String readString()
    {
        int    len = this.readLength();
        // Invalid UTF-8 sequences are replaced by this String constructor rather than throwing.
        String s   = new String(
                this.data,
                this.pos,
                len,
                Charset.forName("UTF-8"));

        this.pos += len;

        return s;
    }

    public void parseLayers()
    {
        // Top level: only field 3 (layer) messages are decoded, everything else is skipped.
        while (this.pos < this.limit)
        {
            // A tag holds the field number above three bits of wire type; e.g. tag 26 is field 3,
            // wire 2, a layer.
            long tag  = this.readVarint();
            int  wire = (int) (tag & 7);
            int  num  = (int) (tag >>> 3);

            if (num != 3 || wire != 2)
            {
                this.skipField(wire);
                continue;
            }

            int layerLen = this.readLength();

            // Layer filtering: cheaply probe this layer message for its name
            // without decoding it. On a mismatch just hop to the next layer; on a
            // match, rewind and let the single full parse below decode it.
            if (this.layerFilter != null)
            {
                int       probeStart  = this.pos;
                int       probeLimit  = this.limit;
                String    name        = "";

                try
                {
                    this.pos   = probeStart;
                    this.limit = this.pos + layerLen;

                    while (this.pos < this.limit)
                    {
                        long  t    = this.readVarint();
                        int   w    = (int) (t & 7);
                        int   n    = (int) (t >>> 3);

                        if (n == 1 && w == 2)
                        {
                            name    = this.readString();
                            break;
                        }

                        this.skipField(w);
                    }
                }
                finally
                {
                    // Restoring in finally puts pos back at the layer body and limit at the tile
                    // end; an exception from the probe still propagates to decode.
                    this.pos   = probeStart;
                    this.limit = probeLimit;
                }

                // A layer without field 1 keeps the name "", so it is decoded only when the filter
                // contains the empty string.
                if (!this.layerFilter.contains(name))
                {
                    this.pos += layerLen;
                    continue;
                }
            }

            int layerStart = this.pos;
            PayloadBuffer layer  = new PayloadBuffer();
            ArrayList<String> keys   = new ArrayList();
            ArrayList<String> values = new ArrayList();
            // tagPairs, geoms and types are parallel lists with one entry per feature, matched by
            // index when the features are built below.
            ArrayList<int[]>  tagPairs = new ArrayList();
            ArrayList<int[]>  geoms    = new ArrayList();
            ArrayList<Integer> types   = new ArrayList();

            int outerLimit = this.limit;
            this.pos   = layerStart;
            // Narrowing limit to the layer keeps every read below inside this layer message.
            this.limit = this.pos + layerLen;

            while (this.pos < this.limit)
            {
                long tag2  = this.readVarint();
                int  field = (int) (tag2 >>> 3);
                int  wire2 = (int) (tag2 & 7);

                if (field == 1 && wire2 == 2)
                {
                    layer.label = this.readString();
                }
                else if (field == 5 && wire2 == 0)
                {
                    // Field 5 of a layer is stored into capacity as read, with no range check.
                    layer.capacity = (int) this.readVarint();
                }
                else if (field == 3 && wire2 == 2)
                {
                    keys.add(this.readString());
                }
                else if (field == 4 && wire2 == 2)
                {
                    // In a value message the last recognised field wins: fields 4 and 5 are
                    // printed as decimal varints, 6 is zigzag-decoded and 7 becomes true or false;
                    // other fields are skipped, so such a value stays "".
                    int valueLen = this.readLength();
                    int valueEnd = this.pos + valueLen;
                    String value = "";

                    while (this.pos < valueEnd)
                    {
                        long  tag3  = this.readVarint();
                        int   field3 = (int) (tag3 >>> 3);
                        int   wire3  = (int) (tag3 & 7);

                        if (field3 == 1 && wire3 == 2)
                        {
                            value = this.readString();
                        }
                        else if (field3 == 4 && wire3 == 0)
                        {
                            value = String.valueOf(this.readVarint());
                        }
                        else if (field3 == 5 && wire3 == 0)
                        {
                            value = String.valueOf(this.readVarint());
                        }
                        else if (field3 == 6 && wire3 == 0)
                        {
                            long n = this.readVarint();
                            value = String.valueOf(VectorTileDecoder.zigZagDecode(n));
                        }
                        else if (field3 == 7 && wire3 == 0)
                        {
                            value = this.readVarint() != 0 ? "true" : "false";
                        }
                        else
                        {
                            this.skipField(wire3);
                        }
                    }

                    // Jumping to valueEnd realigns the cursor even if the last inner read ran past
                    // the value's declared length.
                    this.pos = valueEnd;

                    // A value is added even when no field was recognised, so value indices keep
                    // the tile's order.
                    values.add(value);
                }
                else if (field == 2 && wire2 == 2)
                {
                    int featureLen   = this.readLength();
                    int featureStart = this.pos;
                    int featureLimit = this.limit;

                    int[]  t = new int[0];
                    int[]  g = new int[0];
                    int    geomType = 0;

                    this.pos   = featureStart;
                    this.limit = this.pos + featureLen;

                    while (this.pos < this.limit)
                    {
                        long tag3  = this.readVarint();
                        int  field3 = (int) (tag3 >>> 3);
                        int  wire3  = (int) (tag3 & 7);

                        if (field3 == 2 && wire3 == 2)
                        {
                            // Missing tags or geometry stay zero-length arrays, giving a feature
                            // with no tags or no geometry.
                            t = this.readPackedUInts();
                        }
                        else if (field3 == 3 && wire3 == 0)
                        {
                            // Geometry types outside 1..3 are stored as 0.
                            long gt = this.readVarint();
                            geomType = (gt >= 1 && gt <= 3) ? (int) gt : 0;
                        }
                        else if (field3 == 4 && wire3 == 2)
                        {
                            g = this.readPackedUInts();
                        }
                        else
                        {
                            this.skipField(wire3);
                        }
                    }

                    tagPairs.add(t);
                    geoms.add(g);
                    types.add(geomType);

                    this.limit = featureLimit;
                    // Setting pos from featureStart skips any bytes the feature loop did not
                    // consume.
                    this.pos   = featureStart + featureLen;
                }
                else
                {
                    this.skipField(wire2);
                }
            }

            for (int ni = 0; ni < geoms.size(); ni++)
            {
                VectorFeature e = new VectorFeature();
                int[] featureTags = tagPairs.get(ni);
                int     tl = featureTags.length;

                // Tags are flat key and value index pairs; e.g. [0, 1, 2, 0] maps keys[0] to
                // values[1] and keys[2] to values[0]. Out-of-range indices are dropped and an odd
                // trailing index is ignored.
                for (int i = 0; i + 1 < tl; i += 2)
                {
                    int ki = featureTags[i];
                    int vi = featureTags[i + 1];

                    if (ki >= 0 && ki < keys.size()
                            && vi >= 0 && vi < values.size())
                    {
                        String k = keys.get(ki);
                        String v = values.get(vi);

                        e.tags.put(k, v);
                    }
                }

                e.geomType = types.get(ni);

                int[] geom   = geoms.get(ni);
                // dx and dy accumulate over the whole feature: each pair is a delta from the
                // previous vertex, not from the start of the ring.
                int   dx     = 0;
                int   dy     = 0;
                int   cursor = 0;

                // Points: every MoveTo vertex becomes its own point.
                if (e.geomType == 1)
                {
                    while (cursor < geom.length)
                    {
                        int cmd   = geom[cursor];
                        // A command integer keeps its id in the low three bits and a repeat count
                        // above them; e.g. 9 is MoveTo with count 1, and parameters 50 and 34
                        // decode to the point (25, 17).
                        int count = cmd >>> 3;

                        cursor++;

                        // The first command that is not MoveTo ends the point geometry, and the
                        // rest of the array is ignored.
                        if ((cmd & 7) != 1)
                        {
                            break;
                        }

                        for (int ii = 0; ii < count; ++ii)
                        {
                            int yi = cursor + 1;

                            // A truncated final pair stops the loop instead of reading past the
                            // array.
                            if (yi >= geom.length)
                            {
                                break;
                            }

                            dx += (int) VectorTileDecoder.zigZagDecode(geom[cursor]);
                            cursor += 2;
                            dy += (int) VectorTileDecoder.zigZagDecode(geom[yi]);

                            e.geometry.add(new int[] { dx, dy });
                        }
                    }
                }
                else
                {
                    // Lines and polygons: MoveTo starts a new ring, LineTo extends
                    // it and ClosePath repeats its first vertex.
                    int[] ring = null;
                    // ring is a flat x, y array and rl counts its used ints, so rl 4 means two
                    // vertices.
                    int   rl   = 0;

                    while (cursor < geom.length)
                    {
                        int next = cursor + 1;
                        int cmd  = geom[cursor];
                        int k    = cmd & 7;
                        int n    = cmd >>> 3;

                        if (k == 1)
                        {
                            for (int i2 = 0; i2 < n; ++i2)
                            {
                                int yi = next + 1;

                                if (yi >= geom.length)
                                {
                                    break;
                                }

                                // On a new MoveTo the previous ring is saved as a copy if it has
                                // at least two vertices, so reusing the array afterwards is
                                // harmless; single-vertex rings are dropped.
                                if (ring != null && rl >= 4)
                                {
                                    e.geometry.add(Arrays.copyOf(ring, rl));
                                }

                                dx += (int) VectorTileDecoder.zigZagDecode(geom[next]);
                                next += 2;
                                dy += (int) VectorTileDecoder.zigZagDecode(geom[yi]);

                                if (ring == null)
                                {
                                    ring = new int[16];
                                }

                                ring[0] = dx;
                                ring[1] = dy;
                                rl      = 2;
                            }
                        }
                        else if (k == 2)
                        {
                            for (int i2 = 0; i2 < n; ++i2)
                            {
                                int yi = next + 1;

                                if (yi >= geom.length)
                                {
                                    break;
                                }

                                dx += (int) VectorTileDecoder.zigZagDecode(geom[next]);
                                next += 2;
                                dy += (int) VectorTileDecoder.zigZagDecode(geom[yi]);

                                // A LineTo before any MoveTo still advances dx and dy but records
                                // no vertex.
                                if (ring != null)
                                {
                                    if (rl + 2 > ring.length)
                                    {
                                        ring = Arrays.copyOf(ring, ring.length * 2);
                                    }

                                    ring[rl]     = dx;
                                    ring[rl + 1] = dy;
                                    rl += 2;
                                }
                            }
                        }
                        else if (k == 7 && ring != null && rl >= 2)
                        {
                            // ClosePath appends a copy of the first vertex; its count is ignored
                            // and it consumes only the command integer.
                            if (rl + 2 > ring.length)
                            {
                                ring = Arrays.copyOf(ring, ring.length * 2);
                            }

                            ring[rl]     = ring[0];
                            ring[rl + 1] = ring[1];
                            rl += 2;
                        }

                        // Unknown command ids advance past just their command integer.
                        cursor = next;
                    }

                    // Saves the last ring under the same two-vertex minimum.
                    if (ring != null && rl >= 4)
                    {
                        e.geometry.add(Arrays.copyOf(ring, rl));
                    }
                }

                layer.entries.add(e);
            }

            this.layers.add(layer);
            // Rewinding to layerStart and adding layerLen puts pos at the next top-level field,
            // however far the layer loop read.
            this.pos   = layerStart;
            this.limit = outerLimit;
            this.pos  += layerLen;
        }
    }

    public void skipField(final int wire)
    {
        if (wire == 0)
        {
            this.readVarint();

            return;
        }

        if (wire == 2)
        {
            // readLength bounds the skipped length by the bytes left, so this jump never passes
            // limit.
            this.pos += this.readLength();

            return;
        }

        if (wire == 5 || wire == 1)
        {
            // Wire 5 is a fixed 32-bit field and wire 1 a fixed 64-bit field; a pos that lands
            // past limit ends the enclosing while loops.
            this.pos += (wire == 5) ? 4 : 8;

            return;
        }

        // Other wire types, such as the group types 3 and 4, go to
        // DatabaseMapper.throwIllegalArgument with a message built from the wire value.
        DatabaseMapper.throwIllegalArgument(
                Utils.concatIntAndString(wire, "wire type "));
    }

    public long readVarint()
    {
        long result = 0;
        int  shift  = 0;

        while (this.pos < this.limit)
        {
            int b = this.data[this.pos++];

            // Each byte contributes its low seven bits, least significant group first; e.g. 0xAC
            // 0x02 gives 44 + 2·128 = 300. A sign-extended negative byte still has bit 7 set, so
            // the continuation test holds.
            result |= (long) (b & 0x7F) << shift;

            if ((b & 0x80) == 0)
            {
                return result;
            }

            shift += 7;
        }

        // Reaching limit in the middle of a varint returns the bits read so far instead of
        // failing.
        return result;
    }
}
