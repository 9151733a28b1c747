/*
 * Loads a data log and analyzes it against the ECU's 16×16 VE table, then shows the results and
 * writes the corrected table back. onCreate looks for a linked rule whose z channel is "veTable1"
 * or "veTable" and builds the primary (z), secondary (x) and third (y) table settings from it. It
 * then checks that there are 256 cells and two 16-entry axes, records the raw table size, and
 * hands an AnalyzeTask to RamHold.askBeforeOpenPages. The status line reports the outcome through
 * showStatus/updateStatusText or the error helpers. buildTableBytes and writeTableToEcu rely on
 * primaryTable and tableSize, which onCreate sets only after every check passes.
 */
package cc.mibevo.dashforge;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import unnamed.AnalyzeDataCallback;
import unnamed.AnalyzeTask;
import unnamed.BurnHelper;
import unnamed.FuelTrimTable;
import unnamed.ForgeBaseActivity;
import unnamed.HeatmapView2;
import unnamed.LinkedRule;
import unnamed.LogFile;
import unnamed.MemoryBlockReader;
import unnamed.ResourceCache;
import unnamed.ResultHandler;
import unnamed.RamHold;
import unnamed.PacketField;
import unnamed.SplitActionRow;
import unnamed.TableSetting;
import unnamed.TuneController2;
import unnamed.TuneUtil;
import unnamed.DiagnosticLog;
import unnamed.Utils;
import unnamed.ValueCache;
import unnamed.EcuConnection;
import unnamed.VeAnalyzeClickListener;

/**
 * Analyzes a data log against the 16×16 VE table and writes the corrected
 * table back to the ECU.
 */
public class VeAnalyzeActivity extends ForgeBaseActivity
{
    /**
     * Also serves as the starting index in setButtonsEnabled.
     */
    public static final int NONE=0;
    private static final String TAG = "VE";

    /**
     * Built from the rule's zChannel, and must hold 256 elements; secondaryTable comes from
     * xChannel and thirdTable from yChannel, each with 16 elements.
     */
    public TableSetting primaryTable;
    public TableSetting secondaryTable;
    public TableSetting thirdTable;

    /**
     * Element count times element width, e.g. 256 cells × 2 bytes = 512. It stays 0 if onCreate
     * returns early.
     */
    public int tableSize;

    public TextView statusView;
    public Button firstButton, secondButton;
    public HeatmapView2 tableView;

    public String logName;

    public LogFile cachedResult;

    public float[]   rowValues;
    public float[]   colValues;
    public float[][] tableValues;

    public boolean dirty;
    public Button actionButton;

    public FuelTrimTable result;

    public boolean busy;

    /**
     * Both tuning values are passed into the summary text built by updateStatusText.
     */
    public float cellSize = 10f;
    public int sampleThreshold = 12;

    /** Per-cell mask, stored in preferences as a 256-character string of '0'/'1'. */
    public final boolean[][] veMask = new boolean[16][16];

    /**
     * Reads the scale and offset for the current signature's value cache, then decodes the raw
     * bits at offset with them.
     */
    public static double computeCellValue(
            VeAnalyzeActivity a,
            TableSetting ts,
            byte[] uncompressed,
            int offset)
    {
        ValueCache cache = ValueCache.activeFor(TuneUtil.getSignatureFromPrefs(a));
        double scale  = ts.setting.evaluateScale(cache);
        double off    = ts.setting.evaluateOffset(cache);
        // A NaN or zero scale gives NaN instead of a decoded number.
        if(Double.isNaN(scale) || scale==0.0)return Double.NaN;
        return ts.setting.decodeWith(scale, off, ts.readBits(offset, uncompressed));
    }

    /** Notes on the status line that the closed-loop EGO check was skipped, naming the RAM page held if it is another one. */
    public static void checkEgoAgainstLoop(VeAnalyzeActivity a,TableSetting ts)
    {
        String out;
        // Nothing is reported when holding RAM pages is not allowed.
        if(!RamHold.isHoldAllowed())return;
        int page=RamHold.currentHeldPage();
        // A negative page means none is held. A held page is named only when it differs from this
        // table's index.
        if(page>=0&&page!=ts.index)
        {
            int idx=0;
            // Any failure to map the page falls back to 0, which selects the hex form below.
            try{idx=RamHold.findPageIndex(RamHold.loadPageMap(a),page);} catch(Throwable ig){idx=0;}
            // For example, a map index of 3 shows "3", while index 0 shows "0x" followed by the
            // page in hex.
            String page_=idx>0?String.valueOf(idx):("0x")+RamHold.b2h(page);
            out=TuneUtil.formatText(a,3142,page_,a.statusView.getText());
        }else
        {
            out=TuneUtil.formatText(a,3141,a.statusView.getText());
        }
        // The log entry mentions a held page whenever page >= 0, even when it is this table's own
        // page.
        Utils.logAppendTwo(new StringBuilder("VE analyze: closed-loop EGO not checked (").append(ts.setting.name).append(" didn't read"),((page>=0)?"; page 0x"+RamHold.b2h(page)+" held":""),")",TAG);
        a.statusView.setTextColor(-1522086);
        a.statusView.setText(out);
    }

