package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

// One loaded log: parallel arrays of named columns. columnData[i][r] is column i at row r.
// Column 0 is time; the rest are whatever the ECU recorded.
public final class LogFile implements ByteConsumer
{
	public Serializable preamble;   // first line before the Time header, unquoted ("" if none)
	public Object columnNames;   // parallel column titles
	public Serializable[] columnUnits;  // parallel unit strings
	public Object[] columnData;   // [column][sample]
	public int rowCount;

	public Object displayNames;  // column titles with known renames applied
	/**
	 * For parsed logs resolveNames fills callback and codec. The second constructor instead stores
	 * the compare inputs in these fields, with preamble holding the expected bytes.
	 */
	public Object callback;
	public Object codec;

	public LogFile()
	{
		// A new log has no columns and a zero row count.
		this.preamble = "";
		this.columnNames = new String[0];
		this.columnUnits = new String[0];
		this.columnData = new float[0][];
	}

	// Well-known channels: the canonical key, then the column names tried for it in order
	// (matched case-insensitively). The first column that matches wins.
	public static final String[][] channelAliases =
	{
		{ "vss", "vss", "vss1_ms_1" },
		{ "mat", "mat", "iat" },
		{ "barometer", "barometer", "baro" },
		{ "tps", "tps", "throttle" },
	};

	public static Activity activity;

	// Compares the bytes received with the expected block; items that still differ are written
	// again, otherwise the result is reported straight away.
	@Override
	public void accept(byte[] log2)
	{
		// A missing block, or one whose length differs from the expected bytes, is reported at
		// once with -1 differences.
		if (log2==null || log2.length!=((byte[])this.preamble).length)
		{
			((ResultListener3)this.callback).onResult(null, false, TuneController.EMPTY_RESULT, -1, false);
		}
		else
		{
			int size6 = ((TableSetting)this.columnNames).itemSize();
			double[][] data_ = ((double[][])this.columnUnits);
			int n = data_[0].length;
			int[] indices;
			// displayNames serves as the lock object here, shared with whoever passed it to the
			// constructor.
			synchronized(this.displayNames)
			{
				indices = TuneController.changedIndices(TuneController.decode(((TableSetting)this.columnNames), (byte[])this.preamble, this.rowCount), TuneController.decode(((TableSetting)this.columnNames), log2, this.rowCount), TuneController.flatten(((double[][])this.columnUnits)), TuneController.flatten(((double[][])this.columnData)));
			}

			double[] values1 = TuneController.decode(((TableSetting)this.columnNames), (byte[])this.preamble, this.rowCount);
			double[] values2 = TuneController.decode(((TableSetting)this.columnNames), log2, this.rowCount);

			int diffs = 0;
			// Counts decoded values that nearlyEqual rejects, over the shorter of the two lengths.
			for(int i = 0; i < Math.min(values1.length, values2.length); ++i)
			{
				if(!TuneController.nearlyEqual(values2[i], values1[i]))
				{
					diffs++;
				}
			}

			byte[] final_ = (byte[])this.preamble;
			// Works on a copy so the received array is left as it was.
			byte[] log_ = (byte[])log2.clone();

			for(int j : indices)
			{
				// Item j occupies bytes j*size6 up to (j+1)*size6; with size6 4, item 3 is bytes
				// 12 to 15. Expected bytes are copied over every changed item, so exactMatch tells
				// whether the differences lie only in those items.
				System.arraycopy(final_, j * size6, log_, j * size6, size6);
			}

			boolean exactMatch = Arrays.equals(log_, (byte[])this.preamble);
			// With no changed items nothing is written and the result goes straight to the
			// callback.
			if(indices.length == 0)
			{
				((ResultListener3)this.callback).onResult(null, exactMatch, TuneController.EMPTY_RESULT, diffs, false);
			}
			else
			{
				TuneController engine = (TuneController)this.codec;
				TableSetting setting = (TableSetting)this.columnNames;
				TuneMode kind = TuneMode.SAFETY;
				int pageNumber = ((TableSetting)this.columnNames).setting.unusedInt;
				byte[] source = (byte[])this.preamble;
				byte[][] tempBlock = new byte[indices.length][];
				for (int j = 0; j < indices.length; ++j)
				{
					int i = indices[j];
					// Each changed item is sent with its expected bytes, in the order of indices.
					tempBlock[j] = Arrays.copyOfRange(source, i * size6, (i + 1) * size6);
				}
				engine.writeBlocks(setting, kind, MemoryBlockReader.buildBlocks(pageNumber, size6, indices, tempBlock, MemoryBlockReader.maxBlockSize()), new ReadCallback2(this, diffs, indices, n, exactMatch));
			}
		}
	}

