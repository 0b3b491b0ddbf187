package oracle.classloader.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Writes the class-loading log to System.out or to a file, one message per line, localized
 * through the record's resource bundle; warnings and errors are prefixed with their level.
 * Every record is flushed at once.
 */
public class LogStreamHandler extends StreamHandler
{
    /** False for System.out, which close() must leave open. */
    private boolean ownsStream;

    /** A handler writing to System.out. */
    public LogStreamHandler()
    {
        // This handler does not own the stream, so ownsStream stays false.
        super(System.out, new LineFormatter());
        // StreamHandler starts at INFO. Setting ALL leaves filtering to the logger's level.
        setLevel(Level.ALL);
    }

    /**
     * A handler appending to the file.
     *
     * @throws IOException the file cannot be opened for writing
     */
    public LogStreamHandler(File logFile) throws IOException
    {
        // The file is opened in append mode, so earlier output in it is kept.
        super(new FileOutputStream(logFile, true), new LineFormatter());
        setLevel(Level.ALL);
        ownsStream = true;
    }

    public synchronized void publish(LogRecord record)
    {
        super.publish(record);
        // StreamHandler buffers its output. Flushing each record keeps the log complete up to the
        // last message.
        flush();
    }

    public synchronized void close()
    {
        // StreamHandler.close() closes the underlying stream, which for System.out would close it
        // for the whole JVM.
        if (ownsStream)
        {
            super.close();
        }
        else
        {
            flush();
        }
    }

    private static class LineFormatter extends Formatter
    {
        public String format(LogRecord record)
        {
            StringBuilder line = new StringBuilder();
            // WARNING (900) and SEVERE (1000) get the prefix; INFO (800) and lower do not.
            if (record.getLevel().intValue() >= Level.WARNING.intValue())
            {
                line.append(record.getLevel().getLocalizedName()).append(": ");
            }
            // This localizes through the record's bundle and fills in its parameters.
            line.append(formatMessage(record));
            line.append(ClassLoadLogger.EOL);
            if (record.getThrown() != null)
            {
                StringWriter trace = new StringWriter();
                PrintWriter writer = new PrintWriter(trace);
                record.getThrown().printStackTrace(writer);
                writer.flush();
                line.append(trace);
            }
            return line.toString();
        }
    }
}
