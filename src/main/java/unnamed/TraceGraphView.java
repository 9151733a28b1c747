/*
 * Draws stacked strip charts of logged channels against time, with a draggable cursor, pinch zoom
 * and fling scrolling. setGroups turns lists of channel names into TuneProfile series built by
 * buildSeries from the primary LogFile. setData can pair each series with a copy from a second log
 * that shares its vertical range. onDraw packs the groups into vertically stacked cells and draws
 * the grid, shaded ranges, traces (through drawSeries, which caches per-pixel data on each
 * series), legends and a cursor readout. The window viewMin..viewMax and cursorX are shared by
 * drawing, the touch handler and the setters, which clamp them against maxSpan.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class TraceGraphView extends View {
   /**
    * ARGB colors handed out by index, modulo the array length, to channels for which colorForName
    * returns 0.
    */
   public static final int[] PALETTE = new int[]{-4560696, -1023342, -6190977, -8812853, -2300043, -44462, -14244198};
   /**
    * Primary log. It must be set before setGroups, or no series are built; onDraw searches its
    * time column for the cursor row.
    */
   public LogFile data;
   /**
    * Optional second log; while it is non-null, each primary series may carry a comparison series
    * from it in its parent field.
    */
   public LogFile compareData;
   /**
    * One inner list of TuneProfile per name group passed to setGroups, in the same order.
    */
   public final ArrayList seriesGroups = new ArrayList();
   /**
    * Groups packed into onDraw's cells; reused while cachedGroupCount equals the cell count and
    * cachedGroupKey equals dataVersion.
    */
   public ArrayList cachedGroups = new ArrayList();
   public int cachedGroupCount = -1;
   public int cachedGroupKey = -1;
   /**
    * Readout lines per cell for selectedIndex, rebuilt when the row or the number of cells
    * changes.
    */
   public String[][] cachedLabels;
   /**
    * Upper bound for view and cursor times, taken from safeSpan of the loaded logs, so it is at
    * least 1.
    */
   public float maxSpan;
   public float viewMin;
   public float viewMax;
   public final Paint paint = new Paint(1);
   public final Path path = new Path();
   /**
    * Each entry's [0] and [1] are a start and end time shaded in every cell; entries wholly
    * outside the window are skipped.
    */
   public float[][] ranges;
   public DashPathEffect dashEffect;
   public String statusText;
   /**
    * Bumped by setGroups so that onDraw repacks its cells instead of reusing cachedGroups.
    */
   public int dataVersion = 0;
   /**
    * NaN means no cursor; drawing and the readout are skipped, and currentCursor falls back to
    * viewMin.
    */
   public float cursorX = Float.NaN;
   /**
    * Data row shown in the readout; -1 forces cachedLabels to be rebuilt on the next draw.
    */
   public int selectedIndex = -1;
   public String cursorLabel;
   /**
    * 0 idle, 1 one finger dragging the cursor, 2 pinching, 3 gesture consumed until the pointers
    * lift.
    */
   public int touchMode = 0;
   /**
    * Pinch baseline: centroid x, finger spread and window captured when the pinch started or a
    * pointer changed.
    */
   public float touchStartX;
   public float pinchSpan;
   public float startMin;
   public float startMax;
   /**
    * Time units per second, from a px/s velocity; nonzero while a fling is pending, and a new
    * touch down then only stops it.
    */
   public float flingVelocity;
   public long flingStartTime;
   public final BackgroundTask5 flingTask = new BackgroundTask5(4, this);
   public LogViewerTask pendingAction;
   public VelocityTracker velocityTracker;
   /**
    * Cursor before a touch down moved it, restored if that touch turns into a pinch quickly.
    */
   public float savedCursorX = Float.NaN;
   public long lastTouchTime;
   public float touchDownX;

   public TraceGraphView(Context context) {
      super(context);
   }

   /**
    * Finds a display name for a channel: first from ChannelRegistry2 by name, then from the
    * project's channel map, but only when the project signature and the log preamble have the same
    * base name. An empty preamble counts as matching the project. Any throwable in the second
    * lookup, or no match at all, returns internalName unchanged.
    */
   public static String localizeLabel(Context context, String internalName, String preamble) {
      GaugeInfo gauge = (GaugeInfo)ChannelRegistry2.channelsByName.get(internalName);
      if (gauge != null) {
         return ChannelRegistry2.getLabel(context, gauge);
      } else {
         try {
            String projName = TuneUtil.getSignatureFromPrefs(context);
            String projBase = SignatureVerifier.getBaseName(context, projName);
            String logBase = preamble.isEmpty() ? projBase : SignatureVerifier.getBaseName(context, preamble);
            if (projBase != null && projBase.equals(logBase)) {
               DataChannel ch = (DataChannel)ChannelRegistry.getChannelMap(context, projName).get(internalName);
               if (ch != null) {
                  return ChannelRegistry.getLocalizedName(context, ch);
               }
            }
         } catch (Throwable ignored) {
         }

         return internalName;
      }
   }

   public final float currentCursor() {
      return Float.isNaN(this.cursorX) ? this.viewMin : this.cursorX;
   }

   // Moves the cursor and scrolls the view so the cursor stays inside a 10% margin of the visible span
   public final void setCursor(float time) {
      this.cancelFling();
      // clamp returns NaN for a NaN input because both comparisons are false, so a NaN time clears
      // the cursor and skips the scrolling below.
      this.cursorX = clamp(time, 0.0F, this.maxSpan);
      if (!Float.isNaN(this.cursorX)) {
         float span = this.viewMax - this.viewMin;
         float margin = 0.1F * span;
         // With a view of 0..100 the margin is 10: cursor 5 gives 5-10 = -5 and range -5..95
         // before setViewRange clamps it, while cursor 95 passes 0+90 and gives 5..105.
         if (this.cursorX < this.viewMin + margin) {
            float newMin = this.cursorX - margin;
            this.setViewRange(newMin, span + newMin);
         } else {
            float farMargin = 0.9F * span;
            if (this.cursorX > this.viewMin + farMargin) {
               float newMin = this.cursorX - farMargin;
               this.setViewRange(newMin, span + newMin);
            }
         }
      }

      this.invalidate();
   }

   /**
    * Attaches or removes a comparison log and rebuilds the comparison series for the current
    * groups. It does not bump dataVersion; the cached cells hold the same TuneProfile objects, so
    * the new parent links show on the next draw.
    */
   public final void setData(LogFile other) {
      this.compareData = other;

      // Links to the previous comparison series are dropped first, so passing null leaves no stale
      // comparison traces behind.
      for(Object group : this.seriesGroups) {
         for(TuneProfile ts : (List<TuneProfile>)group) {
            ts.parent = null;
         }
      }

      this.selectedIndex = -1;
      if (other != null) {
         for(Object group : this.seriesGroups) {
            for(TuneProfile ts : (List<TuneProfile>)group) {
               // The primary series' range is forced on the copy, so both traces map values to the
               // same heights.
               TuneProfile bSer = this.buildSeries(ts.name, other, 0, ts.minValue, ts.maxValue, true);
               if (bSer != null) {
                  bSer.enabled = ts.enabled;
                  // buildSeries was given palette slot 0, so the copy takes the primary's color
                  // bits here, keeping the low 24 bits and replacing the alpha byte with a fixed
                  // value.
                  bSer.precision = ts.precision & 16777215 | 1711276032;
                  ts.parent = bSer;
               }
            }
         }

         // The window may cover the longer of the two logs.
         this.maxSpan = Math.max(safeSpan(this.data), safeSpan(other));
      } else {
         this.maxSpan = safeSpan(this.data);
      }

      this.cancelFling();
      // Re-clamps the current window against the new maxSpan.
      float[] clamped = LocationState.clampPair(this.viewMin, this.viewMax, this.maxSpan);
      this.viewMin = clamped[0];
      this.viewMax = clamped[1];
      this.invalidate();
   }

   /**
    * Replaces all series with ones built from the given name groups. When data is null the groups
    * stay empty and only a redraw is requested.
    */
   public final void setGroups(ArrayList groups) {
      this.seriesGroups.clear();
      FileScanHelper.copyListOfLists(groups);
      ++this.dataVersion;
      this.selectedIndex = -1;
      if (this.data == null) {
         this.invalidate();
      } else {
         // Palette slot counter. It advances only for channels without a fixed color; for example
         // rpm, egoV, tps, dwell give egoV slot 0 and dwell slot 1.
         int colorIdx = 0;

         for(Object group : groups) {
            ArrayList seriesGroup = new ArrayList();

            for(String name : (List<String>)group) {
               // Names with no column in the log return null and are skipped, so a group can end
               // up empty.
               TuneProfile series = this.buildSeries(name, this.data, colorIdx, (Float)null, (Float)null, false);
               if (series != null) {
                  if (colorForName(series.name) == 0) {
                     ++colorIdx;
                  }

                  seriesGroup.add(series);
               }
            }

            this.seriesGroups.add(seriesGroup);
         }

         // Series were rebuilt, so comparison partners are rebuilt too.
         if (this.compareData != null) {
            this.setData(this.compareData);
         }

         this.invalidate();
      }
   }

   /**
    * Builds one series: values from the named column, the log's column 0 as its time base, a
    * legend label and unit text, a vertical range, a color, and the largest time step still drawn
    * as a connected line. It returns null when the column is missing. forceMin and forceMax
    * override the computed range; isCompare applies the comparison alpha.
    */
   public final TuneProfile buildSeries(String name, LogFile src, int colorIdx, Float forceMin, Float forceMax, boolean isCompare) {
      float[] raw = src.getColumnData(name);
      if (raw == null) {
         return null;
      } else {
         TuneProfile series = new TuneProfile();
         series.offsetX = Float.NaN;
         series.name = name;
         GaugeInfo gauge = (GaugeInfo)ChannelRegistry2.channelsByName.get(name);
         // The unit field receives the display name from localizeLabel; onDraw prints it as the
         // legend title, while description holds the unit text.
         series.unit = localizeLabel(this.getContext(), name, (String)src.preamble);
         if (gauge == null) {
            series.description = "";
         } else if (gauge.isTemperature) {
            int ci = src.indexOfColumn(name);
            String[] units = (String[])src.columnUnits;
            if (ci >= 0 && ci < units.length) {
               String csvUnit = units[ci] == null ? "" : units[ci].trim();
               if (csvUnit.endsWith("C")) {
                  series.description = "°C";
               } else if (csvUnit.endsWith("F")) {
                  series.description = "°F";
               } else {
                  series.description = UnitConverter.getTempUnitLabel(this.getContext());
               }
            } else {
               series.description = UnitConverter.getTempUnitLabel(this.getContext());
            }
         } else {
            series.description = gauge.unit;
         }

         // The conversion applies only when the column this name resolves to is the one the log
         // reports for the vss channel; values and unit label both come from UnitConverter.
         int vssCol = src.indexOfChannel("vss");
         if (vssCol >= 0 && vssCol == src.indexOfColumn(name)) {
            float conversionFactor = (float)UnitConverter.convertUnit(2, UnitConverter.isMetric(this.getContext(), "gauge.vss"), 1.0);
            float[] converted = new float[raw.length];

            for(int j = 0; j < raw.length; ++j) {
               converted[j] = raw[j] * conversionFactor;
            }

            series.description = UnitConverter.unitLabel(2, UnitConverter.isMetric(this.getContext(), "gauge.vss"));
            raw = converted;
         }

         // Column 0 of the log is time. For series, yAxis holds the times and xAxis holds the
         // values, which is how drawSeries and the readout read them.
         series.yAxis = ((float[][])src.columnData)[0];
         series.rows = src.rowCount;
         // These two channels drop values outside 9..21 to NaN, which drawSeries skips, and use a
         // fixed 8..20 range. afrtgt1 gets enabled = true, which makes drawSeries draw it dashed.
         if (name.equals("afr1") || name.equals("afrtgt1")) {
            float[] cleaned = new float[raw.length];

            for(int j = 0; j < raw.length; ++j) {
               float v = raw[j];
               cleaned[j] = !Float.isNaN(v) && v >= 9.0F && v <= 21.0F ? v : Float.NaN;
            }

            series.xAxis = cleaned;
            series.enabled = name.equals("afrtgt1");
            series.minValue = 8.0F;
            series.maxValue = 20.0F;
            series.step = 8.0F;
            series.defaultValue = 20.0F;
            series.precision = name.equals("afr1") ? -12723068 : -7696231;
         } else {
            series.xAxis = raw;
            // Min and max ignore NaN samples; when all samples are NaN or the column is empty,
            // both become 0.
            float min = Float.MAX_VALUE;
            float max = -3.4028235E38F;

            for(float v : raw) {
               if (!Float.isNaN(v)) {
                  if (v < min) {
                     min = v;
                  }

                  if (v > max) {
                     max = v;
                  }
               }
            }

            if (min == Float.MAX_VALUE) {
               min = 0.0F;
               max = 0.0F;
            }

            float[] safe = new float[]{min, max};
            // step and defaultValue hold the data minimum and maximum, which the legend tag shows.
            series.step = safe[0];
            series.defaultValue = safe[1];
            // Minimum visible range per channel; 0 means the range is only padded by 8%.
            float padAbs;
            if (name.equals("rpm")) {
               padAbs = 2000.0F;
            } else if (!name.equals("map") && !name.equals("barometer")) {
               if (!name.equals("coolant") && !name.equals("mat")) {
                  if (name.equals("tps") || name.equals("veCurr1") || name.equals("fuelload") || name.equals("gammaEnrich")) {
                     padAbs = 40.0F;
                  } else if (name.equals("batteryVoltage")) {
                     padAbs = 4.0F;
                  } else if (name.equals("advance")) {
                     padAbs = 25.0F;
                  } else if (name.equals("pulseWidth1") || name.equals("accelEnrich")) {
                     padAbs = 5.0F;
                  } else if (name.equals("dwell") || name.equals("egoV")) {
                     padAbs = 2.0F;
                  } else if (name.equals("fuelflow")) {
                     padAbs = 80.0F;
                  } else {
                     padAbs = 0.0F;
                  }
               } else {
                  padAbs = 80.0F;
               }
            } else {
               padAbs = 50.0F;
            }

            float yMin = safe[0];
            float yMax = safe[1];
            // Example: rpm from 800 to 1200 spans 400 < 2000, so it is centred on 1000 as 0..2000.
            // A channel from 0 to 100 with padAbs 0 gets 8 added at each end, giving -8..108.
            if (yMax - yMin < padAbs) {
               float center = (yMin + yMax) / 2.0F;
               yMin = center - padAbs / 2.0F;
               yMax = center + padAbs / 2.0F;
            } else {
               float pad = (yMax - yMin) * 0.08F;
               yMax += pad;
               yMin -= pad;
            }

            series.minValue = yMin;
            series.maxValue = yMax;
            int col = colorForName(name);
            if (col == 0) {
               col = PALETTE[colorIdx % PALETTE.length];
            }

            series.precision = col;
         }

         // Only setData passes a forced range, with both bounds non-null.
         if (forceMin != null) {
            series.minValue = forceMin;
            series.maxValue = forceMax;
         }

         if (isCompare) {
            series.precision = series.precision & 16777215 | 1711276032;
         }

         // For data from 800 to 6500 with unit rpm, the tag reads "800–6500 rpm"; an empty
         // description adds no suffix.
         series.tag = formatValue(series.step) + "–" + formatValue(series.defaultValue) + (series.description.isEmpty() ? "" : " " + series.description);
         float[] xs = series.yAxis;
         int rc = series.rows;
         // Largest time step that is still drawn as a connected line: four times the median sample interval
         if (xs != null && rc >= 3) {
            // Samples at most 4000 intervals, evenly strided: with 10001 rows there are 10000
            // intervals and step 2, so every second interval is checked. Zero, negative and NaN
            // deltas are skipped.
            int reservoirSize = Math.min(rc - 1, 4000);
            int step = Math.max(1, (rc - 1) / reservoirSize);
            float[] deltas = new float[reservoirSize];
            int idx = 0;

            for(int i = 1; i < rc && idx < reservoirSize; i += step) {
               float d = xs[i] - xs[i - 1];
               if (d > 0.0F && !Float.isNaN(d)) {
                  deltas[idx++] = d;
               }
            }

            // No usable interval means a gap is never detected, so the line is never broken.
            if (idx == 0) {
               series.scale = Float.MAX_VALUE;
            } else {
               Arrays.sort(deltas, 0, idx);
               float medianDelta = deltas[idx / 2];
               // A median of 0.1 gives 0.4, raised to the floor of 1; a median of 2 gives 8.
               series.scale = Math.max(1.0F, medianDelta * 4.0F);
            }
         } else {
            series.scale = Float.MAX_VALUE;
         }

         return series;
      }
   }

   /**
    * Fixed trace colors for a few channels; 0 means the caller picks a PALETTE entry.
    */
   public static int colorForName(String name) {
      if (name.equals("rpm")) {
         return -2039584;
      } else if (name.equals("map")) {
         return -11549705;
      } else if (name.equals("coolant")) {
         return -30107;
      } else if (name.equals("mat")) {
         return -10929;
      } else if (name.equals("tps")) {
         return -8271996;
      } else if (name.equals("afr1")) {
         return -12723068;
      } else {
         return name.equals("afrtgt1") ? -7696231 : 0;
      }
   }

   /**
    * Values of magnitude 100 or more get no decimals, the rest one; Locale.US keeps a dot as the
    * separator.
    */
   public static String formatValue(float v) {
      return Math.abs(v) >= 100.0F ? String.format(Locale.US, "%.0f", v) : String.format(Locale.US, "%.1f", v);
   }

   public final float dp(float v) {
      return TuneUtil.dpToPixelsFloat(this.getResources(), v);
   }

   @Override
   public final void onDraw(Canvas canvas) {
      int w = this.getWidth();
      int h = this.getHeight();
      // Margins around the plot; the 20dp at the bottom holds the time labels.
      float padL = this.dp(6.0F);
      float padR = this.dp(6.0F);
      float padT = this.dp(8.0F);
      float padB = this.dp(20.0F);
      float plotW = (float)w - padL - padR;
      float plotH = (float)h - padT - padB;
      boolean hasData = false;
      canvas.drawColor(-16118770);
      // Traces need at least two rows and at least one non-empty group; otherwise only a centred
      // message is drawn, which is empty when no log is set.
      if (this.data != null && this.data.rowCount >= 2) {
         for(Object group : this.seriesGroups) {
            if (!((List)group).isEmpty()) {
               hasData = true;
               break;
            }
         }
      }

      if (!hasData) {
         this.paint.setColor(-7696231);
         this.paint.setTextSize(this.dp(14.0F));
         this.paint.setTextAlign(Paint.Align.CENTER);
         canvas.drawText(this.data != null ? TuneUtil.getStringOrFallback(this.getContext(), 2038) : "", (float)w / 2.0F, (float)h / 2.0F, this.paint);
      } else {
         int numCols = this.seriesGroups.size();
         float preferredColH = this.dp(110.0F);
         // Number of stacked cells: as many 110dp cells as fit in the plot height, between 1 and
         // the group count. For example 5 groups in a 300dp plot give 2 cells.
         int maxColsByHeight = numCols <= 1 ? 1 : Math.max(1, Math.min(numCols, preferredColH > 0.0F ? (int)(plotH / preferredColH) : numCols));
         ArrayList col;
         if (maxColsByHeight == this.cachedGroupCount && this.cachedGroupKey == this.dataVersion) {
            col = this.cachedGroups;
         } else {
            // Groups that do not fit vertically are merged into the last visible cell
            ArrayList result = new ArrayList();
            int[] colIdx = new int[numCols];

            for(int i = 0; i < numCols; ++i) {
               // Groups past the last cell map to it: with 2 cells, group 0 goes to cell 0 and
               // groups 1 to 4 are merged into cell 1.
               colIdx[i] = Math.min(i, Math.max(1, maxColsByHeight) - 1);
            }

            for(int i = 0; i < this.seriesGroups.size(); ++i) {
               if (colIdx[i] >= result.size()) {
                  result.add(new ArrayList());
               }

               ((List)result.get(colIdx[i])).addAll((Collection)this.seriesGroups.get(i));
            }

            // A note saying how many groups were shown of how many, drawn later in the last cell;
            // null when every group has its own cell.
            this.statusText = this.seriesGroups.size() > maxColsByHeight ? TuneUtil.formatText(this.getContext(), 2040, maxColsByHeight, this.seriesGroups.size()) : null;
            col = result;
            this.cachedGroups = result;
            this.cachedGroupCount = maxColsByHeight;
            this.cachedGroupKey = this.dataVersion;
            // The cell layout changed, so cachedLabels must be rebuilt.
            this.selectedIndex = -1;
         }

         float rowGap = col.size() > 1 ? this.dp(8.0F) : 0.0F;
         // Despite its name this is each cell's height: e.g. h 428, margins 28 and one 8px gap
         // leave 392 for 2 cells of 196 each.
         float colWidth = ((float)h - padT - padB - rowGap * (float)(col.size() - 1)) / (float)col.size();
         this.paint.setStyle(Paint.Style.FILL);
         this.paint.setTextSize(this.dp(10.0F));
         this.paint.setColor(-9735816);
         this.paint.setTextAlign(Paint.Align.CENTER);

         int grid;
         // Seven time labels at sixths of the window, each truncated to whole seconds before
         // formatting.
         for(grid = 0; grid <= 6; ++grid) {
            float t = (float)grid / 6.0F;
            float tMs = Utils.lerpFloat(this.viewMax, this.viewMin, t, this.viewMin);
            int sec = (int)tMs;
            canvas.drawText(DashForgeUtils.formatDuration(sec), padL + t * plotW, (float)h - this.dp(6.0F), this.paint);
         }

         // One min/max slot per whole pixel of plot width, never less than one.
         int pixelCols = Math.max(1, (int)plotW);

         for(int colIdx = 0; colIdx < col.size(); ++colIdx) {
            float cellY = padT + (colWidth + rowGap) * (float)colIdx;
            float cellBottom = cellY + colWidth;
            ArrayList colSeries = (ArrayList)col.get(colIdx);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(this.dp(1.0F));
            this.paint.setColor(-14999772);

            // Five horizontal lines split the cell into quarters.
            for(grid = 0; grid <= 4; ++grid) {
               float y = cellY + (colWidth * (float)grid) / 4.0F;
               canvas.drawLine(padL, y, padL + plotW, y, this.paint);
            }

            this.paint.setColor(-15394788);

            // Vertical lines at each sixth, skipping the left edge, matching the time labels.
            for(grid = 1; grid <= 6; ++grid) {
               float x = padL + (plotW * (float)grid) / 6.0F;
               canvas.drawLine(x, cellY, x, cellBottom, this.paint);
            }

            float rngSpan = this.viewMax - this.viewMin;
            if (this.ranges != null && this.viewMax > this.viewMin) {
               this.paint.setStyle(Paint.Style.FILL);
               this.paint.setColor(788510541);

               for(float[] b : this.ranges) {
                  // Ranges are clipped to the window, and each is at least 1dp wide so very short
                  // ranges stay visible.
                  if (!(b[1] < this.viewMin) && !(b[0] > this.viewMax)) {
                     float bMin = Math.max(b[0], this.viewMin);
                     float t0 = (bMin - this.viewMin) / rngSpan;
                     float x0 = padL + t0 * plotW;
                     float bMax = Math.min(b[1], this.viewMax);
                     float t1 = (bMax - this.viewMin) / rngSpan;
                     float x1 = padL + t1 * plotW;
                     canvas.drawRect(x0, cellY, Math.max(x1, this.dp(1.0F) + x0), cellY + colWidth, this.paint);
                  }
               }
            }

            if (!colSeries.isEmpty()) {
               // Comparison traces first so the primary traces are drawn on top
               for(TuneProfile ts : (List<TuneProfile>)colSeries) {
                  if (ts.parent != null) {
                     this.drawSeries(canvas, ts.parent, padL, cellY, colWidth, pixelCols);
                  }
               }

               for(TuneProfile ts : (List<TuneProfile>)colSeries) {
                  this.drawSeries(canvas, ts, padL, cellY, colWidth, pixelCols);
               }

               // Legend in the cell's top-left corner: a 26dp entry per series with its name in
               // the series color and its tag in a more transparent version of that color.
               float lx = padL + this.dp(4.0F);
               float ly = cellY + this.dp(4.0F);
               float groupBottom = cellY + colWidth;
               this.paint.setStyle(Paint.Style.FILL);
               this.paint.setTextAlign(Paint.Align.LEFT);
               float ry = ly + this.dp(11.0F);

               for(int i = 0; i < colSeries.size(); ++i) {
                  TuneProfile ts = (TuneProfile)colSeries.get(i);
                  // When the next entry would pass the cell bottom, the loop prints a formatted
                  // count of the entries left (colSeries.size() - i) and stops.
                  float required = ry + this.dp(26.0F);
                  if (required > groupBottom) {
                     this.paint.setColor(-6643546);
                     this.paint.setTextSize(this.dp(11.0F));
                     canvas.drawText(TuneUtil.formatText(this.getContext(), 2039, colSeries.size() - i), lx, ry, this.paint);
                     break;
                  }

                  this.paint.setColor(ts.precision);
                  this.paint.setTextSize(this.dp(11.0F));
                  canvas.drawText(ts.unit, lx, ry, this.paint);
                  this.paint.setTextSize(this.dp(9.0F));
                  this.paint.setColor(ts.precision & 16777215 | -1442840576);
                  canvas.drawText(ts.tag, lx + this.dp(2.0F), ry + this.dp(10.0F), this.paint);
                  ry += this.dp(26.0F);
               }

               // The packing note goes only in the bottom-right corner of the last cell.
               if (colIdx == col.size() - 1 && this.statusText != null) {
                  this.paint.setStyle(Paint.Style.FILL);
                  this.paint.setTextSize(this.dp(10.0F));
                  this.paint.setColor(-6643546);
                  this.paint.setTextAlign(Paint.Align.RIGHT);
                  canvas.drawText(this.statusText, padL + plotW - this.dp(4.0F), cellY + colWidth - this.dp(4.0F), this.paint);
               }
            } else {
               // Cell whose groups had no buildable series.
               this.paint.setStyle(Paint.Style.FILL);
               this.paint.setColor(-7696231);
               this.paint.setTextSize(this.dp(12.0F));
               this.paint.setTextAlign(Paint.Align.CENTER);
               canvas.drawText(TuneUtil.getStringOrFallback(this.getContext(), 2038), padL + plotW / 2.0F, cellY + colWidth / 2.0F, this.paint);
            }
         }

         // The cursor is drawn only when the window is non-empty and the cursor lies within it.
         if (!Float.isNaN(this.cursorX) && this.viewMax > this.viewMin) {
            float rngSpan = (this.cursorX - this.viewMin) / (this.viewMax - this.viewMin);
            if (!(rngSpan < 0.0F) && !(rngSpan > 1.0F)) {
               float outerBottom = padT + (float)col.size() * colWidth + (float)(col.size() - 1) * rowGap;
               float cx = padL + plotW * rngSpan;
               this.paint.setStyle(Paint.Style.STROKE);
               this.paint.setColor(-6643546);
               this.paint.setStrokeWidth(this.dp(1.0F));
               canvas.drawLine(cx, padT, cx, outerBottom, this.paint);
               float cachedCursor = this.cursorX;
               LogFile d = this.data;
               // Row in the primary log's time column for the cursor, from
               // SyncUtil.binarySearchFloor and never below 0.
               int idx = Math.max(0, SyncUtil.binarySearchFloor(((float[][])d.columnData)[0], d.rowCount, cachedCursor));
               // Labels are rebuilt only when the row changes or cachedLabels is missing or sized
               // for a different cell count.
               if (idx != this.selectedIndex || this.cachedLabels == null || this.cachedLabels.length != col.size()) {
                  this.selectedIndex = idx;
                  float tVal = ((float[][])this.data.columnData)[0][idx];
                  this.cursorLabel = "t = " + DashForgeUtils.formatDuration((int)tVal) + (this.compareData != null ? "    A / B" : "");
                  String[][] newLabels = new String[col.size()][];

                  for(int colIdx = 0; colIdx < col.size(); ++colIdx) {
                     ArrayList colSeries = (ArrayList)col.get(colIdx);
                     String[] labels = new String[colSeries.size()];

                     for(int i = 0; i < colSeries.size(); ++i) {
                        TuneProfile ts = (TuneProfile)colSeries.get(i);
                        // Every primary series shares the data time column, so the same row index
                        // reads each value directly.
                        String valA = Float.isNaN(ts.xAxis[idx]) ? "—" : String.format(Locale.US, "%.1f", ts.xAxis[idx]);
                        String valB = "—";
                        // The comparison log is sampled at its own time base
                        if (this.compareData != null && ts.parent != null && ts.parent.rows > 0 && tVal <= ts.parent.yAxis[ts.parent.rows - 1] + 0.5F) {
                           int tidx = Math.max(0, SyncUtil.binarySearchFloor(ts.parent.yAxis, ts.parent.rows, tVal));
                           if (!Float.isNaN(ts.parent.xAxis[tidx])) {
                              valB = String.format(Locale.US, "%.1f", ts.parent.xAxis[tidx]);
                           }
                        }

                        labels[i] = ts.unit + ": " + (this.compareData != null ? valA + " / " + valB : valA) + (ts.description.isEmpty() ? "" : " " + ts.description);
                     }

                     newLabels[colIdx] = labels;
                  }

                  this.cachedLabels = newLabels;
               }

               this.paint.setStyle(Paint.Style.FILL);
               this.paint.setTextSize(this.dp(12.0F));
               this.paint.setTextAlign(Paint.Align.LEFT);
               float textW = this.paint.measureText(this.cursorLabel);

               for(String[] labels : this.cachedLabels) {
                  for(String line : labels) {
                     textW = Math.max(textW, this.paint.measureText(line));
                  }
               }

               // Box width fits the widest line plus 12dp, capped at 60% of the plot width.
               float bw = Math.min(plotW * 0.6F, this.dp(12.0F) + textW);
               float maxX = padL + plotW - bw;
               // The box goes 8dp right of the cursor unless that would pass the right edge, in
               // which case it goes to the left; it is then clamped inside the plot.
               float bx = cx < maxX - this.dp(8.0F) ? cx + this.dp(8.0F) : cx - bw - this.dp(8.0F);
               bx = Math.max(padL, Math.min(bx, maxX));

               for(int colIdx = 0; colIdx < col.size(); ++colIdx) {
                  ArrayList colSeries = (ArrayList)col.get(colIdx);
                  String[] allLabels = this.cachedLabels[colIdx];
                  boolean showTitle = colIdx == 0;
                  if (allLabels.length == 0 && !showTitle) {
                     continue;
                  }

                  float cellTop = padT + (float)colIdx * (colWidth + rowGap);
                  // Rows of 16dp that fit: a 196px cell at density 1 gives (196-12)/16 = 11, so
                  // cell 0, which also holds the title, shows up to 10 labels.
                  float maxRows = (colWidth - this.dp(12.0F)) / this.dp(16.0F);
                  int n = allLabels.length == 0 ? 0 : Math.max(1, Math.min(allLabels.length, (int)maxRows - (showTitle ? 1 : 0)));
                  float boxTop = cellTop + this.dp(6.0F);
                  float boxBot = boxTop + (float)(n + (showTitle ? 1 : 0)) * this.dp(16.0F) + this.dp(6.0F);
                  this.paint.setColor(-872415232);
                  canvas.drawRect(bx, boxTop, bx + bw, boxBot, this.paint);
                  canvas.save();
                  // Clipping keeps label text that is wider than the box from drawing outside it.
                  canvas.clipRect(bx, boxTop, bx + bw, boxBot);
                  float ty = boxTop + this.dp(15.0F);
                  if (showTitle) {
                     this.paint.setColor(-1);
                     canvas.drawText(this.cursorLabel, bx + this.dp(6.0F), ty, this.paint);
                     ty += this.dp(16.0F);
                  }

                  for(int i = 0; i < n; ++i) {
                     this.paint.setColor(((TuneProfile)colSeries.get(i)).precision);
                     // When labels are cut off, the last visible line is replaced by a formatted
                     // count of the hidden ones.
                     String text = i == n - 1 && n < allLabels.length ? TuneUtil.formatText(this.getContext(), 2039, allLabels.length - i) : allLabels[i];
                     canvas.drawText(text, bx + this.dp(6.0F), ty, this.paint);
                     ty += this.dp(16.0F);
                  }

                  canvas.restore();
               }
            }
         }
      }
   }

   /**
    * Draws one series into a cell top..top+colWidth, w pixels wide from left. It reduces the
    * samples in the window to a min and max per pixel column and caches those on the series.
    * Series with enabled false become line segments drawn with drawLines; series with enabled true
    * become a dashed Path.
    */
   public final void drawSeries(Canvas canvas, TuneProfile ts, float left, float top, float colWidth, int w) {
      float range = ts.maxValue - ts.minValue;
      if (range <= 0.0F) {
         range = 1.0F;
      }

      // The per-pixel min/max and line buffers are rebuilt only when the visible window or geometry changed
      if (ts.offsetX != this.viewMin || ts.offsetY != this.viewMax || ts.zoom != w || ts.padding != top || ts.angle != colWidth || ts.cells == null) {
         // offsetX starts as NaN in buildSeries, which never compares equal, so a series' first
         // call always rebuilds. Buffers are reallocated only when the pixel width changes;
         // linePoints has room for two 4-float segments per column.
         if (ts.cells == null || ts.cells.length != w) {
            ts.cells = new float[w];
            ts.columns = new float[w];
            ts.gaps = new boolean[w];
            ts.linePoints = new float[w * 8];
         }

         float[] ys = ts.yAxis;
         float[] xs = ts.xAxis;
         int rc = ts.rows;
         float spanX = this.viewMax;
         float spanStart = this.viewMin;
         float maxGap = ts.scale;
         float[] colMin = ts.cells;
         float[] colMax = ts.columns;
         boolean[] gapAfterCol = ts.gaps;

         for(int i = 0; i < w; ++i) {
            colMin[i] = Float.NaN;
            colMax[i] = Float.NaN;
            gapAfterCol[i] = false;
         }

         float windowSpan = spanX - spanStart;
         if (windowSpan <= 0.0F) {
            windowSpan = 0.001F;
         }

         // Binary search for the first sample whose time is not below viewMin; times are assumed
         // ascending.
         int lo = 0;
         int hi = Math.min(rc, ys.length);

         while(lo < hi) {
            int mid = lo + hi >>> 1;
            if (ys[mid] < spanStart) {
               lo = mid + 1;
            } else {
               hi = mid;
            }
         }

         int prevCol = -1;
         float prevX = Float.NaN;

         // Walks forward until the first sample after viewMax; NaN values or times are skipped.
         for(int i = lo; i < rc && !(ys[i] > spanX); ++i) {
            float xVal = xs[i];
            if (!Float.isNaN(xVal) && !Float.isNaN(ys[i])) {
               // Example: w 500, window 10..20 and a time of 15 give 499 * 0.5 = 249.
               int cellIndex = (int)((float)(w - 1) * ((ys[i] - spanStart) / windowSpan));
               cellIndex = cellIndex < 0 ? 0 : cellIndex;
               cellIndex = cellIndex < w ? cellIndex : w - 1;
               // A jump longer than the series' scale between samples in different columns marks
               // the later column, so no line is drawn into it.
               if (prevCol >= 0 && cellIndex != prevCol && ys[i] - prevX > maxGap) {
                  gapAfterCol[cellIndex] = true;
               }

               if (Float.isNaN(colMin[cellIndex]) || xVal < colMin[cellIndex]) {
                  colMin[cellIndex] = xVal;
               }

               if (Float.isNaN(colMax[cellIndex]) || xVal > colMax[cellIndex]) {
                  colMax[cellIndex] = xVal;
               }

               prevCol = cellIndex;
               prevX = ys[i];
            }
         }

         int outIdx;
         // Dashed series build no segments here; they are drawn from cells and columns below.
         if (ts.enabled) {
            outIdx = 0;
         } else {
            float yScale = ts.minValue;
            float[] points = ts.linePoints;
            outIdx = 0;
            float prevPixelX = Float.NaN;
            float prevPixelY = Float.NaN;

            for(int x = 0; x < w; ++x) {
               if (!Float.isNaN(colMin[x])) {
                  // Values map so that minValue is the cell bottom: min 0, max 100, height 200 and
                  // top 50 put 25 at 50+200-50 = 200; results are clamped into the cell.
                  float rawTop = top + colWidth - (colMax[x] - yScale) / range * colWidth;
                  float rawBot = top + colWidth - (colMin[x] - yScale) / range * colWidth;
                  float yTop = clamp(rawTop, top, top + colWidth);
                  float yBot = clamp(rawBot, top, top + colWidth);
                  float currentY = (yTop + yBot) / 2.0F;
                  float currentX = left + (float)x;
                  // A vertical min-to-max stroke is added only when the column spans more than a
                  // pixel.
                  if (yBot - yTop > 1.0F) {
                     points[outIdx++] = currentX;
                     points[outIdx++] = yTop;
                     points[outIdx++] = currentX;
                     points[outIdx++] = yBot;
                  }

                  // Joins the previous column's midpoint unless this column starts after a gap; an
                  // isolated thin column gets a one-pixel tick so it stays visible.
                  if (!Float.isNaN(prevPixelY) && !gapAfterCol[x]) {
                     points[outIdx++] = prevPixelX;
                     points[outIdx++] = prevPixelY;
                     points[outIdx++] = currentX;
                     points[outIdx++] = currentY;
                  } else if (yBot - yTop <= 1.0F) {
                     points[outIdx++] = currentX - 0.5F;
                     points[outIdx++] = currentY;
                     points[outIdx++] = currentX + 0.5F;
                     points[outIdx++] = currentY;
                  }

                  prevPixelX = currentX;
                  prevPixelY = currentY;
               }
            }
         }

         ts.lineCount = outIdx;
         ts.offsetX = this.viewMin;
         ts.offsetY = this.viewMax;
         ts.zoom = w;
         ts.padding = top;
         ts.angle = colWidth;
      }

      this.paint.setStyle(Paint.Style.STROKE);
      this.paint.setColor(ts.precision);
      // Dashed traces use a thinner 1.4dp stroke; solid ones use 2dp.
      this.paint.setStrokeWidth(this.dp(ts.enabled ? 1.4F : 2.0F));
      if (!ts.enabled) {
         this.paint.setPathEffect(null);
         if (ts.lineCount > 0) {
            canvas.drawLines(ts.linePoints, 0, ts.lineCount, this.paint);
         }
      } else {
         // The dash effect is created once and reused; it is cleared again after drawing so it
         // does not reach other paint users.
         if (this.dashEffect == null) {
            float[] intervals = new float[]{this.dp(5.0F), this.dp(5.0F)};
            float phase = 0.0F;
            this.dashEffect = new DashPathEffect(intervals, phase);
         }

         this.paint.setPathEffect(this.dashEffect);
         Path pts = this.path;
         pts.reset();
         boolean hasPoint = false;

         for(int x = 0; x < w; ++x) {
            if (!Float.isNaN(ts.cells[x])) {
               float xmin = ts.cells[x];
               float xmax = ts.columns[x];
               float val = ts.minValue;
               float yMax = top + colWidth - (xmax - val) / range * colWidth;
               float yMin = top + colWidth - (xmin - val) / range * colWidth;
               float yTopx = clamp(yMax, top, top + colWidth);
               float yBotx = clamp(yMin, top, top + colWidth);
               float yMidx = (yTopx + yBotx) / 2.0F;
               // A gap or the first point starts a new subpath with a one-pixel stub instead of a
               // connecting line.
               if (hasPoint && !ts.gaps[x]) {
                  pts.lineTo(left + (float)x, yMidx);
               } else {
                  float xCenter = left + (float)x;
                  pts.moveTo(xCenter - 0.5F, yMidx);
                  pts.lineTo(xCenter + 0.5F, yMidx);
               }

               hasPoint = true;
            }
         }

         canvas.drawPath(pts, this.paint);
         this.paint.setPathEffect(null);
      }

   }

   /**
    * Returns value unchanged when it is NaN, since both comparisons are false.
    */
   public static float clamp(float value, float min, float max) {
      if (value < min) {
         return min;
      } else {
         return value > max ? max : value;
      }
   }

   @Override
   public final boolean onTouchEvent(MotionEvent event) {
      // A new gesture clears the samples of any earlier one that was not recycled.
      if (event.getActionMasked() == 0 && this.velocityTracker != null) {
         this.velocityTracker.clear();
      }

      if (this.velocityTracker == null) {
         this.velocityTracker = VelocityTracker.obtain();
      }

      this.velocityTracker.addMovement(event);
      switch (event.getActionMasked()) {
         case 0:
            // Keeps scrolling parents from taking the gesture.
            if (this.getParent() != null) {
               this.getParent().requestDisallowInterceptTouchEvent(true);
            }

            // A touch during a fling only stops it; mode 3 ignores the rest of the gesture.
            if (this.flingVelocity != 0.0F) {
               this.cancelFling();
               this.touchMode = 3;
               return true;
            }

            this.touchMode = 1;
            // The old cursor is kept so a quick switch to a pinch can undo this move.
            this.savedCursorX = this.cursorX;
            this.lastTouchTime = event.getEventTime();
            this.touchDownX = event.getX();
            this.cursorX = this.zoomAtTouch(event.getX());
            this.invalidate();
            return true;
         case 1:
         case 3:
            // Up or cancel ends the gesture and releases the tracker; a pending fling keeps
            // running.
            this.touchMode = 0;
            if (this.velocityTracker != null) {
               this.velocityTracker.recycle();
               this.velocityTracker = null;
            }

            return true;
         case 2:
            // Example: baseline window 10..20, both centroids at half width, spread from 200px to
            // 400px give factor 0.5, span 5, and newMin = 10 + 5 - 2.5 = 12.5.
            if (this.touchMode == 2 && event.getPointerCount() >= 2) {
               float w = (float)this.getWidth() - this.dp(12.0F);
               if (w <= 0.0F) {
                  return true;
               } else {
                  float left = this.dp(6.0F);
                  float startMinCopy = this.startMin;
                  float startMaxCopy = this.startMax;
                  float startFrac = (this.touchStartX - left) / w;
                  float currentFrac = (averageXOthers(event, -1) - left) / w;
                  float pinch0 = this.pinchSpan;
                  float pinch1 = averageSpan(event, -1);
                  // Spreads under 1px are ignored to avoid wild ratios; the span is then limited
                  // to 0.3..maxSpan.
                  float spanFactor = pinch0 >= 1.0F && pinch1 >= 1.0F ? pinch0 / pinch1 : 1.0F;
                  float maxSpanCopy = this.maxSpan;
                  float span = (startMaxCopy - startMinCopy) * spanFactor;
                  float safeSpanx = maxSpanCopy - 0.0F;
                  span = span < 0.3F ? 0.3F : span;
                  span = span > safeSpanx ? safeSpanx : span;
                  // Keep the time under the fingers' start position anchored while zooming
                  float newMin = startMinCopy + startFrac * (startMaxCopy - startMinCopy) - currentFrac * span;
                  float newMax = newMin + span;
                  float[] clamped = LocationState.clampPair(newMin, newMax, maxSpanCopy);
                  this.viewMin = clamped[0];
                  this.viewMax = clamped[1];
                  this.invalidate();
                  return true;
               }
            }

            // In mode 1 the cursor follows the finger; in mode 3 moves do nothing.
            if (this.touchMode == 1) {
               this.cursorX = this.zoomAtTouch(event.getX());
               this.invalidate();
            }

            return true;
         case 5:
            this.cancelFling();
            // A second finger within 250ms of the first, before the first moved a touch slop,
            // means the pinch was intended, so the cursor move from touch down is undone.
            if (this.touchMode == 1 && event.getEventTime() - this.lastTouchTime < 250L && Math.abs(event.getX(0) - this.touchDownX) < ViewConfiguration.get(this.getContext()).getScaledTouchSlop()) {
               this.cursorX = this.savedCursorX;
               this.invalidate();
            }

            // pendingAction runs once, when a pinch begins.
            if (this.touchMode != 2) {
               LogViewerTask action = this.pendingAction;
               if (action != null) {
                  action.run();
               }
            }

            // The baseline is re-captured each time a pointer joins, so the view does not jump.
            this.touchMode = 2;
            this.touchStartX = averageXOthers(event, -1);
            this.pinchSpan = averageSpan(event, -1);
            this.startMin = this.viewMin;
            this.startMax = this.viewMax;
            return true;
         case 6:
            if (this.touchMode == 2) {
               // With two or more pointers left, the baseline is rebuilt without the lifted
               // pointer, so the zoom continues smoothly.
               int remainingAfterLift = event.getPointerCount() - 1;
               int liftedPointer = event.getActionIndex();
               if (remainingAfterLift >= 2) {
                  this.touchStartX = averageXOthers(event, liftedPointer);
                  this.pinchSpan = averageSpan(event, liftedPointer);
                  this.startMin = this.viewMin;
                  this.startMax = this.viewMax;
                  return true;
               }

               if (this.velocityTracker != null) {
                  ViewConfiguration vc = ViewConfiguration.get(this.getContext());
                  // Velocities are px/s, capped at the platform maximum fling speed; the lifted
                  // pointer is still part of this event.
                  this.velocityTracker.computeCurrentVelocity(1000, vc.getScaledMaximumFlingVelocity());
                  float[] xvels = new float[event.getPointerCount()];

                  for(int i = 0; i < xvels.length; ++i) {
                     xvels[i] = this.velocityTracker.getXVelocity(event.getPointerId(i));
                  }

                  float vx = 0.0F;
                  if (xvels.length > 0) {
                     float sum = 0.0F;
                     float ppos = 0.0F;
                     float pneg = Float.MAX_VALUE;
                     int npos = 0;
                     int nneg = 0;
                     boolean sawNaN = false;

                     for(int i = 0; i < xvels.length; ++i) {
                        float v = xvels[i];
                        if (Float.isNaN(v)) {
                           sawNaN = true;
                           break;
                        }

                        sum += v;
                        float absVal = Math.abs(v);
                        if (absVal > ppos) {
                           ppos = absVal;
                        }

                        if (absVal < pneg) {
                           pneg = absVal;
                        }

                        if (v > 0.0F) {
                           ++npos;
                        } else if (v < 0.0F) {
                           ++nneg;
                        }
                     }

                     // Fling only when all fingers move the same way at comparable speeds
                     boolean mixedSigns = npos > 0 && nneg > 0;
                     // The slowest finger must move at least half as fast as the fastest: 800 and
                     // 300 px/s fail because 300 < 400, while 800 and 500 px/s average 650.
                     boolean dominantPresent = ppos > 0.0F && pneg >= ppos * 0.5F;
                     if (!sawNaN && !mixedSigns && dominantPresent) {
                        vx = sum / (float)xvels.length;
                     }
                  }

                  float plotW = (float)this.getWidth() - this.dp(12.0F);
                  // Flings need at least 250dp/s. For example 1000 px/s over a 500px plot with a
                  // 10-unit window moves the view -20 time units per second, reversed so content
                  // follows the finger.
                  if (!(Math.abs(vx) < this.dp(250.0F)) && !(plotW <= 0.0F)) {
                     BackgroundTask5 task = this.flingTask;
                     this.removeCallbacks(task);
                     float span = this.viewMax - this.viewMin;
                     this.flingVelocity = plotW > 0.0F ? -vx * span / plotW : 0.0F;
                     this.flingStartTime = AnimationUtils.currentAnimationTimeMillis();
                     this.postOnAnimation(task);
                  }
               }

               // The remaining finger must not drag the cursor, so the rest of the gesture is
               // ignored.
               this.touchMode = 3;
            }

            return true;
         default:
            return super.onTouchEvent(event);
      }
   }

   /**
    * Zeroing the velocity also lets the next touch down behave as a normal tap.
    */
   public final void cancelFling() {
      this.flingVelocity = 0.0F;
      this.removeCallbacks(this.flingTask);
   }

   /**
    * Maps a touch x to a time in the window: the fraction across the plot between the 6dp margins,
    * clamped to 0..1, is passed with viewMin and viewMax to Utils.lerpFloat.
    */
   public final float zoomAtTouch(float x) {
      float w = (float)this.getWidth() - this.dp(12.0F);
      float pos = (x - this.dp(6.0F)) / w;
      float clamped = clamp(pos, 0.0F, 1.0F);
      float min = this.viewMin;
      return Utils.lerpFloat(this.viewMax, min, clamped, min);
   }

   /**
    * Scales the window by factor while keeping the cursor, or viewMin when there is none, at the
    * same screen fraction. Example: window 0..10, cursor 2.5 and factor 2 give span 20 and range
    * -2.5..17.5 before clamping.
    */
   public final void zoomAt(float factor) {
      this.cancelFling();
      float currentMin = this.viewMin;
      float currentMax = this.viewMax;
      float cursor = this.currentCursor();
      float cachedMaxSpan = this.maxSpan;
      float span = currentMax - currentMin;
      float leftFraction = span > 0.0F ? Math.max(0.0F, Math.min(1.0F, (cursor - currentMin) / span)) : 0.5F;
      span *= factor;
      float safeSpan = cachedMaxSpan - 0.0F;
      span = span < 0.3F ? 0.3F : span;
      span = span > safeSpan ? safeSpan : span;
      float newMin = cursor - leftFraction * span;
      float newMax = newMin + span;
      float[] clamped = LocationState.clampPair(newMin, newMax, cachedMaxSpan);
      this.setViewRange(clamped[0], clamped[1]);
   }

   /**
    * Sets the window without the pair clamp: spans under 0.3 widen around their centre (2..2.1
    * becomes 1.9..2.2), ends are clipped to 0..maxSpan, and an empty or inverted result shows the
    * whole log.
    */
   public final void setRangeClamped(float from, float to) {
      this.cancelFling();
      float currentMin;
      if (to - from < 0.3F) {
         currentMin = (from + to) / 2.0F;
         from = currentMin - 0.15F;
         to = currentMin + 0.15F;
      }

      if (from < 0.0F) {
         from = 0.0F;
      }

      if (to > this.maxSpan) {
         to = this.maxSpan;
      }

      currentMin = from >= to ? 0.0F : from;
      float currentMax = from >= to ? this.maxSpan : to;
      this.viewMin = currentMin;
      this.viewMax = currentMax;
      this.invalidate();
   }

   /**
    * Every window change, except pinch moves and setData, which clamp directly, goes through
    * LocationState.clampPair with maxSpan.
    */
   public final void setViewRange(float from, float to) {
      float[] clamped = LocationState.clampPair(from, to, this.maxSpan);
      this.viewMin = clamped[0];
      this.viewMax = clamped[1];
      this.invalidate();
   }

   /**
    * Mean x of all pointers except index skip; passing -1 includes all of them, and no pointers
    * give 0.
    */
   public static float averageXOthers(MotionEvent event, int skip) {
      float sum = 0.0F;
      int count = 0;

      for(int i = 0; i < event.getPointerCount(); ++i) {
         if (i != skip) {
            sum += event.getX(i);
            ++count;
         }
      }

      return count == 0 ? 0.0F : sum / (float)count;
   }

   /**
    * Twice the mean distance of the pointers from their centroid, which for two fingers equals
    * their distance: (0,0) and (100,0) give 2 * (50+50) / 2 = 100. Fewer than two pointers give 0.
    */
   public static float averageSpan(MotionEvent event, int skip) {
      float sumX = 0.0F;
      float sumY = 0.0F;
      int count = 0;

      for(int i = 0; i < event.getPointerCount(); ++i) {
         if (i != skip) {
            sumX += event.getX(i);
            sumY += event.getY(i);
            ++count;
         }
      }

      if (count < 2) {
         return 0.0F;
      } else {
         float cx = sumX / (float)count;
         float cy = sumY / (float)count;
         float sum = 0.0F;

         for(int i = 0; i < event.getPointerCount(); ++i) {
            if (i != skip) {
               float dx = event.getX(i) - cx;
               float dy = event.getY(i) - cy;
               sum += (float)Math.sqrt((double)(dx * dx + dy * dy));
            }
         }

         return sum * 2.0F / (float)count;
      }
   }

   /**
    * Time extent of a log from its lastValue, at least 1; a null log, NaN or infinity gives 1.
    */
   public static float safeSpan(LogFile d) {
      float span = d != null ? d.lastValue() : 1.0F;
      span = !Float.isNaN(span) && !Float.isInfinite(span) ? Math.max(1.0F, span) : 1.0F;
      return span;
   }

   @Override
   public final void onDetachedFromWindow() {
      // Stops the posted fling task and releases the tracker so neither outlives the view.
      this.cancelFling();
      if (this.velocityTracker != null) {
         this.velocityTracker.recycle();
         this.velocityTracker = null;
      }

      super.onDetachedFromWindow();
   }
}