	public static String stripExtension(String name)
	{
		int dot;
		if (name.endsWith(".txt"))
		{
			name = Utils.trimRange(4, 0, name);
		}

		// 46 is '.'. A dot at position 0 is not treated as an extension, so ".msl" stays whole.
		dot = name.lastIndexOf(46);
		return dot > 0 ? name.substring(0, dot) : name;
	}

	// A .msl log, optionally with an extra .txt suffix.
	public static boolean isLogFile(String name)
	{
		if(name.endsWith(".txt"))
		{
			name = Utils.trimRange(4, 0, name);
		}

		return name.endsWith(".msl");
	}

	// The text before the first tab or comma, trimmed and unquoted.
	public static String firstCell(String line)
	{
		// 9 is tab and 44 is comma; whichever comes first ends the cell.
		int tab=line.indexOf(9);
		int comma=line.indexOf(44);

		if(tab<0)
		{
			tab=comma;
		}
		else if(comma>=0)
		{
			tab=Math.min(tab,comma);
		}

		return unquote((tab>=0 ? line.substring(0,tab) : line).trim());
	}

	/**
	 * Splits on every delimiter with no quote handling. "a,,b" gives three fields, and n
	 * delimiters always give n+1 fields.
	 */
	public static String[] splitFields(String line,char delimiter)
	{
		ArrayList<String> fields=new ArrayList<String>();
		int start=0;

		for(int i=0;i<line.length();i++)
		{
			if(line.charAt(i)==delimiter)
			{
				fields.add(line.substring(start,i));
				start=i+1;
			}
		}

		fields.add(line.substring(start));
		return fields.toArray(new String[fields.size()]);
	}

	public static String unquote(String s)
	{
		// Strips one pair of surrounding quotes; a lone quote character is returned as is.
		return s.length()>=2 && s.charAt(0)=='"' && s.charAt(s.length()-1)=='"' ? Utils.trimRange(1,1,s) : s;
	}

	// Adds the directory's log files whose names weren't seen yet, labelled by where they live.
	public static void listDirEntries(File dir,ArrayList out,HashSet seen)
	{
		if(dir==null)
		{
			return;
		}

		// A path under Android/data means the log had to fall back to app-private storage.
		String location=dir.getAbsolutePath().contains("/Android/data/") ? "app-private (Documents was blocked)" : TuneStore.describeFolder(dir);
		// listFiles returns null for a missing or unreadable directory, which adds nothing.
		File[] files=dir.listFiles();

		if(files!=null)
		{
			for(File file : files)
			{
				String name=file.getName();

				if(!isLogFile(name) || seen.contains(name))
				{
					continue;
				}

				out.add(new LogEntry(name,file.length(),file.lastModified(),location,null,file));
				seen.add(name);
			}
		}
	}

