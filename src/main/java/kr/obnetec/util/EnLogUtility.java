/*
 * Writes framed log blocks to a PrintStream. Each row starts with '<', is padded with spaces and
 * ends with '>', so rows line up at LOG_COL_LENGTH columns. The four-argument println does the
 * layout: it cuts a value into chunks with EnUtility.cutString2 and pads each chunk, and the other
 * println forms, println2, printException and printVMInfoLog build on it. printVMInfoLog prints
 * runtime details only while the static vmInfoPrinted flag is false, then any caller rows.
 * printDelimiter draws a full-width row without a line end, so callers chain println().
 */
package kr.obnetec.util;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * 로그 유틸리티입니다.
 *
 */
public class EnLogUtility
{

    /** number format */
    private static final NumberFormat NUM_FORMAT = NumberFormat.getInstance();

    /**
     * Opens every framed row, and printDelimiter repeats it for the first half of its width.
     */
    private static final char LOG_PREFIX = '<';

    private static final char LOG_SUFFIX = '>';

    /** logging length */
    public static final int LOG_COL_LENGTH = 88;

    /**
     * Label width for println2 and printVMInfoLog.
     */
    public static final int HEADER_LENGTH = 15;

    /**
     * A title and value pair that printVMInfoLog prints as a padded "label: value" row; it reads
     * the private fields directly as the enclosing class.
     */
    public static class LogLine
    {
        private String title;

        private String value;

        /**
         * Constructor
         *
         */
        public LogLine(String title, String value)
        {
            this.title = title;
            this.value = value;
        }
    }

    /** 환경 정보 출력여부 */
    public static boolean vmInfoPrinted = false;

    public static void printVMInfoLog(PrintStream out, String version, LogLine[] lines, boolean startDel, boolean endDel)
    {
        // Delegates with no host name or pid, so those two rows are left out.
        printVMInfoLog(out, version, lines, startDel, endDel, null, null);
    }

    public static void printVMInfoLog(PrintStream out, String version, LogLine[] lines, boolean startDel, boolean endDel, String hostName, String pid)
    {
        if (startDel)
        {
            printDelimiter(out).println();
        }

        Properties props = System.getProperties();

        if (version != null)
        {
            // The version is padded to LOG_COL_LENGTH - 4 and printed as a label-only row, so it
            // spans the frame.
            println(out, EnUtility.fixLength(version, LOG_COL_LENGTH -4, ' ', false));
        }

        // After the first full block sets the flag, later calls skip these rows even if they pass
        // a different host name or pid.
        if (!vmInfoPrinted)
        {
            println(out, EnUtility.fixLength("-", LOG_COL_LENGTH -4, '-', true));

            println(out, EnUtility.fixLengthString(Messages.getString("ENLogUtility.os"), HEADER_LENGTH)
                , props.getProperty("os.name") + " " + props.getProperty("os.version")
            );

            println(out, EnUtility.fixLengthString(Messages.getString("ENLogUtility.jre"), HEADER_LENGTH)
                , props.getProperty("java.runtime.name")
            );

            println(out, EnUtility.fixLengthString(Messages.getString("ENLogUtility.jreVer"), HEADER_LENGTH)
                , props.getProperty("java.runtime.version")
            );

            // Printed as "Unknown" when the property is absent; otherwise the value, such as "64",
            // gets the bit suffix.
            String bit = props.getProperty("sun.arch.data.model");
            println(out, EnUtility.fixLengthString(Messages.getString("ENLogUtility.jreArc"), HEADER_LENGTH)
                , bit == null ? "Unknown" : bit + Messages.getString("ENLogUtility.bit")
            );

            println(out, EnUtility.fixLengthString(Messages.getString("ENLogUtility.javaVer"), HEADER_LENGTH)
                , props.getProperty("java.version")
            );

            println(out, EnUtility.fixLengthString(Messages.getString("ENLogUtility.javaVen"), HEADER_LENGTH)
                , props.getProperty("java.vendor")
            );

            println(out, EnUtility.fixLengthString(Messages.getString("ENLogUtility.javaHome"), HEADER_LENGTH)
                , props.getProperty("java.home")
            );

            println(out, EnUtility.fixLengthString(Messages.getString("ENLogUtility.libPath"), HEADER_LENGTH)
                , props.getProperty("sun.boot.library.path")
            );

            if(hostName != null)
            {
                println(out, EnUtility.fixLengthString(Messages.getString("ENLogUtility.nodeName"), HEADER_LENGTH)
                    , hostName
                );
            }

            if(pid != null)
            {
                println(out, EnUtility.fixLengthString(Messages.getString("ENLogUtility.pid"), HEADER_LENGTH)
                    , pid
                );
            }

            // Logical processor count, with the physical count from ResourceUtility added in
            // parentheses only when it is positive, for example "8(4)".
            String cpuCount = NUM_FORMAT.format(Runtime.getRuntime().availableProcessors());
            int pCpuCount = ResourceUtility.getPhysicalCPUCount();
            if(pCpuCount > 0)
            {
                cpuCount += "(" + NUM_FORMAT.format(pCpuCount) + ")";
            }

            println(out, EnUtility.fixLengthString(Messages.getString("ENLogUtility.cpu"), HEADER_LENGTH)
                , cpuCount
            );

            println(out, EnUtility.fixLengthString(Messages.getString("ENLogUtility.locale"), HEADER_LENGTH)
                , "" + Locale.getDefault()
            );

            println(out, EnUtility.fixLengthString(Messages.getString("ENLogUtility.encoding"), HEADER_LENGTH)
                , props.getProperty("file.encoding")
            );

            // Formatting first sets user.timezone in a JVM that has not used a time zone yet.
            String startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            String timezone = props.getProperty("user.timezone");

            println(out, EnUtility.fixLengthString(Messages.getString("ENLogUtility.startTime"), HEADER_LENGTH)
                    , startTime + " (" + timezone + ")"
            );

            // Set only after the whole block has printed.
            vmInfoPrinted = true;
        }

        if (lines != null)
        {
            println(out, EnUtility.fixLength("-", LOG_COL_LENGTH -4, '-', true));

            for (int i = 0; i < lines.length; i++)
            {
                // Titles are padded to HEADER_LENGTH so that the values start in one column.
                println(out, EnUtility.fixLengthString(lines[i].title, HEADER_LENGTH), lines[i].value);
            }
        }

        if (endDel)
        {
            printDelimiter(out).println();
        }

        // Flushes so the block appears even when out buffers its output.
        out.flush();
    }