    /** Leaves the screen without the pending-burn prompt. */
    public static void callSuperBackPressed(VeAnalyzeActivity activity)
    {
        activity.superOnBackPressed();
    }

    /**
     * Shows the localized message in the error colour and logs the raw text of the same id.
     */
    public static void showError(VeAnalyzeActivity activity,int id)
    {
        activity.statusView.setTextColor(-34190);
        activity.statusView.setText(TuneUtil.getStringOrFallback(activity,id));
        DiagnosticLog.log(TAG,TuneUtil.getRawText(activity,id));
    }

    /** Shows a status text; null shows the last analysis result. */
    public final void showStatus(String text)
    {
        if(text==null) updateStatusText(); else statusView.setText(text);
    }

    /** Refreshes the status line from the last analysis result. */
    public final void updateStatusText()
    {
        String detail;
        // A NaN egoCorrection means no EGO correction was computed, so a fixed message replaces
        // the correction details.
        if(Float.isNaN(result.egoCorrection))
        {
            detail=TuneUtil.getStringOrFallback(this,3136);
        }
        else
        {
            detail=TuneUtil.formatText(this,3137,result.egoCorrection,result.egoCells);
            // The skip count and note are appended only when the note is non-empty.
            if(!result.skipNote.isEmpty())
            {
                detail=detail+TuneUtil.formatText(this,3138,result.skipCount,result.skipNote);
            }
        }
        statusView.setText(TuneUtil.formatText(this,3135,result.totalRows,result.usedRows,result.cellsHit,cellSize,sampleThreshold,detail));
    }

    /** Clamps each cell to the setting's limits and packs the 16×16 grid into raw table bytes. */
    public final byte[] buildTableBytes(float[][] values)
    {
        // Sized from tableSize, so this must run only after onCreate has validated the table.
        byte[] out=new byte[tableSize];
        int width=primaryTable.byteSize();
        for(int r=0;r<16;r++)
        {
            for(int c=0;c<16;c++)
            {
                double value=values[r][c];
                // A NaN bound means there is no limit on that side. The minimum is applied before
                // the maximum, so the maximum wins if the bounds cross.
                if(!Double.isNaN(primaryTable.setting.minBound))
                {
                    double limit=primaryTable.setting.minBound;
                    if(value<limit)value=limit;
                }
                if(!Double.isNaN(primaryTable.setting.maxBound))
                {
                    double limit=primaryTable.setting.maxBound;
                    if(value>limit)value=limit;
                }
                PacketField setting=primaryTable.setting;
                // Cell (r,c) lands at byte (r*16+c)*width; for example, row 1, column 2 with
                // 2-byte cells starts at 36.
                System.arraycopy(setting.toBytes(setting.toRaw(value)),0,out,(r*16+c)*width,width);
            }
        }
        return out;
    }

    @Override
    public final boolean isLogChannels(){return true;}

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();

        // A missing "log" extra leaves logName null, which stops setup after the table checks.
        logName=(intent!=null)?getIntent().getStringExtra("log"):null;