	// Gathers logs from the app's own folders, MediaStore (API 29+), the pinned folder and
	// app-private storage. The first copy of a file name wins; the result is sorted.
	public static ArrayList<LogEntry> listLogs(android.content.Context context)
	{
		ArrayList<LogEntry> out=new ArrayList<LogEntry>();
		// The shared seen set makes sources listed earlier in this method win for a given file
		// name.
		HashSet seen=new HashSet();
		File[] locations=DashForgeUtils.getFolderCandidates();

		// Assumes getFolderCandidates returns at least five entries; null entries are skipped by
		// listDirEntries.
		for (int idx=0; idx<5; idx++)
		{
			listDirEntries(locations[idx],out,seen);
		}

		if(android.os.Build.VERSION.SDK_INT>=29)
		{
			queryMediaStore(context,DashForgeUtils.mediaFileUri("external"),"Documents/DashForge/%","Documents/DashForge",out,seen);
			queryMediaStore(context,android.net.Uri.parse("content://media/external/downloads"),"Download/DashForge/%","Download/DashForge",out,seen);
			queryMediaStore(context,android.net.Uri.parse("content://media/external/downloads"),null,"Download/MS3Dash",out,seen);
		}

		TreeFile pinned=null;

		try
		{
			pinned=DashForgeUtils.findDashForgeFolder(context);
		}
		catch(Throwable ignored)
		{
		}

		if(pinned!=null)
		{
			ArrayList children=DashForgeUtils.listChildren(context,pinned.treeUri,pinned);

			for(int idx=0;idx<children.size();idx++)
			{
				TreeFile child=(TreeFile)children.get(idx);

				if(!child.isFolder && isLogFile(child.name) && !seen.contains(child.name))
				{
					out.add(new LogEntry(child.name,child.size,child.modified,"Documents/DashForge",child.documentUri,null));
					seen.add(child.name);
				}
			}
		}

		listDirEntries(new File(context.getExternalFilesDir(null),"logs"),out,seen);
		Collections.sort(out,new EntryComparator(10));
		LinkedHashMap<String,Integer> byLabel=new LinkedHashMap<String,Integer>();
		// Counts entries per location label, only for the log line.
		for(LogEntry e:out)byLabel.put(e.location,byLabel.containsKey(e.location)?byLabel.get(e.location)+1:1);
		DiagnosticLog.log("LOG","viewer listed "+out.size()+" log(s): "+byLabel);
		return out;
	}

	// Lists the volume's log files through MediaStore, optionally limited to one relative path.
	// Every entry gets the given label.
	public static void queryMediaStore(android.content.Context context,android.net.Uri volume,String pathLike,String nominal,ArrayList out,HashSet seen)
	{
		android.database.Cursor cursor=null;
		// Any failure ends the listing for this volume, keeping entries already added.
		try
		{
			final String[] columns={"_id","_display_name","_size","date_modified"};
			// With no pathLike the whole volume is searched by name prefix only.
			cursor = pathLike==null
				? context.getContentResolver().query(volume, columns, "(_display_name LIKE ? OR _display_name LIKE ?)", new String[]{"dashforge_%","ms3_%"}, "date_modified DESC")
				: context.getContentResolver().query(volume, columns, "(_display_name LIKE ? OR _display_name LIKE ?) AND relative_path LIKE ?", new String[]{"dashforge_%","ms3_%",pathLike}, "date_modified DESC");

			if(cursor==null)
			{
				return;
			}

			int idCol=cursor.getColumnIndex("_id");
			int nameCol=cursor.getColumnIndex("_display_name");
			int sizeCol=cursor.getColumnIndex("_size");
			int timeCol=cursor.getColumnIndex("date_modified");

			while(cursor.moveToNext())
			{
				String name=nameCol>=0 ? cursor.getString(nameCol) : null;

				if(name==null || !isLogFile(name) || seen.contains(name))
				{
					continue;
				}

				long id=idCol>=0 ? cursor.getLong(idCol) : 0;
				long size=sizeCol>=0 ? cursor.getLong(sizeCol) : 0;
				// date_modified is in seconds; times 1000 gives milliseconds, like
				// File.lastModified.
				long millis=timeCol>=0 ? cursor.getLong(timeCol)*1000L : 0;
				android.net.Uri stream=android.content.ContentUris.withAppendedId(volume,id);

				// Open each row once: rows that can't be opened are skipped, and the opened length
				// (negative counts as 0) stands in for a missing _size.
				long length=-1;
				android.content.res.AssetFileDescriptor afd=null;
				try
				{
					afd=context.getContentResolver().openAssetFileDescriptor(stream,"r");
					if(afd!=null)
					{
						long declared=afd.getLength();
						length=declared>=0 ? declared : 0;
					}
				}
				catch(Throwable e)
				{
				}

				finally
				{
					if(afd!=null)
					{
						try{afd.close();}catch(Throwable e){}
					}
				}

				// -1 means the row could not be opened, so it is left out.
				if(length==-1)
				{
					continue;
				}

				if(size<=0 && length>0)
				{
					size=length;
				}
				out.add(new LogEntry(name,size,millis,nominal,stream,null));
				seen.add(name);
			}
		}

		catch(Throwable skip)
		{
		}

		finally
		{
			if(cursor!=null)
			{
				try{cursor.close();}catch(Throwable e){}
			}
		}
	}