    /**
     * @param out
     * @return PrintStream
     */
    public static PrintStream printException(PrintStream out, String label, Throwable ex)
    {
        // The label is printed even when ex is null.
        println(out, label);

        if (ex == null) return out;

        // The stack trace is captured into a string and read back line by line so each line can be
        // framed.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);

        try
        {
            BufferedReader br = new BufferedReader(new StringReader(sw.toString()));

            String line = null;
            // 84 columns are left after the "< " prefix and " >" suffix in an 88-column row.
            int lineWidth = LOG_COL_LENGTH - 4;

            while ((line = br.readLine()) != null)
            {
                // Tabs become four spaces so the width check counts what is shown.
                line = EnUtility.replaceString(line, "\t", "    ");

                int length = line.length();

                // Shorter lines are padded and closed; longer lines are printed whole with the
                // prefix and no closing '>'.
                if (length < lineWidth)
                {
                    out.println(
                        LOG_PREFIX + " " +
                        EnUtility.fixLengthString(line, lineWidth) + " " +
                        LOG_SUFFIX
                    );
                }
                else
                {
                    out.println(LOG_PREFIX + " " + line);
                }
            }
        }
        catch (Exception ignore) {}

        return out;
    }

    /**
     * @param out
     * @param label
     * @return PrintStream
     */
    public static PrintStream println(PrintStream out, String label)
    {
        // A label-only row: emptyValue puts a single space after the label in place of ": ".
        return println(out, label, null, true);
    }

    /**
     * @param out
     * @param label
     * @param value
     * @return PrintStream
     */
    public static PrintStream println(PrintStream out, String label, String value)
    {
        return println(out, label, value, false);
    }

    /**
     * @param out
     * @param label
     * @param value
     * @return PrintStream
     */
    public static PrintStream println2(PrintStream out, String label, String value)
    {
        // Pads the label to HEADER_LENGTH so rows line up with printVMInfoLog output.
        return println(out, EnUtility.fixLengthString(label, HEADER_LENGTH), value, false);
    }

    /**
     * @param out
     * @param label
     * @param value
     * @param emptyValue
     * @return PrintStream
     */
    public static PrintStream println(PrintStream out, String label, String value, boolean emptyValue)
    {
        // A null label prints nothing and returns out unchanged.
        if (label == null) return out;

        value = (value == null ? "" : value);
        // Widths are counted in bytes of the platform charset, so a multibyte character takes more
        // than one column in this count.
        int labelLength = label.getBytes().length;

        out.print(LOG_PREFIX + " " + label);

        // Blanks as wide as the label plus two, so continuation rows start under the first value
        // chunk.
        StringBuffer emptyLabelStr = new StringBuffer(labelLength + 2);
        for (int i = 0; i < labelLength + 2; i++) emptyLabelStr.append(' ');

        // Chunk width is 88 - labelLength - 6; for a 15-byte label each chunk gets up to 67.
        String[] valueToken = EnUtility.cutString2(value, LOG_COL_LENGTH - labelLength - 6);

        for (int i = 0; i < valueToken.length; i++)
        {
            if (i == 0)
            {
                if (emptyValue)
                {
                    out.print(" ");
                }
                else
                {
                    out.print(": ");
                }
            }
            else
            {
                out.print(LOG_PREFIX + " " + emptyLabelStr);
            }

            out.print(valueToken[i]);

            // Pads the row to 88 columns. With a 15-byte label, ": " and a 10-byte value,
            // 88-15-10-5 gives 58 spaces, and 2+15+2+10+58+1 = 88. A negative count prints no
            // padding.
            int length = LOG_COL_LENGTH - labelLength - valueToken[i].getBytes().length - (emptyValue ? 4 : 5);

            for (int j = 0; j < length; j++) out.print(" ");

            out.println(LOG_SUFFIX);
        }

        return out;
    }

    /**
     * @param out
     * @return PrintStream
     */
    public static PrintStream printDelimiter(PrintStream out)
    {
        // 44 '<' then 44 '>' make 88 columns, with no line end.
        for (int i = 0; i < (LOG_COL_LENGTH / 2); i++) out.print(LOG_PREFIX);
        for (int i = 0; i < (LOG_COL_LENGTH / 2); i++) out.print(LOG_SUFFIX);

        return out;
    }
}