        LinearLayout root=new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF000000);

        SplitActionRow toolbar=attachToolbar(TuneUtil.getStringOrFallback(this,3124));
        // Listener indices 0–4 select each button's action. Only firstButton and secondButton are
        // toggled by setButtonsEnabled.
        Button resetButton=addButton(TuneUtil.getStringOrFallback(this,3121),new VeAnalyzeClickListener(this,0));
        toolbar.addView(resetButton);
        actionButton=addButton(TuneUtil.getStringOrFallback(this,3125),new VeAnalyzeClickListener(this,1));
        toolbar.addView(actionButton);
        firstButton =addButton(TuneUtil.getStringOrFallback(this,3118),new VeAnalyzeClickListener(this,2));
        toolbar.addView(addButton(TuneUtil.getStringOrFallback(this,3120),new VeAnalyzeClickListener(this,3)));
        secondButton=addButton(TuneUtil.getStringOrFallback(this,3119),new VeAnalyzeClickListener(this,4));
        toolbar.addView(firstButton);
        toolbar.addView(secondButton);
        root.addView(toolbar);

        tableView=new HeatmapView2(this);
        tableView.listener = new AnalyzeDataCallback(this);
        SharedPreferences prefs= getSharedPreferences("dashforge", Context.MODE_PRIVATE);
        String mask=prefs.getString("veMask","");
        // A missing or short mask string leaves the remaining cells false. Character i maps to row
        // i/16 and column i%16, so index 17 is row 1, column 1.
        for(int r=0;r<16;r++)for(int c=0;c<16;c++)
        {
            int i=r*16+c;
            veMask[r][c]=(mask!=null&&i<mask.length())&&(mask.charAt(i)=='1');
        }
        LinearLayout.LayoutParams tlp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1f);
        tableView.setLayoutParams(tlp);
        root.addView(tableView);

        statusView=new TextView(this);
        statusView.setTextColor(-6643546);
        statusView.setTextSize(13.0F);
        statusView.setPadding(dp(10.0F),dp(6.0F),dp(10.0F),dp(8.0F));
        root.addView(statusView);

        setContentView(root);
        setButtonsEnabled(false);

        // Without a connection the table settings stay null, which also turns off the burn prompt
        // in onBackPressed.
        if(!EcuConnection.isConnected())
        {
            statusView.setText(TuneUtil.getStringOrFallback(this,3126));
            return;
        }
        List<LinkedRule> tables=ResourceCache.getList(this,TuneUtil.getSignatureFromPrefs(this));
        LinkedRule veTable=null;
        if(tables!=null)
        {
            // "veTable1" is tried before "veTable", and the first rule in list order that matches
            // wins.
            for(String veKey:new String[]{"veTable1","veTable"})
            {
                for(LinkedRule t:tables){if(veKey.equals(t.zChannel)){veTable=t;break;}}
                if(veTable!=null)break;
            }
        }
        if(veTable!=null)
        {
            primaryTable  =TableSetting.forSetting(this,veTable.zChannel);
            secondaryTable=TableSetting.forSetting(this,veTable.xChannel);
            thirdTable    =TableSetting.forSetting(this,veTable.yChannel);
        }
        // The size checks match the fixed 16×16 loops in buildTableBytes and the 16×16 veMask.
        if(veTable==null||primaryTable==null||secondaryTable==null||thirdTable==null
                ||primaryTable.elementCount()!=256
                ||secondaryTable.elementCount()!=16
                ||thirdTable.elementCount()!=16)
        {
            statusView.setText(TuneUtil.getStringOrFallback(this,3127));
            return;
        }
        int count=primaryTable.elementCount();
        int bytes=primaryTable.byteSize();
        tableSize=count*bytes;

        // The table size is known at this point, but without a log there is nothing to analyze.
        if(logName==null)
        {
            statusView.setText(TuneUtil.getStringOrFallback(this,3128));
            return;
        }

        statusView.setText(TuneUtil.getStringOrFallback(this,3129));
        // Mode 2 of AnalyzeTask is passed in along with the axis tables and then the primary
        // table.
        RamHold.askBeforeOpenPages(this,new AnalyzeTask(this,2),secondaryTable,thirdTable,primaryTable);
    }

    @Override
    public final void onBackPressed()
    {
        // Asks for confirmation only when the primary table exists, TuneController2 is inactive,
        // and the profile's pending pages include this setting's unusedInt.
        if(primaryTable!=null&&!TuneController2.isActive()
                &&BurnHelper.pendingPagesFor(primaryTable.table.profileName).contains(primaryTable.setting.unusedInt))
        {
            confirmReset(new AnalyzeTask(this,1));
        }
        else super.onBackPressed();
    }

    public final void setButtonsEnabled(boolean enabled)
    {
        // Null buttons are skipped. Disabled buttons are drawn at half opacity.
        Button[] buttons={firstButton,secondButton};
        int i=NONE;
        while(i<2)
        {
            Button btn=buttons[i];
            if(btn!=null)
            {
                btn.setEnabled(enabled);
                btn.setAlpha(enabled? 1.0F: 0.5F);
            }
            i++;
        }
    }

    /** Writes the table bytes to the ECU once the setting and size checks pass. */
    public final void writeTableToEcu(String successMsg,final byte[] tableData)
    {
        // busy is cleared before the checks, so it is also reset when the write is refused.
        busy=false;
        // When the setting is not visible, the text from primaryTable.formatValue is shown as the
        // error.
        if(!primaryTable.isVisible(this))
        {
            statusView.setTextColor(-34190);
            statusView.setText(primaryTable.formatValue(this));
            return;
        }
        if(tableData.length!=tableSize)
        {
            statusView.setTextColor(-34190);
            statusView.setText(TuneUtil.getStringOrFallback(this,3163));
            return;
        }
        statusView.setTextColor(-6643546);
        statusView.setText(successMsg);
        // Captured before the write starts and passed to the ResultHandler along with the data.
        boolean hadPendingBurn=TuneController2.isActive();
        // The data is split into blocks no larger than MemoryBlockReader.maxBlockSize(), starting
        // at the setting's byteOffset.
        MemoryBlockReader.validateAndWrite(this,primaryTable.table,primaryTable.mode,primaryTable.setting.unusedInt,primaryTable.index,
                MemoryBlockReader.splitIntoBlocks(tableData,primaryTable.setting.byteOffset, MemoryBlockReader.maxBlockSize()),null,new ResultHandler(7,this,tableData,hadPendingBurn));
    }

    /**
     * Lets the static callSuperBackPressed reach the base behaviour without going through the burn
     * check in onBackPressed.
     */
    private void superOnBackPressed()
    {
        super.onBackPressed();
    }

}