	// Opens the entry and parses it.
	public static LogFile loadLog(android.content.Context context,LogEntry entry,AtomicBoolean unref)
	{
		InputStream in=null;

		try
		{
			if(entry.uri!=null)
			{
				in=context.getContentResolver().openInputStream(entry.uri);
			}

			else
			{
				in=new FileInputStream(entry.file);
			}

			if(in==null)
			{
				throw new Exception("Could not open "+entry.name);
			}

			LogFile log=parse2(in,unref);
			log.resolveNames(context);
			return log;
		}

		catch(Throwable thrown)
		{
			// Checked exceptions from opening or parsing pass through undeclared; the finally
			// block still closes the stream.
			throw sneakyThrow(thrown);
		}

		finally
		{
			if(in!=null)
			{
				try{in.close();}catch(Throwable ignored){}
			}
		}
	}

	// Reads one line ended by \n, \r or \r\n; null at the end of input. Overlong lines are refused.
	public static String readHeaderLine(BufferedReader reader)throws IOException,ErrorWithArgs
	{
		// After 262144 characters without a line end the read fails instead of growing further.
		int limit_=262144;StringBuilder full=new StringBuilder();
		// A last line without a terminator is still returned; only an empty tail gives null.
		while(true){int value_=reader.read();if(value_<0){if(full.length()>0){return full.toString();}return null;}
			if(value_=='\n'){return full.toString();}
			// A \r followed by \n counts as one line end; any other character after \r is pushed
			// back by reset.
			if(value_=='\r'){reader.mark(1);int next=reader.read();if(next>=0&&next!='\n'){reader.reset();}return full.toString();}
			if(full.length()>=limit_){throw new ErrorWithArgs(2141,"This log's header line is too long to read");}
			full.append((char)value_);}
	}

	// Reads the optional first line, the Time header, an optional unit row, then one float per cell.
	// unref, when set, aborts the read.
	public static LogFile parse2(InputStream in,AtomicBoolean unref)
	{
		try
		{
			// Give up when no Time header shows within the first 20 non-blank lines.
			final int kPreamble=20;

			LogFile log=new LogFile();
			BufferedReader reader=new BufferedReader(new InputStreamReader(in),65536);
			String headerLine=null,timeLine=null,first=null;
			int lines=0;

			// Blank lines are skipped without counting, so only non-blank lines use up the 20-line
			// budget. The first non-blank line is kept as the preamble candidate.
			while((first=readHeaderLine(reader))!=null && lines<kPreamble)
			{
				String trimmed=first.trim();

				if(trimmed.isEmpty())
				{
					continue;
				}

				if(headerLine==null)
				{
					headerLine=trimmed;
				}

				if(firstCell(trimmed).equalsIgnoreCase("Time"))
				{
					timeLine=trimmed;
					break;
				}

				lines++;
			}

			if(timeLine==null)
			{
				throw new Exception("Empty or truncated log (no Time column)");
			}

			// The preamble stays empty when the first non-blank line is itself the Time header;
			// both variables then hold the same string object.
			log.preamble=(headerLine==null || headerLine==timeLine) ? "" : unquote(headerLine);

			char delimiter=timeLine.indexOf('\t')>=0 ? '\t' : ',';
			String[] columns=splitFields(timeLine,delimiter);

			for(int i=0;i<columns.length;i++)
			{
				columns[i]=unquote(columns[i].trim());
			}

			int nCols=columns.length;

			// Refuse absurdly wide headers before allocating per-column arrays.
			final int kMaxColumns=4096;

			if(nCols>kMaxColumns)
			{
				throw new ErrorWithArgs(2140,Utils.concatIntStrStr(nCols,"This log has too many columns (","; the most is 4096)"),nCols,kMaxColumns);
			}

			// Line 2 is a unit row unless its first cell is a number; then it is already the first data row.
			String[] cols=new String[nCols];
			Arrays.fill(cols,"");
			String pending=null,unitLine=readHeaderLine(reader);

			if(unitLine!=null)
			{
				String u0=unitLine.trim();
				boolean numericFirst=false;

				if(!u0.isEmpty())
				{
					try{Float.parseFloat(firstCell(u0));numericFirst=true;}catch(NumberFormatException ignored){}
				}

				if(numericFirst)
				{
					pending=unitLine;  // line 2 is already the first data row -- not a unit row
				}

				else
				{
					String[] unitCells=splitFields(unitLine,delimiter);

					for(int i=0;i<nCols && i<unitCells.length;i++)
					{
						cols[i]=unquote(unitCells[i].trim());
					}
				}
			}

			// Start with about 4M cells in total, between 256 and 4096 rows.
			int capacity=Math.max(256,Math.min(4096,4194304/Math.max(1,nCols)));
			float[][] rows=new float[nCols][capacity];
			int row=0;
			String line=null;
			float lastTime=Float.NEGATIVE_INFINITY,timeBounceOffset=0;

			while((line=pending!=null ? pending : reader.readLine())!=null)
			{
				pending=null;

				// Checked when row is a multiple of 1024. Skipped lines leave row unchanged, so
				// the check can repeat at the same count.
				if(unref!=null && (row&1023)==0 && unref.get())
				{
					throw new Exception("stopped");
				}

				int length=line.length();

				if(length==0 || line.charAt(0)=='"' || line.startsWith("MARK"))
				{
					continue;
				}

				if(row==capacity)
				{
					// Grows by half each time, e.g. 4096 to 6144 rows, copying every column.
					capacity+=capacity>>1;

					for(int i=0;i<nCols;i++)
					{
						rows[i]=Arrays.copyOf(rows[i],capacity);
					}
				}

				int field=0,start=0,end=0;

				// Cells past the header's column count are ignored; end==length closes the last
				// cell.
				for(end=0;end<=length && field<nCols;end++)
				{
					if(end==length || line.charAt(end)==delimiter)
					{
						float[] rows_=rows[field];
						float value=Float.NaN;
						int s=start,e=end;

						// Only spaces are trimmed; an empty or unparsable cell stays NaN.
						for(;s<e && line.charAt(s)==' ';s++)
						{
						}

						while(e>s && line.charAt(e-1)==' ')
						{
							e--;
						}

						if(s<e)
						{
							try
							{
								value=Float.parseFloat(line.substring(s,e));
							}
							catch(NumberFormatException ignore)
							{
							}
						}

						rows_[row]=value;
						field++;
						start=end+1;
					}
				}

				// Short lines are padded with NaN for the missing columns.
				for(;field<nCols;field++)
				{
					rows[field][row]=Float.NaN;
				}

				// Keep the timeline monotonic: rows stepping back by less than a second are dropped,
				// larger steps back shift this and all later rows forward.
				float t=rows[0][row];

				// A row whose time is NaN or infinite is not counted: row stays put, so the next
				// line overwrites the same slot.
				if(!Float.isNaN(t) && !Float.isInfinite(t))
				{
					t+=timeBounceOffset;

					if(t<=lastTime)
					{
						if(lastTime-t<1f)
						{
							// Dropping here also leaves row unchanged, so the slot is reused by
							// the next line.
							continue;
						}

						// Example: lastTime is 100.0, the offset is 0, and the raw time falls to
						// 10.0. The offset becomes 90.1, this row lands at 100.1, and a later raw
						// 11.0 lands at 101.1.
						timeBounceOffset+=(lastTime-t)+0.1f;
						lastTime=rows[0][row]+timeBounceOffset;
						rows[0][row]=lastTime;
					}

					else
					{
						lastTime=rows[0][row]+=timeBounceOffset;
					}

					row++;
				}
			}

			// Drop non-time columns that never hold a number. Column 0 (time) is always kept.
			boolean[] keep=new boolean[nCols];
			int kept=0;

			for(int i=0;i<nCols;i++)
			{
				boolean keep_=i==0;

				for(int j=0;!keep_ && j<row;j++)
				{
					if(!Float.isNaN(rows[i][j]))
					{
						keep_=true;
					}
				}

				keep[i]=keep_;

				if(keep_)
				{
					kept++;
				}
			}

			log.columnNames=new String[kept];
			log.columnUnits=new String[kept];
			log.columnData=new float[kept][];

			int k=0;

			for(int i=0;i<nCols;i++)
			{
				if(keep[i])
				{
					((String[])log.columnNames)[k]=columns[i];
					((String[])log.columnUnits)[k]=cols[i];
					((float[][])log.columnData)[k]=(row==capacity) ? rows[i] : Arrays.copyOf(rows[i],row);  // avoid Arrays.copyOf in the common full case
					rows[i]=null;  // Allow some GC
					k++;
				}
			}

			log.rowCount=row;

			// Normalize vehicle speed to m/s when its unit says km/h or mph; other units pass through unchanged.
			int vi=log.indexOfChannel("vss");

			if(vi>=0 && vi<((float[][])log.columnData).length && vi<((String[])log.columnUnits).length)
			{
				String vu=((String[])log.columnUnits)[vi];
				vu=vu!=null ? vu.trim().toLowerCase(java.util.Locale.US) : "";
				// These are m/s per km/h (1/3.6) and per mph; 100 km/h becomes about 27.78 m/s.
				double k2ms=0.2777777777777778,mph2ms=0.44704;
				double f=(vu.contains("km/h")||vu.contains("kph")||vu.contains("km/hr"))?k2ms:((vu.contains("mph")||vu.contains("mi/h"))?mph2ms:-1);

				if(f==k2ms||f==mph2ms)
				{
					float[] s=((float[][])log.columnData)[vi];

					for(int i=0;i<s.length;i++)
					{
						s[i]=(float)(s[i]*f);
					}

					((String[])log.columnUnits)[vi]="m/s";
				}
			}

			return log;
		}

		catch(Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}

	public static LogFile loadFromPath(android.content.Context context,String p)
	{
		InputStream in=null;

		try
		{
			if(p.startsWith("content:"))
			{
				in=context.getContentResolver().openInputStream(android.net.Uri.parse(p));
			}
			else
			{
				in=new FileInputStream(new File(p));
			}

			if(in==null)
			{
				throw new Exception("Could not open ".concat(p));
			}

			LogFile log=parse2(in,null);
			log.resolveNames(context);
			return log;
		}

		catch(Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}

		finally
		{
			if(in!=null)
			{
				try{in.close();}catch(Throwable ignored){}
			}
		}
	}

	// Lists the logs on a background thread, at most once per activity.
	public static void startListing(SampleListener cache,Activity activity,Runnable onListed,String scopeKey)
	{
		// Only the identity of the last activity is compared; a new activity instance lists again.
		if(LogFile.activity==activity)
		{
			return;
		}

		LogFile.activity=activity;
		new Thread(new ActionTask2(cache,activity,onListed,scopeKey),"log-list").start();
	}

	public static String sourceName(LogEntry entry)
	{
		Uri uri=entry.uri;

		if(uri!=null)
		{
			return uri.toString();
		}

		File file=entry.file;

		if(file!=null)
		{
			return file.getAbsolutePath();
		}

		return "";
	}

	// The start time from the yyyyMMdd_HHmmss stamp in the file name, else the modification time.
	public static long logTimestamp(LogEntry entry)
	{
		String name=entry.name;
		long time;

		try
		{
			String stamp=DashForgeUtils.timestampPart(name);

			// 15 characters cover yyyyMMdd, the underscore and HHmmss.
			if(stamp!=null && stamp.length()>=15)
			{
				Date date=new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.US).parse(stamp.substring(0,15));
				time=date!=null ? date.getTime() : 0L;
			}
			else
			{
				time=0L;
			}
		}
		catch(Throwable e)
		{
			time=0L;
		}

		// A stamp that fails to parse or gives 0 or less falls back to the modification time.
		return time<=0L ? entry.modified : time;
	}

	// Channel names as shown, without the time column.
	public ArrayList<String> getSeriesNames()
	{
		ArrayList<String> list=new ArrayList<String>();
		String[] names=(String[])this.displayNames;

		if(names==null)
		{
			names=(String[])this.columnNames;
		}

		for(int i=1;i<names.length;i++)
		{
			list.add(names[i]);
		}

		return list;
	}

	// Time of the last row, 0 for an empty log.
	public float lastValue()
	{
		int rows=this.rowCount;

		if(rows>0)
		{
			float[][] data=(float[][])this.columnData;

			if(data.length>0)
			{
				// After parsing, the time column strictly increases, so the last row holds the
				// largest time.
				return data[0][rows-1];
			}
		}

		return 0.0F;
	}

	// Index of the column by display name, then by original name; -1 if missing.
	public int indexOfColumn(String name)
	{
		// Display names are searched first so a renamed column is found by its new name; the
		// original name still matches afterwards.
		String[] shown=(String[])this.displayNames;

		if(shown!=null)
		{
			for(int i=0;i<shown.length;i++)
			{
				if(shown[i].equalsIgnoreCase(name))
				{
					return i;
				}
			}
		}

		String[] names=(String[])this.columnNames;

		for(int i=0;i<names.length;i++)
		{
			if(names[i].equalsIgnoreCase(name))
			{
				return i;
			}
		}

		return -1;
	}

	// Index for a well-known channel through its aliases, else a plain column lookup.
	public int indexOfChannel(String name)
	{
		// 4 is the number of alias rows. When the key is known, only its aliases are tried, and a
		// miss returns -1 without the plain lookup.
		for(int i=0;i<4;i++)
		{
			String[] aliases=channelAliases[i];

			if(!aliases[0].equals(name))
			{
				continue;
			}

			for(int a=1;a<aliases.length;a++)
			{
				int index=indexOfColumn(aliases[a]);

				if(index>=0)
				{
					return index;
				}
			}

			return -1;
		}

		return indexOfColumn(name);
	}

	// Applies the renames known for this log's signature (the preamble) to the display names,
	// unless a rename would clash with another column.
	public void resolveNames(Context context)
	{
		// Starts as a copy so renames never touch columnNames.
		this.displayNames=((String[])this.columnNames).clone();

		if(context!=null && !((String)this.preamble).isEmpty())
		{
			try
			{
				String definition=SignatureVerifier.getBaseName(context,(String)this.preamble);

				if(definition!=null)
				{
					this.callback=definition;
					this.codec=ChannelRegistry.loadTable(context,(String)this.preamble).itemsById.keySet();
				}
			}
			catch(Throwable ignored)
			{
			}

			HashMap renames;

			try
			{
				renames=ChannelRegistry.loadTable(context,(String)this.preamble).nameIndex;
			}
			catch(Throwable ignored)
			{
				// If the definitions can't be loaded, display names stay equal to the column
				// names.
				return;
			}

			if(renames!=null && !renames.isEmpty())
			{
				HashSet<String> taken=new HashSet<String>();

				for(String name:(String[])this.columnNames)
				{
					taken.add(name.toLowerCase(Locale.US));
				}

				// Starts at 1, so the time column keeps its name.
				for(int i=1;i<((String[])this.columnNames).length;i++)
				{
					String name=((String[])this.columnNames)[i];
					String renamed=(String)renames.get(name.toLowerCase(Locale.US));

					// A rename applies when it only changes case or no original column already
					// uses that name.
					if(renamed!=null && (renamed.equalsIgnoreCase(((String[])this.columnNames)[i]) || !taken.contains(renamed.toLowerCase(Locale.US))))
					{
						((String[])this.displayNames)[i]=renamed;
					}
				}
			}
		}
	}

	public float[] getColumnData(String name)
	{
		int index=indexOfColumn(name);

		if(index<0)
		{
			return null;
		}

		return ((float[][])this.columnData)[index];
	}

	public float[] getChannelData(String name)
	{
		int index=indexOfChannel(name);

		if(index>=0)
		{
			float[][] data=(float[][])this.columnData;

			if(index<data.length)
			{
				return data[index];
			}
		}

		return null;
	}

	/**
	 * Builds the byte-compare form used by accept; each field must hold the type accept casts it
	 * to.
	 */
	public LogFile(TuneController codec,byte[] preamble,ResultListener3 callback,TableSetting columnNames,double[][] columnUnits,Object displayNames,int rowCount,double[][] columnData)
	{
		this.codec=codec;
		this.preamble=preamble;
		this.callback=callback;
		this.columnNames=columnNames;
		this.columnUnits=columnUnits;
		this.displayNames=displayNames;
		this.rowCount=rowCount;
		this.columnData=columnData;
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
